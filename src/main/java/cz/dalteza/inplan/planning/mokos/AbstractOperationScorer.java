/*
 * Base for scorers that give each operation one score: every process call recomputes
 * getOperationScore for all operations, stores it under the score property and hands the same set
 * to the default successor.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.util.Tuple;

import java.util.Set;

public abstract class AbstractOperationScorer<T extends Comparable<T>> extends AbstractScorer<T> {
    public AbstractOperationScorer(String scoreProperty) {
        super(scoreProperty);
    }

    protected abstract T getOperationScore(Operation op);

    @Override
    final public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        for (Operation op : ops) {
            op.setProperty(getScoreProperty(), getOperationScore(op));
        }
        return Tuple.create(getDefaultSuccessor(), ops);
    }
}
