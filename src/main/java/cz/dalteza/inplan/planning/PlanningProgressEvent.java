package cz.dalteza.inplan.planning;

import cz.dalteza.inplan.util.Localizer;

/**
 * Planning progress event. Contains planning progress status information like current iteration and fitness.
 *
 */
public class PlanningProgressEvent extends PlanningEvent {

    /** Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /** Current iteration number. */
    private final int iterNo;
    /** Total number of iterations. */
    private final int iterCnt;

    /** Current planning unit. */
    private PlanningUnit unit;
    /** Current planning unit number. */
    private final int unitNo;
    /** Total number of planning units. */
    private final int unitCnt;

    /** Current fitness value. */
    private final double fitness;

    /**
     * Constructor extracting data from the PlanningAlgorithmSupport.
     *
     * @param source the updated PlanningAlgorithmSupport.
     */
    public PlanningProgressEvent(PlanningAlgorithmSupport source) {
        super(source);

        // All values are copied now, so the event stays fixed while the algorithm keeps updating
        // its support.
        iterNo = source.iterNo.get();
        iterCnt = source.iterCnt;
        // Null if the algorithm never called setPlanningUnit.
        unit = source.unit;
        unitNo = source.unitNo.get();
        unitCnt = source.unitCnt;
        fitness = source.fitness;
    }

    /**
     * Returns a localized planning progress message.
     * @return a localized planning progress message.
     */
    public String getLocalizedProgressMessage() {
        // Requires a unit to be set. The argument order (unit name, unitNo, unitCnt, iterNo,
        // iterCnt) must match the placeholders of the message resource.
        return Localizer.getString("planning_support.event_message", unit.getLocalizedName(), unitNo, unitCnt,
                iterNo, iterCnt);
    }

    /**
     * Returns current iteration number.
     * @return current iteration number.
     */
    public int getIteration() {
        return iterNo;
    }

    /**
     * Returns total number of iterations.
     * @return total number of iterations.
     */
    public int getIterationCount() {
        return iterCnt;
    }

    /**
     * Returns current planning unit number.
     * @return current planning unit number.
     */
    public int getUnit() {
        return unitNo;
    }

    /**
     * Returns total number of planning units.
     * @return total number of planning units.
     */
    public int getUnitCount() {
        return unitCnt;
    }

    /**
     * Returns current fitness value.
     * @return current fitness value.
     */
    public double getFitness() {
        return fitness;
    }
}
