/*
 * Scores an operation by the negated due date of its nearest order request. An earlier due date
 * therefore gives a higher score: a due date of 1000 scores −1000, which beats −2000 for a due
 * date of 2000.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

/**
 * Prioritizes Operations with earliest due date from the GOR.
 */
public class DueDateScorer extends AbstractOperationScorer<Long> {

	public DueDateScorer() {
		super(DefaultOperationPropertyKeys.DUE_DATE_SCORE);
	}

	@Override
	protected Long getOperationScore(Operation op) {
		GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(op.getGar());
		return -gor.getDueDate();
	}

}
