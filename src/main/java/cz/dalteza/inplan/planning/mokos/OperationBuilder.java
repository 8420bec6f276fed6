/*
 * Builds the dependency graph of operations for a superplan. build visits every GOR to plan, gives
 * it its product's default actiongram when none is selected, and turns each GAR with a non-zero
 * amount into one Operation, or into several local alternatives, linked to the preceding GAR's
 * operations. Runs of actions joined with the following one are gathered into an OperationGroup.
 * The first and last operations of each GOR are recorded so the optional inter-GOR passes can link
 * whole GORs through their "released_before" or "feeds" properties. The operation set, per-GOR
 * maps and counters accumulate, so a second build call would add a second copy of every operation.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.DefaultChangeTrackingSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OperationBuilder {

	private final static Logger log = LoggerFactory.getLogger(OperationBuilder.class);

	/**
	 * Inter-GOR linking through "released_before" is on by default, and through "feeds" is off.
	 */
	private final static boolean DEFAULT_USE_EXPLICIT_CHAINING = true;
	private final static boolean DEFAULT_USE_FEEDS_CHAINING = false;

	private final Superplan superplan;

	/**
	 * Both flags are read only inside build, so they must be set before it is called.
	 */
	private boolean useExplicitChaining;
	private boolean useFeedsChaining;

	/**
	 * Set of all created operations
	 */
	private final Set<Operation> ops;

	/**
	 * Multimap where key is GOR and value is set of first operations of gor's actiongram. It is used
	 * for setting up inter-GOR explicit dependencies.
	 */
	private final Multimap<GeneralizedOrderRequest, Operation> firstGorOps;

	/**
	 * Multimap where key is GOR and value is set of last operations of gor's actiongram. It is used
	 * for setting up inter-GOR explicit dependencies.
	 */
	private final Multimap<GeneralizedOrderRequest, Operation> lastGorOps;

	/**
	 * Multimap of operations of each GOR. Key is the GOR, value the operations.
	 */
	private final SetMultimap<GeneralizedOrderRequest, Operation> gorOps;

	/**
	 * Number of active GARs without empty ones.
	 */
	private int garCount;

	public OperationBuilder(Superplan superplan) {
		this.superplan = superplan;
		this.ops = DefaultChangeTrackingSet.create();
		this.gorOps = HashMultimap.create();
		// The maps are sized for one key per GOR in the superplan, with one expected value per
		// key.
		this.firstGorOps = HashMultimap.create(superplan.getGors().size(), 1);
		this.lastGorOps = HashMultimap.create(superplan.getGors().size(), 1);
		this.useExplicitChaining = DEFAULT_USE_EXPLICIT_CHAINING;
		this.useFeedsChaining = DEFAULT_USE_FEEDS_CHAINING;
	}

	public boolean isUseExplicitChaining() {
		return useExplicitChaining;
	}

	public void setUseExplicitChaining(boolean useExplicitChaining) {
		this.useExplicitChaining = useExplicitChaining;
	}

	public boolean isUseFeedsChaining() {
		return useFeedsChaining;
	}

	public void setUseFeedsChaining(boolean useFeedsChaining) {
		this.useFeedsChaining = useFeedsChaining;
	}

	@VisibleForTesting
	protected Set<Operation> getGorOperations(GeneralizedOrderRequest gor) {
		// Returns the multimap's live set, which is empty for a GOR that got no operations.
		return gorOps.get(gor);
	}

	@VisibleForTesting
	protected Collection<Operation> getFirstGorOps() {
		return Collections.unmodifiableCollection(firstGorOps.values());
	}

	@VisibleForTesting
	protected Collection<Operation> getLastGorOps() {
		return Collections.unmodifiableCollection(lastGorOps.values());
	}

	/**
	 * Stays zero until build has run, and counts only GARs whose amount is at least 1e-7.
	 */
	public int getGarCount() {
		return garCount;
	}

	/**
	 * Makes the first operations of each listed GOR successors of the first operations of the GOR
	 * that lists it. The pass does nothing unless the shop defines "released_before" for GORs as a
	 * STRING property.
	 */
	private void chainGorsExplicitly() {
		final String RELEASED_BEFORE_PROPERTY = "released_before";

		ShopConfiguration conf = superplan.getShopConf();

		PropertyDefinition pd = conf.getPropertyDefinition(GeneralizedOrderRequest.class,
				RELEASED_BEFORE_PROPERTY);
		if (pd != null && pd.getType() == PropertyDefinition.PropertyType.STRING) {
			log.info("Using GOR ordering to setup inter-GOR dependencies.");
			int cnt = 0;
			for (Map.Entry<GeneralizedOrderRequest, Collection<Operation>> e : firstGorOps.asMap()
					.entrySet()) {
				GeneralizedOrderRequest predGor = e.getKey();
				Collection<Operation> predOps = e.getValue();
				// A missing value becomes "", which the splitter turns into no ids. For example,
				// "G2, G3,," yields G2 and G3.
				String propVal = Strings.nullToEmpty((String) predGor.getProperty(pd));
				for (String succId : Splitter.on(',').omitEmptyStrings().trimResults().split(propVal)) {
					GeneralizedOrderRequest succGor = superplan.getGor(succId);
					if (succGor != null) {
						Collection<Operation> succOps = firstGorOps.get(succGor);
						// The collection is empty when the referenced GOR was not planned or all
						// of its GARs were empty.
						if (succOps != null && !succOps.isEmpty()) {
							chainOps(predOps, succOps);
							// The counter counts GOR pairs linked, not single operation edges.
							cnt++;
						} else {
							log.warn(
									"Cannot find any operation for GOR {} among current MoKoS operations (but it is in superplan). Referenced from {}.",
									succId, predGor.getId());
						}
					} else {
						log.warn("Cannot find GOR {} in superplan. Referenced from {}.", succId,
								predGor.getId());
					}
				}
			}
			log.debug("Setup {} inter-GOR dependencies.", cnt);
		}
	}

	/**
	 * Links the last operations of each GOR to the first operations of every GOR named in its
	 * "feeds" property, so a fed GOR starts only after its feeder ends.
	 */
	private void chainGorsExplicitly2() {
		final String FEEDS_PROPERTY = "feeds";

		ShopConfiguration conf = superplan.getShopConf();

		PropertyDefinition pd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, FEEDS_PROPERTY);
		if (pd != null && pd.getType() == PropertyDefinition.PropertyType.STRING) {
			log.info("Using GORs' feeds property to setup inter-GOR dependencies.");
			int cnt = 0;
			for (Map.Entry<GeneralizedOrderRequest, Collection<Operation>> e : lastGorOps.asMap()
					.entrySet()) {
				GeneralizedOrderRequest predGor = e.getKey();
				Collection<Operation> predOps = e.getValue();
				String propVal = Strings.nullToEmpty((String) predGor.getProperty(pd));
				for (String succId : Splitter.on(',').omitEmptyStrings().trimResults().split(propVal)) {
					GeneralizedOrderRequest succGor = superplan.getGor(succId);
					if (succGor != null) {
						Collection<Operation> succOps = firstGorOps.get(succGor);
						if (succOps != null && !succOps.isEmpty()) {
							chainOps(predOps, succOps);
							cnt++;
						} else {
							log.warn(
									"Cannot find any operation for GOR {} among current MoKoS operations (but it is in superplan). Referenced from {}.",
									succId, predGor.getId());
						}
					} else {
						// An id that names a customer request or a matprod instead of a GOR is
						// skipped without a warning.
						if (superplan.getCustomerRequest(succId) == null
								&& conf.getMatprod(succId) == null) {
							log.warn(
									"Cannot find GOR/Cr/Mat {} in superplan. Referenced from {}.",
									succId, predGor.getId());
						}
					}
				}
			}
			log.info("Setup {} inter-GOR dependencies.", cnt);
		}
	}

	/**
	 * A grouped predecessor is replaced by the last member of its group, and a grouped successor
	 * is expanded to every member of its group. For example, predecessor group [A1, A2, A3] and
	 * successor group [B1, B2] give edges A3 to B1 and A3 to B2.
	 */
	static void chainOps(Operation predOp, Operation succOp) {
		if (!predOp.isGrouped() && !succOp.isGrouped()) {
			predOp.addSuccessor(succOp);
			succOp.addPredecessor(predOp);
		} else {
			Operation predOp2;
			if (predOp.isGrouped()) {
				List<Operation> predOps = predOp.getGroup().getOperations();
				predOp2 = predOps.get(predOps.size() - 1);
			} else {
				predOp2 = predOp;
			}

			Set<Operation> succOps;
			if (succOp.isGrouped()) {
				succOps = Sets.newIdentityHashSet(); // every operation of the successor group is chained
				succOps.addAll(succOp.getGroup().getOperations());
			} else {
				succOps = Collections.singleton(succOp);
			}

			for (Operation succOp2 : succOps) {
				predOp2.addSuccessor(succOp2);
				succOp2.addPredecessor(predOp2);
			}
		}
	}

	/**
	 * Every predecessor is linked to every successor, so 2 predecessors and 3 successors give 6
	 * single-pair calls.
	 */
	static void chainOps(Collection<Operation> predOps, Collection<Operation> succOps) {
		if (predOps.size() == 1 && succOps.size() == 1) {
			// optimization
			chainOps(predOps.iterator().next(), succOps.iterator().next());
		} else {
			for (Operation predOp : predOps) {
				for (Operation succOp : succOps) {
					chainOps(predOp, succOp);
				}
			}
		}
	}

	/**
	 * Returns the change-tracking set that holds every created operation, not a copy.
	 */
	public Set<Operation> build() {
		// create gar operations
		for (GeneralizedOrderRequest gor : superplan.getGorsToPlan()) {
			// This runs before createOpsForGor, so every GOR has an actiongram before its GARs are
			// read.
			if (!gor.hasSelectedActiongram()) {
				gor.setActiongram(gor.getProduct().getDefaultActiongram());
			}

			createOpsForGor(gor);
		}

		if (this.useExplicitChaining) {
			chainGorsExplicitly();
		}

		if (this.useFeedsChaining) {
			chainGorsExplicitly2();
		}

		return ops;
	}

	/**
	 * lastOps holds the operations that the next GAR's operations depend on, and currentOps holds
	 * the operations made for the current GAR. For GARs A (joined), B (not joined) and C, A and B
	 * form one group and neither gets an edge to the other. Both share the predecessors from
	 * before the group, and only B becomes C's predecessor, because lastOps is swapped only after
	 * a GAR that is not joined.
	 */
	private void createOpsForGor(GeneralizedOrderRequest gor) {
		List<GeneralizedActionRequest> gars = gor.getGars();
		List<Operation> lastOps = Lists.newArrayList();
		List<Operation> currentOps = Lists.newArrayList();
		Operation lastJoinedOp = null;
		OperationGroup group = null;
		boolean first = true;

		for (GeneralizedActionRequest gar : gars) {
			// A GAR with an amount below 1e-7 gets no operation and is not counted. If it would
			// have closed a group, the group is closed here and the last real member becomes the
			// sole predecessor of what follows. For example, A joined then an empty B leaves
			// lastOps as [A].
			if (gar.getAmount() < 1e-7) {
				if (group != null && !gar.getAction().isJoinedWithFollowing()) { // close group but skip empty
																					// ops
					group = null;
					lastOps.clear();
					lastOps.add(lastJoinedOp);
				}
				continue;
			}

			garCount++;

			// Local alternatives are expanded only when the action is not locked and nothing of
			// the GAR is already in the plan. Each alternative becomes its own operation in one
			// laGroup, and all of them share the same predecessors and become predecessors of the
			// next GAR.
			if (gar.getAction().hasLocalAlts() && !gar.isActionLocked() && gar.getInPlanQty() <= 1e-7) {
				// create opGroup of local alternative operations
				OperationGroup laGroup = new OperationGroup();
				for (Action action : gar.getAction().getLocalAlts()) {
					// A local alternative may neither be joined with the following action nor sit
					// inside an open joined group.
					Preconditions.checkState(!action.isJoinedWithFollowing() && group == null,
							"LAG cannot be part of opGroup");
					Operation op = newOperation(gar, action);
					laGroup.addOperation(op);
					op.setLaGroup(laGroup);
					currentOps.add(op);
				}
			} else {
				// create op
				Action action = gar.getAction();
				Operation op = newOperation(gar, action);
				currentOps.add(op);

				// open a new group?
				if (action.isJoinedWithFollowing() && group == null) {
					group = new OperationGroup();
				}
				if (group != null) {
					group.addOperation(op);
					op.setGroup(group);
				}

				// finish actual group?
				if (!action.isJoinedWithFollowing()) {
					group = null;
				} else {
					// Remembered so that an empty GAR ending the group can hand dependencies to
					// this operation.
					lastJoinedOp = op;
				}
			}

			ops.addAll(currentOps);
			gorOps.putAll(gor, currentOps);

			// Only the operations of the first non-empty GAR mark the actiongram start. If that
			// GAR opens a group, the later group members are not in firstGorOps.
			if (first) {
				first = false;
				firstGorOps.putAll(gor, currentOps);
				for (Operation op : currentOps) {
					op.setActiongramStart(true);
				}
			}

			for (Operation op : currentOps) {
				for (Operation predOp : lastOps) {
					op.addPredecessor(predOp);
					predOp.addSuccessor(op);
				}
			}

			// Swapping reuses the two lists, and the clear below empties the old predecessor list.
			// For a joined GAR, lastOps is kept so the remaining group members get the same
			// predecessors.
			if (!gar.getAction().isJoinedWithFollowing()) {
				List<Operation> tmp = lastOps;
				lastOps = currentOps;
				currentOps = tmp;
			}

			currentOps.clear();
		}

		// lastOps stays empty when, for example, every GAR of the GOR is empty, and then the GOR
		// gets no lastGorOps entry.
		if (!lastOps.isEmpty()) {
			// store last operation for inter-GOR dependencies
			lastGorOps.putAll(gor, lastOps);
		}
	}

	/**
	 * A single counter for the whole builder, starting at 0, so ids are unique across all GORs.
	 */
	private int id = 0;

	@Nonnull
	private Operation newOperation(GeneralizedActionRequest gar, Action action) {
		return new Operation(gar, action, id++);
	}

	/**
	 * Writes the graph in dot format to a temporary file and returns its path, or "" when the file
	 * could not be created. Groups are drawn as blue clusters and local alternative groups as
	 * orange ones, with cluster numbers continuing across both kinds.
	 */
	@VisibleForTesting
	protected String dumpGraph() {
		String fn = ""; // filename of dot graph
		BufferedWriter w = null;
		try {
			File file = File.createTempFile("op-graph-", ".dot");
			fn = file.getAbsolutePath();
			// Prints the file path to standard output as well.
			System.out.println(file);
			w = Files.newWriter(file, Charset.forName("utf-8"));
			w.write("digraph operations {\n");

			Map<Operation, String> ids = Maps.newIdentityHashMap();
			Set<OperationGroup> groups = Sets.newIdentityHashSet();
			Set<OperationGroup> laGroups = Sets.newIdentityHashSet();

			int id = 1;
			for (Operation op : ops) {
				String sid = String.format("op%d", id++);
				ids.put(op, sid);

				if (op.isGrouped()) {
					groups.add(op.getGroup());
				}

				if (op.hasLag()) {
					laGroups.add(op.getLaGroup());
				}
			}

			int groupId = 1;
			for (OperationGroup group : groups) {
				w.write(String.format("subgraph cluster%d{\n", groupId));
				w.write("color = blue;\n");
				w.write("node [style=filled];\n");

				// Group members are listed in reverse of their order in the group.
				for (Operation op : Lists.reverse(group.getOperations())) {
					String sid = ids.get(op);
					w.write(sid + ";");
				}
				w.write("\n}\n");

				groupId++;
			}

			for (OperationGroup group : laGroups) {
				w.write(String.format("subgraph cluster%d{\n", groupId));
				w.write("color = orange;\n");
				w.write("node [style=filled];\n");

				for (Operation op : Lists.reverse(group.getOperations())) {
					String sid = ids.get(op);
					w.write(sid + ";");
				}
				w.write("\n}\n");

				groupId++;
			}

			// Each dependency is drawn twice: a red edge from an operation to its predecessor and
			// a green edge to its successor.
			for (Operation op : ops) {
				String sid = ids.get(op);

				for (Operation predOp : op.getPredecessors()) {
					w.write(sid + " -> " + ids.get(predOp) + " [color=red,weight=0];\n");
				}

				for (Operation succOp : op.getSuccessors()) {
					w.write(sid + " -> " + ids.get(succOp) + " [color=green,weight=1];\n");
				}
			}

			for (Operation op : ops) {
				w.write(ids.get(op) + "[label=\"" + op + "\"];\n");
			}

			w.write("}\n");
			w.close();
		} catch (Exception e) {
			log.error("Error while dumping operation graph", e);
		} finally {
			// This close also runs after the close above has succeeded, and closing an already
			// closed writer has no effect.
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
					log.error("Error while dumping operation graph", e);
				}
			}
		}

		return fn;
	}

	/**
	 * Starts the external dotty viewer on the dumped file, which requires dotty to be on the PATH.
	 * Without it, the failure is only logged.
	 */
	@VisibleForTesting
	protected void debugGraph() {
		try {
			new ProcessBuilder("dotty", dumpGraph()).inheritIO().start();
		} catch (IOException e) {
			log.error("cannot launch dotty", e);
		}
	}
}
