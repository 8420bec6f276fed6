/*
 * Base for scorers that rate each planning of an operation: process stores getPlanningScore under
 * the score property on every planning, then passes the unchanged set to the default successor.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.util.Tuple;

import java.util.Set;

/**
 * Abstract helper class to make the implementation of scorers using available plannings simpler.
 *
 */
public abstract class AbstractPlanningScorer<T extends Comparable<T>> extends AbstractScorer<T> {
    public AbstractPlanningScorer(String scoreProperty) {
        super(scoreProperty);
    }

    protected abstract T getPlanningScore(Operation op, Operation.OperationPlanning plan);

    @Override
    final public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        for (Operation op : ops) {
            // An operation with no plannings raises IllegalArgumentException, and operations
            // visited before it keep the scores already written.
            Preconditions.checkArgument(!op.getPlannings().isEmpty(), "All operations need to contain at least one planning in %s", getClass().getSimpleName());
            for (Operation.OperationPlanning planning : op.getPlannings()) {
                planning.setProperty(getScoreProperty(), getPlanningScore(op, planning));
            }
        }

        return Tuple.create(getDefaultSuccessor(), ops);
    }
}
