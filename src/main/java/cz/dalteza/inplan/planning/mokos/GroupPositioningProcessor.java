/*
 * Checks, for each operation group in the input, whether every operation in the group can get its
 * own workplace at the same time, and tries to place the group there. It builds a bipartite graph
 * between the group's operations and the Workplace specifiers of their bounds, then runs a
 * Hopcroft-Karp maximum matching over it. When the matching covers the whole group, each operation
 * is positioned on its matched workplace. A success records a planning. A failure raises that
 * operation's composite bound for that workplace to the next possible time the positioner reports.
 * Only groups whose operations all succeeded are forwarded. A group without a full matching has
 * its bound moved 86400000 past the time used.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.algorithms.MatOfflineIterator;
import cz.dalteza.inplan.planning.algorithms.OfflineMergeIterator;
import cz.dalteza.inplan.planning.algorithms.WpMatMergeIterator;
import cz.dalteza.inplan.shop.Bom;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.AbstractComparableIterator;
import cz.dalteza.inplan.util.HopcroftKarp;
import cz.dalteza.inplan.util.SimpleComparableIterator;
import cz.dalteza.inplan.util.Tuple;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Removes multi-workplace operations that cannot be planned on both workplaces at once.
 * Updates bound for such operations (composite).
 */
public class GroupPositioningProcessor extends Processor {

	/**
	 * Places one operation on one workplace. It is initialised to DefaultPositioner and never
	 * reassigned in this class.
	 */
	private Positioner positioner = new DefaultPositioner();

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		Superplan superplan = getScheduler().getSuperplan();
		Plan plan = superplan.getPlan();
		Set<Operation> resOps = Sets.newHashSet();

		// An identity set, so each group object is processed once, however many of its operations
		// appear in the input.
		Set<OperationGroup> groups = Sets.newIdentityHashSet();

		// find groups & clear plannings
		for (Operation op : ops) {
			groups.add(op.getGroup());
			// Plannings from earlier passes are dropped here, so resOps reflects only positionings
			// made in this call.
			op.clearPlannings();
		}

		// for every group
		for (OperationGroup group : groups) {
			// find maximum possible positioning over operations
			HopcroftKarp<Operation, Workplace> hk = HopcroftKarp.create();
			int successCnt = 0;
			// Holds the bound time of the last operation visited in the group. That time is used
			// both for positioning every matched pair and for pushing the group back.
			long time = 0L;

			// build bipartite graph
			for (Operation op : group) {
				MinimalTimeBound.BoundDefinition boundDef = op.getBound();
				time = boundDef.getTime();
				// Only Workplace specifiers become edges. An operation with no workplace specifier
				// has no edge, and that alone prevents a full matching.
				for (Workplace wp : Iterables.filter(boundDef.getSpecifiers(), Workplace.class)) {
					hk.addEdge(op, wp);
				}
			}

			// max pairing
			int possibleCnt = hk.run();

			// A matching smaller than the group means some operations compete for the same
			// workplace or have none. For example, operations A and B both restricted to workplace
			// W give possibleCnt 1 for a group of size 2, so the else branch runs.
			if (possibleCnt == group.size()) {
				// if ok, try and position
				for (Map.Entry<Operation, Workplace> entry : hk.getPairing().entrySet()) {
					Operation op = entry.getKey();
					Workplace wp = entry.getValue();

					PositioningResult res = positioner.position(op.getGar(), op.getAction(), plan, wp, time);
					if (res.isOk()) {
						op.addPlanning(res.getActivityChanges());
						successCnt++;
					} else {
						// The raised bound is tied to the workplace that failed, so the earliest
						// possible time is recorded per workplace rather than for the whole
						// operation.
						op.updateCompositeBound(this, wp, res.getNextPossibleTime());
					}
				}

				// Partial success forwards nothing from the group, even though the successful
				// operations keep the plannings added above.
				if (successCnt == group.size()) {
					resOps.addAll(group.getOperations());
				}
			} else {
				// if not, push back...
				group.updateBound(this, time + 86400000L);
			}
		}

		return Tuple.create(getDefaultSuccessor(), resOps);
	}

	/**
	 * Returns the workplace schedule's forward iterator from time, with bubbles. When the
	 * request's BOM contains non-consumed materials, this iterator is merged with one
	 * material-availability iterator per such material. With a null gar, or only consumed
	 * materials, the plain workplace iterator is returned unchanged.
	 */
	protected static Iterator<WorkplaceActivity> createPlanningIterator(GeneralizedActionRequest gar, WorkplaceSchedule wps, long time) {
		Iterator<WorkplaceActivity> wpIter = wps.forwardIteratorWithBubbles(time, true);
		Set<AbstractComparableIterator<OfflineActivity>> matIters = Sets.newIdentityHashSet();
		if (gar != null) {
			Superplan superplan = gar.getSuperplan();
			StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
			Bom bom = gar.getAction().getBom();
			for (MaterialQuantity mq : bom) {
				Material m = mq.getMaterial();
				if (!m.isConsumed()) {
					// Consumed materials get no iterator here. Each remaining material is tracked
					// from time for the BOM quantity.
					matIters.add(new MatOfflineIterator(ss, m, time, mq.getQty()));
				}
			}
		}
		Iterator<WorkplaceActivity> res;
		if (matIters.isEmpty()) {
			res = wpIter;
		} else {
			res = new WpMatMergeIterator(new SimpleComparableIterator<>(wpIter), new OfflineMergeIterator(matIters));
		}
		return res;
	}

}
