/*
 * Scores an operation's planning by how far the end of its last planned work lies past the
 * operation's tight date, which is derived from the due date of the order request that
 * getNearestGor returns. Tight dates are computed once per operation and cached.
 * onOperationPlanned evicts the entries for getLaOps so they are computed afresh on next use.
 * useBranchMethod picks between walking the order's request list and walking the successor graph.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Maps;

import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MinTightDateScorer extends AbstractPlanningScorer<Long> {

	/**
	 * Keyed by reference identity, not equals; getMinBranchEnd also reads it to cut the successor
	 * walk short.
	 */
	private Map<Operation, Long> minTightDates;

	boolean useBranchMethod = false;

	public MinTightDateScorer() {
		super("tight_date_score");
		minTightDates = Maps.newIdentityHashMap();
	}

	@Override
	protected Long getPlanningScore(Operation op, Operation.OperationPlanning planning) {
		long minTightDate = getMinTightDate(op);
		long planningEnd = Util.getLastPlannedWa(planning).getEnd();
		// Equals planningEnd minus the tight date: a tight date of 100 with an end of 120 gives
		// 20, and an end of 90 gives -10.
		return -1L * (minTightDate - planningEnd);
	}

	@Override
	public void onOperationPlanned(Operation op) {
		minTightDates.keySet().removeAll(op.getLaOps());
	}

	private long getMinTightDate(Operation op) {
		Long res = minTightDates.get(op);
		if (res == null) {
			if (useBranchMethod) {
				res = getMinTightDateBranch(op);
			} else {
				res = getMinTightDateOld(op);
			}
			// Stored under whichever method was active, so changing useBranchMethod later leaves
			// already cached operations as they are.
			minTightDates.put(op, res);
		}
		return res;
	}

	private Long getMinTightDateOld(Operation op) {
		/*
		 * Spocitat tight date
		 */
		GeneralizedActionRequest gar = op.getGar();
		GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
		List<GeneralizedActionRequest> gars = gor.getGars();
		long minTightDate = gor.getDueDate();
		// Walks the order's requests from the last one back to this operation's request,
		// subtracting each later request's make time for its amount and its minimal preparation
		// time: a due date of 1000 with two later requests of 100 plus 20 each gives 760. If the
		// request is not in the list, every request is subtracted.
		ListIterator<GeneralizedActionRequest> backGarIt = gars.listIterator(gars.size());
		while (backGarIt.hasPrevious()) {
			GeneralizedActionRequest otherGar = backGarIt.previous();
			if (otherGar == gar) {
				break;
			}
			minTightDate -= otherGar.getAction().timeToMake(otherGar.getAmount());
			minTightDate -= otherGar.getAction().getMinTimeToPrepare();
		}
		return minTightDate;
	}

	private long getMinTightDateBranch(Operation op) {

		long minBranchEnd = Long.MAX_VALUE;

		if (op.getSuccessors().isEmpty()) {
			GeneralizedActionRequest gar = op.getGar();
			return ProductionTreeAlgorithms.getNearestGor(gar).getDueDate();
		}

		for (Operation o : op.getSuccessors()) {
			minBranchEnd = Math.min(minBranchEnd, getMinBranchEnd(o, 0L));
		}

		return minBranchEnd;
	}

	private long getMinBranchEnd(Operation op, long timeAccumulator) {
		long minBranchEnd = Long.MAX_VALUE;
		GeneralizedActionRequest gar = op.getGar();
		Action action = op.getAction();
		long opLength = action.timeToMake(gar.getAmount()) + action.getMinTimeToPrepare();
		// The accumulator now includes this operation's own length, so a cached tight date for it,
		// like a leaf's due date, also has that length subtracted: a leaf successor of length 30
		// due at 500 gives 470.
		timeAccumulator += opLength;
		if (minTightDates.containsKey(op)) {
			return minTightDates.get(op) - timeAccumulator;
		}
		if (op.getSuccessors().isEmpty()) {
			return ProductionTreeAlgorithms.getNearestGor(gar).getDueDate() - timeAccumulator;
		}
		for (Operation o : op.getSuccessors()) {
			long branchEnd = getMinBranchEnd(o, timeAccumulator);
			if (branchEnd < minBranchEnd) {
				minBranchEnd = branchEnd;
			}
		}
		return minBranchEnd;
	}

	public void setUseBranchMethod(boolean useBranchMethod) {
		this.useBranchMethod = useBranchMethod;
	}

	public boolean isUseBranchMethod() {
		return useBranchMethod;
	}

}
