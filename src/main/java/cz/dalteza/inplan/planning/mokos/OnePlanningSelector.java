/*
 * Cuts each operation down to at most one candidate planning, the first in its list, and passes
 * the same set on to the single default successor.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Set;

/**
 * Selects a single planning from the operation. The first possible planning of an operation is kept.
 *
 */
public class OnePlanningSelector extends Processor {

    @Override
    public void setSuccessors(List<Processor> successors) {
        super.setSuccessors(successors);
        checkOneSuccessor();
    }

    @Override
    public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        for (Operation op : ops) {
            List<Operation.OperationPlanning> plannings = op.getPlannings();
            if (!plannings.isEmpty()) {
                List<ActivityChange> planning = plannings.iterator().next().getActivityChanges();
                // Clearing also resets the planned mark; the kept changes are added back as a new
                // planning, so properties set on the old planning are lost.
                op.clearPlannings();
                op.addPlanning(planning);
            }
        }
        return Tuple.create(getDefaultSuccessor(), ops);
    }
}
