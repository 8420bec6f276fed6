package cz.dalteza.inplan.planning;

import java.io.Serializable;

/**
 * Planning algorithm info data. Contains info the planning UI can use to initialize itself.
 *
 */
public class PlanningAlgorithmInfo implements Serializable {
    /** Serial Version UID. */
    private static final long serialVersionUID = 2789397950845114111L;
    /** Algorithm calculates fitness. */
    private boolean fitness;
    /** Algorithm calculates planning units. */
    private boolean units;
    /** Algorithm calculates iterations. */
    private boolean iterations;
    /** Algorithm can be cancelled. */
    private boolean cancelable;
    /** Algorithm can be stopped before it ends. */
    private boolean stoppable;

    /**
     * @return Value of fitness.
     */
    public boolean hasFitness() {
        // All flags are false until the algorithm sets them, so an unconfigured info reports no
        // capabilities.
        return fitness;
    }

    /**
     * @return Value of iterations.
     */
    public boolean hasIterations() {
        return iterations;
    }

    /**
     * @return Value of units.
     */
    public boolean hasUnits() {
        return units;
    }

    /**
     * @return Value of cancelable.
     */
    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * @return Value of stoppable.
     */
    public boolean isStoppable() {
        return stoppable;
    }

    /**
     * Setter for cancelable - true if the algorithm can be cancelled.
     * @param cancelable
     */
    public void setCancelable(boolean cancelable) {
        // The flags are independent; setting stoppable does not imply cancelable.
        this.cancelable = cancelable;
    }

    /**
     * Setter for fitness - true if the algorithm outputs fitness
     * @param fitness
     */
    public void setFitness(boolean fitness) {
        this.fitness = fitness;
    }

    /**
     * Setter for iterations - true if the algorithm runs in iterations
     * @param iterations
     */
    public void setIterations(boolean iterations) {
        this.iterations = iterations;
    }

    /**
     * Setter for stoppable - true if the algorithm can be stopped.
     * @param stoppable
     */
    public void setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
    }

    /**
     * Setter for units - true if the algorithm runs in planning units (days, individuals).
     * @param units
     */
    public void setUnits(boolean units) {
        this.units = units;
    }

    @Override
    public String toString() {
        // A false flag prints as an empty string, so all five slots always appear. With only
        // fitness and cancelable set: "PlanningAlgorithmInfo(fitness, , , , cancelable)". The slot
        // order differs from the field order.
        return String.format("%s(%s, %s, %s, %s, %s)", getClass().getSimpleName(), fitness ? "fitness" : "",
                iterations ? "iterations" : "", units ? "units" : "", stoppable ? "stoppable" : "",
                cancelable ? "cancelable" : "");
    }

}
