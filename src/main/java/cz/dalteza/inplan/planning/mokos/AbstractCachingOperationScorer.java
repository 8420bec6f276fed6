package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.util.Tuple;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This may be used as super class ready to be extended in cases when operations contain there score themselves,
 * and it needs not to be recomputed in every step.
 *
 * It is of course assumed, that the priority ordering is independent to the actual solution being generated, and
 * computing it once (in the first call) suffices.
 *
 */
public abstract class AbstractCachingOperationScorer<T extends Comparable<T>> extends AbstractScorer<T> {
    private static final Logger log = LoggerFactory.getLogger(AbstractCachingOperationScorer.class);

    /**
     * Set once and never reset, so each instance scores only the first set it processes.
     */
    boolean hasToCompute = true;

    public AbstractCachingOperationScorer(String scoreProperty) {
        super(scoreProperty);
    }

    protected abstract T getOperationScore(Operation op);

    @Override
    final public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        // Operations in sets passed on later calls get no score from this scorer; create a new
        // instance for a new set.
        if (hasToCompute) {
            log.debug("{} scores!", getClass());
            for (Operation op : ops) {
                op.setProperty(getScoreProperty(), getOperationScore(op));
            }
            this.hasToCompute = false;
        }
        return Tuple.create(getDefaultSuccessor(), ops);
    }
}
