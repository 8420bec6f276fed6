package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.sdgraph.SdgEdge;
import cz.dalteza.inplan.sdgraph.SdgGorNode;
import cz.dalteza.inplan.sdgraph.SdgNode;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.InPlanStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreActivityOwner;
import cz.dalteza.inplan.store.TransactionStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Analyzes a {@link Superplan} and computes the urgent path for its customer requests.
 * 
 */
public class UrgentPathAnalyzer {
	
	private final Superplan superplan;
	
	private final StoreDependencyGraph sdg;
	
	/**
	 * Requires a valid fixation date, because getTime adds it to material horizons.
	 */
	public UrgentPathAnalyzer(Superplan superplan) {
		this.superplan = superplan;
		this.sdg = superplan.getSDGraph();
		Preconditions.checkArgument(GeneralizedRequest.isDateValid(superplan.getFixationDate()));
	}

	/**
	 * Computes the urgent path for the given customer request.
	 * 
	 * @param cr customer request
	 * @return list of path nodes that form the urgent path for the given customer request
	 */
	public List<PathNode> computeUrgentPath(CustomerRequest cr) {
		// The customer request must belong to this superplan, or an IllegalArgumentException is
		// thrown.
		Preconditions.checkArgument(superplan.getCustomerRequests().contains(cr));
		
		List<PathNode> urgentPath = Lists.newArrayList();
		GeneralizedActionRequest currentGar = null;
		
		// find the first arc
		StoreActivity ssa = latestSrcSaToNode(sdg.getNode(cr), Predicates.alwaysTrue());
		// The path is collected backwards from the customer request, one dependency per round. At
		// each step the later of the previous GAR in the same GOR and the latest incoming store
		// activity is followed. On equal times the GAR wins.
		while (true) {
			GeneralizedActionRequest predGar = UrgentPathAnalyzer.getPredGar(currentGar);
			// backward search of either GA or SA
			if (predGar == null && ssa == null) {
				// if no more dependencies, finish
				break;
			} else if (predGar == null || (ssa != null && predGar.getEndDate() < this.getTime(ssa))) {
				// the nearest depending SA is new current
				currentGar = followStoreActivity(urgentPath, ssa);
			} else {
				// the nearest depending GA is new current
				currentGar = predGar;
			}
			

			// get next depending SA
			if (currentGar != null) {
				// if there is a new current GA, add it and find the next store activity
				urgentPath.add(new GarPathNode(currentGar));
				ssa = latestSrcSaToGar(currentGar);
			}

			
			// A null current GAR means a terminal node was added (hard inventory, supply request
			// or temporary inventory), so the walk stops.
			if (currentGar != null) {
				// iterate only if the last activity was not hard inventory node
				continue;
			}
			// end if current GA is null
			break;
		}

		// Reversed so the path runs from the deepest dependency to the customer request.
		return Lists.reverse(urgentPath);
	}

	/**
	 * Adds a terminal node and returns null for hard or temporary inventory. Returns the producing
	 * GAR without adding anything when the activity belongs to a GAR or action activity. Any other
	 * owner or activity type throws IllegalStateException.
	 */
	@Nullable
	protected GeneralizedActionRequest followStoreActivity(List<PathNode> urgentPath, StoreActivity ssa) {
		GeneralizedActionRequest currentGar;
		if (ssa instanceof ExternalStoreActivity || ssa instanceof TransactionStoreActivity) {
			// hard material dependency - we reached a hard inventory node
			urgentPath.add(new SaPathNode(ssa));
			currentGar = null;
		} else if (ssa instanceof InPlanStoreActivity) {
			StoreActivityOwner owner = ((InPlanStoreActivity)ssa).getOwner();
			if (owner instanceof SupplyRequest) {
				// hard input material in the IP
				urgentPath.add(new SrPathNode((SupplyRequest) owner));
				currentGar = null;
			} else if (owner instanceof ActionActivity) {
				currentGar = ((ActionActivity)owner).getGar();
			} else if (owner instanceof GeneralizedActionRequest) {
				currentGar = (GeneralizedActionRequest) owner;
			} else if (owner instanceof RebuildActivity) {
				// temporary inventory
				urgentPath.add(new SaPathNode(ssa));
				currentGar = null;
			} else {
				throw new IllegalStateException("Unexpected SA owner. " + owner);
			}
		} else {
			throw new IllegalStateException("Unexpected type of store activity encountered.");
		}
		return currentGar;
	}
	
	/**
	 * Computes the previous GAR with a valid end date for the given GAR within its nearest GOR.
	 * 
	 * @return predecessor or null if not found
	 */
	@Nullable
	public static GeneralizedActionRequest getPredGar(@Nullable GeneralizedActionRequest gar) {
		if (gar == null) {
			return null;
		}
		GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
		if (gor == null) {
			return null;
		}
		
		GeneralizedActionRequest predGar = null;
		// The list is walked from the end, so the match is the nearest GAR listed before gar. GARs
		// without a valid end date are skipped. The result is null if gar is not in the list or is
		// the first valid one.
		Iterator<GeneralizedActionRequest> iter = Lists.reverse(gor.getGars()).iterator();
		boolean foundCurrentGar = false;
		while (iter.hasNext()) {
			GeneralizedActionRequest g = iter.next();
			if (g == gar) {
				foundCurrentGar = true;
				continue;
			}
			if (foundCurrentGar && GeneralizedRequest.isDateValid(g.getEndDate())) {
				predGar = g;
				break;
			}
		}
		
		return predGar;
	}
	
	/**
	 * Gets the latest source store activity of the edges that point to the given gar.
	 */
	@Nullable
	protected StoreActivity latestSrcSaToGar(GeneralizedActionRequest gar) {
		// The parent of gar must be a GOR; any other parent throws ClassCastException.
		SdgGorNode n = sdg.getNode((GeneralizedOrderRequest) gar.getParent());
		// get all incoming edges pointing *to* the provided gar
		final Predicate<SdgEdge> dstGarFilter = new Predicate<SdgEdge>() {
			@Override
			public boolean apply(SdgEdge ed) {
				StoreActivity dsa = ed.getDestinationStoreActivity();
				if (dsa instanceof InPlanStoreActivity) {
					StoreActivityOwner owner = ((InPlanStoreActivity)dsa).getOwner();
					GeneralizedActionRequest dsaGar = null;
					if (owner instanceof GeneralizedActionRequest) {
						dsaGar = (GeneralizedActionRequest) owner;
					} else if (owner instanceof ActionActivity) {
						dsaGar = ((ActionActivity)owner).getGar();
					}
					// Only edges whose destination activity belongs to this exact GAR instance,
					// directly or through its action activity, pass the filter.
					return gar == dsaGar;
				}
				return false;
			}
		};
		return latestSrcSaToNode(n, dstGarFilter);
	}
	
	/**
	 * Gets the latest source store activity of the incoming edges of the given node.
	 * The previous node must be related to the current node by a proper relationship (detected by the given predicate).
	 * @param node the node
	 * @param filter to decide which SDG edges are relevant
	 */
	@Nullable
	protected StoreActivity latestSrcSaToNode(SdgNode node, Predicate<SdgEdge> filter) {
		// go back, check the latest usage
		StoreActivity lssa = null;
		// The latest is chosen by saOrdering, so ties resolve the same way on every run. Returns
		// null when no incoming edge passes the filter.
		for (SdgEdge arc : node.getIncomingEdges()) {
			StoreActivity ssa = arc.getSourceStoreActivity();
			if (filter.apply(arc) && (lssa == null || saOrdering.compare(ssa, lssa) > 0)) {
				lssa = ssa;
			}
		}
		return lssa;
	}
	
	protected long getTime(StoreActivity sa) {
		long t = sa.getTime();
		// Supply-request and external activities are counted as available no later than the
		// material horizon after fixation. For example, fixation 1000, horizon 50 and time 2000
		// give 1050. An invalid horizon leaves the time unchanged.
		if (sa.getOriginator() instanceof SupplyRequest || sa instanceof ExternalStoreActivity) {
			long materialHorizon = sa.getMaterial().getMaterialHorizon();
			if (GeneralizedRequest.isDateValid(materialHorizon)) {
				t = Math.min(t, materialHorizon + superplan.getFixationDate());
			}
		}
		return t;
	}
	
	protected final Ordering<StoreActivity> saOrdering = new Ordering<StoreActivity>() {
		@Override
		public int compare(StoreActivity left, StoreActivity right) {
			// Primary key is the horizon-adjusted time, not the raw time. Ties go to larger
			// quantity, then to the alphabetically smaller material name, then to the smaller
			// originator text.
			int res = Long.compare(getTime(left), UrgentPathAnalyzer.this.getTime(right));
			if (res == 0) {
				res = Double.compare(left.getQty(), right.getQty());
				if (res == 0) {
					res = right.getMaterial().getName().compareTo(left.getMaterial().getName());
					if (res == 0) {
						String l = left.getOriginator() == null ? "" : Strings.nullToEmpty(left.getOriginator().toString());
						String r = right.getOriginator() == null ? "" : Strings.nullToEmpty(right.getOriginator().toString());
						res = r.compareTo(l);
					}
				}
			}
			return res;
		}
	}.nullsLast();

}
