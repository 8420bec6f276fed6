/*
 * Scores an operation by the negated priority of the nearest generalized order request above its
 * action request, so a higher priority yields a lower score. When deactivated, it returns 0 for
 * every operation.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

public class PriorityScorer extends AbstractCachingOperationScorer<Integer> {

    /**
     * If not active, a score of 0 is returned for all operations.
     */
    private boolean isActive = true;

    public PriorityScorer() {
        super("priority_score");
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    @Override
    protected Integer getOperationScore(Operation op) {
        int score;
        if (isActive) {
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(op.getGar());
            // For example, a priority of 5 gives a score of -5.
            score = -1 * gor.getPriority();
        } else {
            score = 0;
        }
        return score;
    }

}
