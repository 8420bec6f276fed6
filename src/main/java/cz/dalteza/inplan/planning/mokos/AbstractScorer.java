package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * A scorer is a kind of processor which has to have one default successor and can compute a score on operation
 * on its own.
 *
 */
abstract public class AbstractScorer<T extends Comparable<T>> extends Processor {
    private String scoreProperty;

    /**
     * Constructs a scorer which will compute score and set it to a property of the operation
     *
     * @param scoreProperty the property in which the scores will be stored
     */
    public AbstractScorer(String scoreProperty) {
        // The property name is never null; the constructor and setter both reject null.
        this.scoreProperty = Preconditions.checkNotNull(scoreProperty);
    }

    public void setScoreProperty(String scoreProperty) {
        this.scoreProperty = Preconditions.checkNotNull(scoreProperty);
    }

    public String getScoreProperty() {
        return scoreProperty;
    }

    @Override
    final public void setSuccessors(List<Processor> successors) {
        super.setSuccessors(successors);
        checkOneSuccessor();
    }
}
