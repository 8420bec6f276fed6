/*
 * Scores a planning 0 when its first planned workplace activity is a RebuildActivity and 1
 * otherwise.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.plan.RebuildActivity;

public class SameRebuildScorer extends AbstractPlanningScorer<Integer> {

    public SameRebuildScorer() {
        super("same_rebuild_score");
    }

    @Override
    protected Integer getPlanningScore(Operation op, Operation.OperationPlanning planning) {
        return Util.getFirstPlannedWa(planning) instanceof RebuildActivity ? 0 : 1;
    }
}
