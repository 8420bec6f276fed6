package cz.dalteza.inplan.report.result;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.report.LinkedNode;
import cz.dalteza.inplan.sdgraph.SdgCrNode;
import cz.dalteza.inplan.sdgraph.SdgEdge;
import cz.dalteza.inplan.sdgraph.SdgEsaNode;
import cz.dalteza.inplan.sdgraph.SdgGarNode;
import cz.dalteza.inplan.sdgraph.SdgGorNode;
import cz.dalteza.inplan.sdgraph.SdgMatprodNode;
import cz.dalteza.inplan.sdgraph.SdgNode;
import cz.dalteza.inplan.sdgraph.SdgNodeVisitor;
import cz.dalteza.inplan.sdgraph.SdgNodeVisitors;
import cz.dalteza.inplan.sdgraph.SdgSrNode;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.Localizer;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents one path of a multi-request flow report.
 *
 */
public class MultiRequestFlowPath {
	
	private final StoreDependencyGraph sdg;
	/**
	 * paths stays null and both dates stay UNSET_DATE until setup is called.
	 */
	private Collection<MultiRequestFlowPath> paths = null;
	private long minPathDate = GeneralizedRequest.UNSET_DATE;
	private long maxPathDate = GeneralizedRequest.UNSET_DATE;
	
	private final List<SdgNode> nodes;
	private final List<GeneralizedActionRequest> gars;
	private final Map<GeneralizedActionRequest, GeneralizedOrderRequest> garToGor;
	private final Map<GeneralizedActionRequest, GeneralizedActionRequest> garToPrevious;
	private final Map<GeneralizedActionRequest, GeneralizedActionRequest> garToNext;
	
	/**
	 * Both row lists stay null until initialize; their getters fail the null check before that.
	 */
	private List<MultiRequestFlowPathDetailTableRow> nodeRows;
	private List<MultiRequestFlowActivityTableRow> activityRows;
	
	public MultiRequestFlowPath(LinkedNode<SdgNode> leafNode, StoreDependencyGraph sdg) {
		this.sdg = sdg;
		
		this.nodes = Lists.<SdgNode>newLinkedList();
		this.gars = Lists.<GeneralizedActionRequest>newLinkedList();
		this.garToGor = Maps.newHashMap();
		this.nodeRows = null;
		this.activityRows = null;
		
		LinkedNode<SdgNode> temp = leafNode;
		// A do-while, so leafNode must be non-null and its value is always the first node; nodes
		// follow next() from the leaf.
		do {
			SdgNode node = temp.getValue();
			nodes.add(node);
			
			// Only order-request nodes contribute action requests, each order request's requests
			// in the order getGars returns them.
			GeneralizedOrderRequest gor = node.accept(SdgNodeVisitors.GET_GOR_OR_NULL);
			if(gor != null) {
				for(GeneralizedActionRequest gar : gor.getGars()) {
					gars.add(gar);
					garToGor.put(gar, gor);
				}
			}
			
			temp = temp.next();
		}
		while(temp != null);
		
		this.garToPrevious = Maps.newHashMap();
		this.garToNext = Maps.newHashMap();
		
		// Links consecutive requests across order-request boundaries. The first gets a null
		// predecessor and the last a null successor, but every request still has a key in both
		// maps.
		for(int i = 0; i < gars.size(); i++) {
			boolean first = (i == 0);
			boolean last = (i == gars.size() - 1);
			GeneralizedActionRequest current = gars.get(i);
			GeneralizedActionRequest prev = (first ? null : gars.get(i - 1));
			GeneralizedActionRequest next = (last ? null : gars.get(i + 1));
			// A request listed twice keeps the neighbours of its last occurrence.
			garToPrevious.put(current, prev);
			garToNext.put(current, next);
		}
	}
	
	
	/** Gets whether the path contains any nodes. */
	public boolean isEmpty() {
		return nodes.isEmpty();
	}
	
	/** Gets whether the path contains at least one action request representing actual work to be done. */
	public boolean hasGars() {
		return !(gars.isEmpty());
	}
	
	/** Gets whether the given action request is in the path. */
	public boolean hasGar(GeneralizedActionRequest gar) {
		return gars.contains(gar);
	}
	
	
	/** Gets the length of the path (number of nodes). */
	public int getLength() {
		return nodes.size();
	}
	
	/** Gets the last node on the path. */
	public SdgNode getLastNode() {
		Preconditions.checkState(!nodes.isEmpty());
		return nodes.get(nodes.size() - 1);
	}
	
	/** Gets the contents of {@link #getLastNode()}. */
	public Object getLastNodeContents() {
		// Order requests are checked before customer requests; a last node holding neither throws
		// IllegalStateException.
		GeneralizedOrderRequest gor = getLastNode().accept(SdgNodeVisitors.GET_GOR_OR_NULL);
		if(gor != null) {
			return gor;
		}
		CustomerRequest cr = getLastNode().accept(SdgNodeVisitors.GET_CR_OR_NULL);
		if(cr != null) {
			return cr;
		}
		throw new IllegalStateException();
	}
	
	/** Gets the label of the path (based on the last node in the path). */
	public String getLabelText() {
		Object lastNodeContents = getLastNodeContents();
		if(lastNodeContents instanceof GeneralizedOrderRequest) {
			GeneralizedOrderRequest gor = (GeneralizedOrderRequest) lastNodeContents;
			return Localizer.getString(
					"report.multi_request_flow.path_label",
					Localizer.getString(
							"report.multi_request_flow.path_label_gor",
							gor.getId()
					),
					Formatter.formatMediumDateTime(gor.getDueDate()),
					(gor.getDueDate() - gor.getEndDate()) / (1000 * 60 * 60 * 24),
					Formatter.formatMediumDateTime(gor.getStartDate()),
					Formatter.formatMediumDateTime(gor.getEndDate())
			);
		}
		else if(lastNodeContents instanceof CustomerRequest) {
			CustomerRequest cr = (CustomerRequest) lastNodeContents;
			long si = getLastNode().getProductionStart();
			// A negative production start is shown as unset.
			long start = si >= 0 ? si : GeneralizedRequest.UNSET_DATE;
			long end = getLastNode().getMatprodPreparedTime();
			return Localizer.getString(
					"report.multi_request_flow.path_label",
					Localizer.getString(
							"report.multi_request_flow.path_label_cr",
							cr.getId()
					),
					Formatter.formatMediumDateTime(cr.getTime()),
					(cr.getTime() - end) / (1000 * 60 * 60 * 24),
					Formatter.formatMediumDateTime(start),
					Formatter.formatMediumDateTime(end)
			);
		}
		else {
			return Localizer.getString("report.multi_request_flow.path_label_err");
		}
	}
	
	
	
	
	/**
	 * Gets the map for the specified action request of required materials to result of
	 * {@link SdgEdge#getStartTime()}.
	 * Only one date for each material is stored, the latest of the values.
	 */
	public Map<Material, Long> getMaterials(GeneralizedActionRequest gar) {
		Map<Material, Long> result = Maps.newHashMap();
		// getGor throws IllegalArgumentException if gar is not in this path.
		SdgGorNode root = sdg.getNode(getGor(gar));
		List<SdgEdge> depsEdges = root.getIncomingEdges();
		List<SdgEdge> edges = filterEdges(depsEdges, gar);
		for(SdgEdge edge : edges) {
			Material material = edge.getMaterial();
			long date = edge.getStartTime();
			if(result.containsKey(material)) {
				// When a material arrives over several edges, the latest start time is kept, e.g.
				// 200 and 300 give 300.
				result.put(material, Math.max(result.get(material), date));
			}
			else {
				result.put(material, date);
			}
		}
		return Collections.unmodifiableMap(result);
	}
	
	/**
	 * Filter used by {@link #getMaterials(GeneralizedActionRequest)}:
	 * selects only non-product edges that enter the required action request.
	 */
	private static List<SdgEdge> filterEdges(Iterable<SdgEdge> edges, GeneralizedActionRequest gar) {
		List<SdgEdge> result = Lists.newLinkedList();
		
		for(SdgEdge edge : edges) {
			// Product edges are skipped, so only non-product materials are listed.
			if(edge.getMaterial() instanceof Product) {
				continue;
			}
			
			Object target = edge.getDestinationStoreActivity().getOriginator();
			if(target instanceof ActionActivity) {
				// Compared by identity: only edges whose destination activity belongs to exactly
				// this request are kept.
				if(((ActionActivity) target).getGar() == gar) {
					result.add(edge);
				}
			}
		}
		
		return Collections.unmodifiableList(result);
	}
	
	
	/** Gets the order request associated with the specified action request which is in this path. */
	public GeneralizedOrderRequest getGor(GeneralizedActionRequest gar) {
		// Both checks throw IllegalArgumentException for a request outside this path; the same
		// holds for the two neighbour lookups below.
		Preconditions.checkArgument(gars.contains(gar));
		Preconditions.checkArgument(garToGor.containsKey(gar));
		return garToGor.get(gar);
	}
	

	/** Gets the action request that is previous to the given action request in this path. */
	public GeneralizedActionRequest getPreviousGar(GeneralizedActionRequest gar) {
		Preconditions.checkArgument(gars.contains(gar));
		Preconditions.checkArgument(garToPrevious.containsKey(gar));
		return garToPrevious.get(gar);
	}
	
	/** Gets the action request that is next to the given action request in this path. */
	public GeneralizedActionRequest getNextGar(GeneralizedActionRequest gar) {
		Preconditions.checkArgument(gars.contains(gar));
		Preconditions.checkArgument(garToNext.containsKey(gar));
		return garToNext.get(gar);
	}
	
	/** Gets the first action request in this path. */
	public GeneralizedActionRequest getFirstGar() {
		// null when the path contains no order request with action requests.
		if(gars.isEmpty()) return null;
		return gars.get(0);
	}
	
	/** Gets the last action request in this path. */
	public GeneralizedActionRequest getLastGar() {
		if(gars.isEmpty()) return null;
		return gars.get(gars.size() - 1);
	}
	
	
	/** Gets the number of time units the tasks in this path are delayed because of preds. not in the path. */
	public long getSumOuterWaiting() {
		// Every path in paths must be initialized first, because the rows' waiting times read the
		// activity rows of all paths.
		long sum = 0;
		for(MultiRequestFlowActivityTableRow row : getActivityRows()) {
			sum += row.getOuterWaitingTime();
		}
		return sum;
	}
	
	/** Gets the number of time units the tasks in this path are delayed because of preds. in the path. */
	public long getSumInnerWaiting() {
		long sum = 0;
		for(MultiRequestFlowActivityTableRow row : getActivityRows()) {
			sum += row.getInnerWaitingTime();
		}
		return sum;
	}

	
	/** Gets the number of time units the tasks in this path are waiting for material transport. */
	public long getSumLogistic() {
		long sum = 0;
		for(MultiRequestFlowActivityTableRow row : getActivityRows()) {
			sum += row.getLogisticTime();
		}
		return sum;
	}
	
	/** Gets the number of time units the tasks in this path spend in production. */
	public long getSumProduction() {
		long sum = 0;
		for(MultiRequestFlowActivityTableRow row : getActivityRows()) {
			sum += row.getProductionTime();
		}
		return sum;
	}
	
	
	
	/**
	 * Sets the full set of paths and computes the earliest release date and the latest
	 * end date over all paths.
	 * <p>
	 * Call this immediately after the constructor.
	 */
	public void setup(Collection<MultiRequestFlowPath> allPaths) {
		Preconditions.checkNotNull(allPaths);
		// This path must belong to allPaths; the activity rows rely on that to find their own
		// fixed start.
		Preconditions.checkArgument(allPaths.contains(this));
		
		this.paths = allPaths;
		this.minPathDate = Long.MAX_VALUE;
		this.maxPathDate = Long.MIN_VALUE;
		
		// Paths without action requests are ignored. If none has any, the minimum stays
		// Long.MAX_VALUE and the maximum Long.MIN_VALUE rather than UNSET_DATE.
		for(MultiRequestFlowPath path : paths) {
			if(path.hasGars()) {
				this.minPathDate = Math.min(this.minPathDate, path.getFirstGar().getReleaseDate());
				this.maxPathDate = Math.max(this.maxPathDate, path.getLastGar().getEndDate());
			}
		}
	}
	
	/**
	 * Computes the node rows and activity rows. Call after {@link #setup(Collection)} is done!
	 */
	public void initialize() {
		Preconditions.checkNotNull(this.paths);
		// Fails with IllegalArgumentException if setup was given a collection that does not
		// contain this path.
		Preconditions.checkArgument(this.paths.contains(this));
		this.nodeRows = computeNodeRows();
		// Building the rows reads no other path, so paths may be initialized in any order, but row
		// timings can be queried only once all of them are.
		this.activityRows = computeActivityRows();
	}
	
	
	
	
	
	/** Gets the rows representing the nodes in the path. */
	public List<MultiRequestFlowPathDetailTableRow> getNodeRows() {
		Preconditions.checkNotNull(nodeRows);
		return Collections.unmodifiableList(nodeRows);
	}
	
	/** Gets the rows representing the production requests in the path. */
	public List<MultiRequestFlowActivityTableRow> getActivityRows() {
		Preconditions.checkNotNull(activityRows);
		return Collections.unmodifiableList(activityRows);
	}
	
	
	
	/** Computes the rows representing the nodes in the path. */
	public List<MultiRequestFlowPathDetailTableRow> computeNodeRows() {
		Preconditions.checkNotNull(nodes);
		Preconditions.checkState(!nodes.isEmpty());
		
		final List<MultiRequestFlowPathDetailTableRow> rows = Lists.newArrayListWithCapacity(16);
		SdgNodeVisitor<MultiRequestFlowPathDetailTableRow> visitor = new SdgNodeVisitor<MultiRequestFlowPathDetailTableRow>() {
			@Override
			public MultiRequestFlowPathDetailTableRow visit(SdgSrNode node) {
				// The row is built before it is added, so rows.size() + 1 numbers the rows from 1
				// in path order.
				return new MultiRequestFlowPathDetailTableRow(rows.size() + 1, node.getSupplyRequest());
			}
			
			@Override
			public MultiRequestFlowPathDetailTableRow visit(SdgCrNode node) {
				return new MultiRequestFlowPathDetailTableRow(rows.size() + 1, node.getCustomerRequest());
			}
			
			@Override
			public MultiRequestFlowPathDetailTableRow visit(SdgGorNode node) {
				return new MultiRequestFlowPathDetailTableRow(rows.size() + 1, node.getGor());
			}
			
			@Override
			public MultiRequestFlowPathDetailTableRow visit(SdgGarNode node) {
				return new MultiRequestFlowPathDetailTableRow(rows.size() + 1, node.getGar());
			}
			
			@Override
			public MultiRequestFlowPathDetailTableRow visit(SdgEsaNode node) {
				return new MultiRequestFlowPathDetailTableRow(rows.size() + 1, node.getEsa());
			}
			
			@Override
			public MultiRequestFlowPathDetailTableRow visit(SdgMatprodNode node) {
				return new MultiRequestFlowPathDetailTableRow(rows.size() + 1, node.getMatprod());
			}
		};
		for(SdgNode node : nodes) {
			rows.add(node.accept(visitor));
		}
		
		return Collections.unmodifiableList(rows);
	}
	
	
	/** Computes the rows representing the production requests in the path. */
	public List<MultiRequestFlowActivityTableRow> computeActivityRows() {
		Preconditions.checkNotNull(paths);
		// setup guarantees at least this path, so an empty collection means setup was not called
		// with it.
		Preconditions.checkState(!paths.isEmpty());
		
		final List<MultiRequestFlowActivityTableRow> rows = Lists.newArrayListWithCapacity(64);
		
		for(final GeneralizedActionRequest gar : gars) {
			// Activity rows are numbered from 1 in the order of gars.
			rows.add(new MultiRequestFlowActivityTableRow(rows.size() + 1, this, paths, gar));
		}
		
		return Collections.unmodifiableList(rows);
	}
}
