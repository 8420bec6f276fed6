package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;

/**
 * Definition of a score for MoKoS planning algorithm.
 */
public class MokosScoreDefinition {

    /**
     * Ordering to define, which plan's score is better.
     * <ul>
     * <li>LARGE_FIRST - higher score is better,</li>
     * <li>SMALL_FIRST - lower score is better.</li>
     * </ul>
     */
    public enum Ordering {
        LARGE_FIRST,
        SMALL_FIRST
    }

    private String scoreProperty;
    private Ordering ord;

    public MokosScoreDefinition() {
        ord = Ordering.LARGE_FIRST;
    }

    public MokosScoreDefinition(String scoreProperty, Ordering ord) {
        this.scoreProperty = scoreProperty;
        this.ord = ord;
    }

    public void setScoreProperty(String scoreProperty) {
        this.scoreProperty = Preconditions.checkNotNull(scoreProperty);
    }

    public void setOrdering(Ordering ord) {
        this.ord = Preconditions.checkNotNull(ord);
    }

    public String getScoreProperty() {
        return scoreProperty;
    }

    public Ordering getOrdering() {
        return ord;
    }

    @Override
    public String toString() {
        return scoreProperty + " - " + ord;
    }
}
