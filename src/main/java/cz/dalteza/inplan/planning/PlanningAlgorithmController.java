package cz.dalteza.inplan.planning;

/**
 * Planning algorithm controller interface. Provides access to algorithm properties and controls.
 *
 */
public interface PlanningAlgorithmController {

    /**
     * Adds a listener to the algorithm.
     * @param l PlanningListener.
     */
    void addPlanningListener(PlanningListener l);

    /**
     * Removes a listener from the algorithm.
     * @param l PlanningListener.
     */
    void removePlanningListener(PlanningListener l);

    /**
     * Cancels the algorithm run. Can return partial result.
     * @param usePartialResult
     */
    void cancel(boolean usePartialResult);

    /**
     * Cancels the algorithm run without using partial result.
     */
    void cancel();

    /**
     * Stops the algorithm run, returning partial result.
     */
    void stop();

    /**
     * Returns algorithm info.
     * @return PlanningAlgorithmInfo.
     */
    PlanningAlgorithmInfo getPlanningAlgorithmInfo();

    /**
     * Checks whether the algorithm was cancelled. This method can be used for cancel detection from outside the
     * algorithm. The code inside the algorithm should use <tt>isApplyToSuperplan</tt>.
     * @return true if the algorithm was cancelled.
     * @see #isApplyToSuperplan()
     */
    boolean isCanceled();

    /**
     * Checks whether the algorithm result should be applied. If the algorithm was cancelled,
     * this method will return false. The result is thus only used when the algorithm finishes regularly
     * or stops and returns a partial planning result both of which can have an influence on planning.
     * <p>
     * When this method is used instead of <tt>isCanceled</tt>, which is intended for situations where
     * cancel/stop is detected from outside or some other special case, algorithms do not need to have
     * a special "if cancel or stop" partial result feature.
     * @return true if the algorithm result can be applied (apparently was either finished regularly or stopped).
     */
    boolean isApplyToSuperplan();

}
