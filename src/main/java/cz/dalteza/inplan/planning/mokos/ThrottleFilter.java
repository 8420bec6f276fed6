package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.util.ChangeTrackingSet;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.DefaultChangeTrackingSet;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.UnmodifiableChangeTrackingSet;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filter that passes top {@code N} operations (the actual number increases as operations are planned and decreases back to {@code N}).
 * The operation are sorted by their due date or their due date and priority if priority taken into account is set by {@link #setUsePriority(boolean)}.
 * Each priority step is weighted as one year of due date.
 * This filter does not require the operations to have simple bounds set, but if they have they are updated.
 * The simple bounds are required by processors coming after and would be updated by them if they do not have them but provide them.
 */
public class ThrottleFilter extends Processor {

	private static final Logger log = LoggerFactory.getLogger(ThrottleFilter.class);

	/**
	 * Milliseconds in a 365-day year (31,536,000,000), so priority 2 adds 63,072,000,000 to the
	 * due date.
	 */
	private static final double PRIORITY_WEIGHT = 365.0 * 24 * 3600 * 1000;

	private int n; // We send N operations down the stream

	private boolean usePriority;

	private int pos;

	private List<ScoredOperation> sortedOps;

	private boolean noOperationPlanned;

	private int actualN;

	private long lastPlannedBound;

	/**
	 * Output operations that are send down the processing stream.
	 */
	private Set<Operation> outOps = DefaultChangeTrackingSet.create();

	/**
	 * Unmodifiable view of {@link #outOps}.
	 */
	private Set<Operation> outOpsView = UnmodifiableChangeTrackingSet.create((ChangeTrackingSet) outOps);

	public ThrottleFilter() {
		// default
		pos = 0;
		n = 10000;
		lastPlannedBound = Long.MIN_VALUE;
	}

	public void setN(int n) {
		this.n = n;
	}

	public int getN() {
		return n;
	}


	/**
	 * Set to {@code true} if the priority of operation should be used in score computation during sorting.
	 *
	 * @param usePriority {@code true} to cause priority to be exercised {@code false} otherwise.
	 */
	public void setUsePriority(boolean usePriority) {
		this.usePriority = usePriority;
	}

	/**
	 * Returns {@code true} if the priority of operation is used in score computation during sorting.
	 *
	 * @return {@code true} if the priority of operation is used in score computation during sorting.
	 */
	public boolean isUsePriority() {
		return usePriority;
	}

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		checkOneSuccessor();
	}

	/**
	 * The method fills {@link #sortedOps} if it is empty (beginning of filtering) and then fills {@link #outOps} with up to {@code N} the highest scoring operations.
	 */
	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {

		// An empty outOps starts a new round: all visible operations are scored and sorted again,
		// and the buffer goes back to n.
		if (outOps.size() == 0) {
			sortedOps = Lists.newArrayListWithCapacity(ops.size());

			for (Operation op : ops) {
				sortedOps.add(new ScoredOperation(op, score(op)));
			}

			Collections.sort(sortedOps);
			actualN = n;
			pos = 0;

			fillOutOps();
		}

		// Set by onPlanningStopping when a pass planned nothing. The buffer doubles each time, for
		// example 10000, then 20000, then 40000, until something is planned.
		if (noOperationPlanned) {
			final long opsBound = minBoundFromCurrentLastOps();
			// This only moves lastPlannedBound forward. It would be Long.MAX_VALUE if outOps were
			// empty.
			if (opsBound > lastPlannedBound) {
				lastPlannedBound = opsBound;
				log.debug("lastPlannedBound {} opsBound {}", lastPlannedBound, opsBound);
			}

			// update the rest simple bounds
			for (Operation op : outOps) {
				op.updateSimpleBound(this, lastPlannedBound);
			}

			noOperationPlanned = false;

			actualN *= 2;
			log.debug("Extended the buffer to {}", actualN);
			fillOutOps();
		}

		return Tuple.<Processor, Set<Operation>>create(getDefaultSuccessor(), outOpsView);
	}

	/**
	 * Returns the minimum simple bound from bounds of {@link #outOps} operations.
	 */
	private long minBoundFromCurrentLastOps() {
		// Compute the minimal simple bound form current last operations.
		long minBound = Long.MAX_VALUE;
		for (Operation op : outOps) {
			// Every operation in outOps must have a bound set.
			long bound = op.getBound().getTime();
			if (bound < minBound) {
				minBound = bound;
			}
		}
		return minBound;
	}

	@Override
	public void onOperationPlanned(Operation op) {
		// Removes all laOps of the planned operation, not only the operation itself.
		outOps.removeAll(op.getLaOps());
		lastPlannedBound = op.getBound().getTime();
		fillOutOps();

		// This only caps later refills; operations already in outOps beyond n stay there.
		if (actualN > n) {
			actualN = n;
			log.debug("Shrunk the buffer back to {}", actualN);
		}
	}

	@Override
	public boolean onPlanningStopping() {
		noOperationPlanned = true;
		// veto the stop unless we are at the end of the list of sorted operations
		return pos >= sortedOps.size();
	}

	/**
	 * Fills {@link #outOps} with up to {@code N} operations from {@link #sortedOps}.
	 */
	private void fillOutOps() {
		// NaN never compares equal, but the tie loop only runs after at least one add.
		double lastScore = Double.NaN;
		boolean added = false;

		// Equal scores are kept together after the limit. With actualN 3 and scores 1, 2, 5, 5, 5,
		// all five are passed on, so outOps may exceed actualN.
		while (pos < sortedOps.size() && outOps.size() < actualN) {
			ScoredOperation newOp = sortedOps.get(pos);
			addOutOp(newOp.operation);
			pos++;

			lastScore = newOp.score;
			added = true;
		}

		// Now we know we have actualN operations or none (and the pos is at the end)
		if (added) {
			while (pos < sortedOps.size() && sortedOps.get(pos).score == lastScore) {
				addOutOp(sortedOps.get(pos).operation);
				pos++;
			}
		}
	}

	/**
	 * Adds {@code op} to {@link #outOps}.
	 * If the simple bound defined and at least one operation planned the bound is updated to reflect the last planned operation.
	 *
	 * @param op operation to be added to {@link #outOps}
	 */
	private void addOutOp(Operation op) {
		// Long.MIN_VALUE marks that no operation has been planned yet.
		if (lastPlannedBound > Long.MIN_VALUE) {
			op.updateSimpleBound(this, lastPlannedBound);
		}
		outOps.add(op);
	}

	/**
	 * Weight is 365 * 24 * 3600 * 1000
	 */
	private double score(Operation op) {
		// The nearest GOR must exist, or score() throws.
		final GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(op.getGar());

		return (usePriority ? PRIORITY_WEIGHT * gor.getPriority() : 0) + gor.getDueDate();
	}

	// use for sorting by due date
	private static class ScoredOperation implements Comparable<ScoredOperation> {

		/**
		 * The score of the operation.
		 */
		double score;

		/**
		 * The operation.
		 */
		Operation operation;

		public ScoredOperation(Operation operation, double score) {
			this.operation = operation;
			this.score = score;
		}

		@Override
		public int compareTo(ScoredOperation o) {
			return Comparators.compare(score, o.score);
		}
	}
}
