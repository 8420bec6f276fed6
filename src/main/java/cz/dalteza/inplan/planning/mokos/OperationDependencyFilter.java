package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.util.ChangeTrackingSet;
import cz.dalteza.inplan.util.DefaultChangeTrackingSet;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.UnmodifiableChangeTrackingSet;

import java.util.List;
import java.util.Set;

/**
 * Operation dependency filter filters operations according to their dependencies. Operations whose
 * predecessors are all planned are forwarded to the successor.
 * 
 */
public class OperationDependencyFilter extends Processor {

	/**
	 * When true, the next process call rechecks every operation instead of only the tracked
	 * changes, then falls back to incremental mode.
	 */
	private boolean checkAll;

	private Set<Operation> planneableOps;
	private Set<Operation> planneableOpsView;

	public OperationDependencyFilter() {
		ChangeTrackingSet<Operation> planneableOps = DefaultChangeTrackingSet.create();
		this.planneableOps = planneableOps;
		// The unmodifiable view wraps the same set, so the returned view reflects later updates.
		planneableOpsView = new UnmodifiableChangeTrackingSet<>(planneableOps);
		checkAll = false;
	}

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		checkOneSuccessor();
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		// Incremental mode depends on the adds and removes recorded since the previous call.
		if (!(ops instanceof ChangeTrackingSet)) {
			throw new IllegalArgumentException("An instance of " + ChangeTrackingSet.class + " expected.");
		}
		ChangeTrackingSet.Changes<Operation> changes = ((ChangeTrackingSet<Operation>) ops).getChanges();

		if (!checkAll) {
			for (Operation addedOp : changes.getAdded()) {
				if (isPlanneable(addedOp)) {
					planneableOps.add(addedOp);
				}
			}

			// Removing a planned operation may leave its successors with all predecessors planned.
			// Only successors still present in ops are rechecked.
			Set<Operation> possiblyClearedOps = Sets.newHashSet();
			for (Operation removedOp : changes.getRemoved()) {
				if (removedOp.isPlanned()) {
					possiblyClearedOps.addAll(removedOp.getSuccessors());
				}
				planneableOps.remove(removedOp);
			}
			possiblyClearedOps.retainAll(ops);

			for (Operation op : possiblyClearedOps) {
				if (isPlanneable(op)) {
					planneableOps.add(op);
				}
			}

		} else {
			// drop planneable ops which are no longer among the current ops
			Set<Operation> toRemove = Sets.newHashSet();
			for (Operation pOp : planneableOps) {
				if (!ops.contains(pOp)) {
					toRemove.add(pOp);
				}
			}

			for (Operation op : toRemove) {
				planneableOps.remove(op);
			}

			// check if some current ops became planneable
			for (Operation op : ops) {
				if (isPlanneable(op)) {
					if (!planneableOps.contains(op)) {
						planneableOps.add(op);
					}
				} else {
					if (planneableOps.contains(op)) {
						planneableOps.remove(op);
					}
				}
			}
			checkAll = false;
		}

		// With nothing planneable the scheduler is told to stop.
		if (planneableOpsView.isEmpty()) {
			getScheduler().stopPlanning();
		}

		return Tuple.create(getDefaultSuccessor(), planneableOpsView);
	}

	/**
	 * True when every predecessor is planned; an operation without predecessors is always
	 * planneable.
	 */
	private static boolean isPlanneable(Operation op) {
		Set<Operation> prevOps = op.getPredecessors();

		boolean isPlanneable = true;
		for (Operation prevOp : prevOps) {
			if (!prevOp.isPlanned()) {
				isPlanneable = false;
				break;
			}
		}

		return isPlanneable;
	}

	/**
	 * Receives an event when operation is being planned. Updates bounds of successor operations to the
	 * start of the planned operation.
	 * 
	 * @param op
	 *            operation that is being planned
	 */
	@Override
	public void onOperationPlanned(Operation op) {
		Set<Operation> succOps = op.getSuccessors();
		long opStart = Util.getFirstPlannedAa(op).getStart();

		for (Operation sop : succOps) {
			sop.updateSimpleBound(this, opStart);
		}
	}
}
