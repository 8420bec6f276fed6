package cz.dalteza.inplan.planning;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides support to planning algorithms. Handles general planning algorithm functionality
 * like progress and cancel.
 *
 */
public class PlanningAlgorithmSupport implements PlanningAlgorithmController {

    /** Define the cancelled state. */
    private AtomicBoolean cancelled;
    /** Defines whether the result should be applied. */
    private AtomicBoolean applyToSuperplan;

    /** Defines whether the algorithm finished regularly. */
    private AtomicBoolean complete;

    /** Listeners. */
    private List<PlanningListener> listeners = Collections.synchronizedList(Lists.<PlanningListener>newArrayList());

    /** Number of algorithm iterations. */
    protected volatile int iterCnt;
    /** Current algorithm iteration. */
    protected AtomicInteger iterNo;
    /** Current fitness value. */
    protected volatile double fitness;
    /** Current planning unit count. */
    protected volatile int unitCnt;
    /** Current planning unit number. */
    protected AtomicInteger unitNo;
    /** Current planning unit. */
    protected PlanningUnit unit;

    /** Planning algorithm info data. */
    private volatile PlanningAlgorithmInfo planningAlgorithmInfo;

    /**
     * Constructor. Creates all necessary objects and initializes basic variables.
     */
    public PlanningAlgorithmSupport() {
        cancelled = new AtomicBoolean(false);
        // Starts true, so a run that is never cancelled applies its result. Only cancel(boolean)
        // changes it.
        applyToSuperplan = new AtomicBoolean(true);
        complete = new AtomicBoolean(false);
        iterNo = new AtomicInteger();
        unitNo = new AtomicInteger();
        // NaN means no fitness reported yet. finishedIteration(double) ignores NaN, so it can
        // never reset a reported value.
        fitness = Double.NaN;
    }

    /*
       STATE AND VALUE QUERY METHODS
    */

    @Override
    public boolean isApplyToSuperplan() {
        return applyToSuperplan.get();
    }

    /*
        STATE AND VALUE UPDATE METHODS
     */

    /**
     * Notifies after processing a number of planning units.
     * @param unitCount number of planning units processed.
     */
    public void finishedPlanningUnits(int unitCount) {
        // Adds to the running count and is not bounded by unitCnt. Finishing 3 and then 4 units
        // gives unit 7.
        unitNo.addAndGet(unitCount);
        fireProgressChanged();
    }

    /**
     * Sets the total number of planning units. Causes reset of current planning unit count.
     * @param cnt total number of planning units.
     */
    public void setPlanningUnitCount(int cnt) {
        // The total and the reset are both done before the event is built, so listeners see the
        // new total with unit 0.
        unitCnt = cnt;
        unitNo.set(0);

        fireProgressChanged();
    }

    /**
     * Sets current planning unit.
     * @param unit current planning unit.
     */
    public void setPlanningUnit(PlanningUnit unit) {
        this.unit = unit;
    }

    /**
     * Returns the current planning unit.
     * @return the current planning unit.
     */
    public PlanningUnit getPlanningUnit() {
        return unit;
    }

    /**
     * Notifies after finishing an iteration. Increments the iteration count and triggers
     * listeners events.
     * @see #finishedIteration(double)
     */
    public void finishedIteration() {
        // The event fires before the increment. The first call reports iteration 0 and leaves
        // iterNo at 1.
        fireProgressChanged();

        iterNo.incrementAndGet();
    }

    /**
     * Notifies after finishing an iteration. Increments the iteration count and triggers
     * listeners events passing the fitness value.
     *
     * @param fitness fitness value. To update only certain information, values for other information
     *                can be ignored by passing NaN.
     * @see #finishedIteration()
     */
    public void finishedIteration(double fitness) {
        if (!Double.isNaN(fitness)) {
            this.fitness = fitness;
        }

        fireProgressChanged();

        iterNo.incrementAndGet();
    }

    /**
     * Sets the total number of algorithm iterations. Causes reset of current iteration count.
     * @param cnt total number of iterations to be processed by the algorithm.
     */
    public void setIterationCount(int cnt) {
        iterCnt = cnt;
        iterNo.set(0);

        fireProgressChanged();
    }

    /**
     * Notifies the algorithm run has finished.
     */
    public void finishedPlanning() {
        // Does not set complete; the algorithm calls setComplete separately.
        fireFinished();
    }

    /*
       EVENTS
     */

    /**
     * Fires a planning cancelled event.
     */
    protected void fireCancelled() {
        PlanningCanceledEvent e = new PlanningCanceledEvent(this);

        // Iterates over a copy, so a listener may add or remove listeners during the callback, and
        // callbacks run without holding the list lock.
        for (PlanningListener pl : listenersSnapshot()) {
            pl.onCancel(e);
        }
    }

    /**
     * Fires a planning progress changed event.
     */
    protected void fireProgressChanged() {
        // The event copies the counters when it is built, so every listener receives the same
        // values even if the algorithm moves on.
        PlanningProgressEvent e = new PlanningProgressEvent(this);

        for (PlanningListener pl : listenersSnapshot()) {
            pl.onProgress(e);
        }
    }

    /**
     * Fires a planning finished event.
     */
    protected void fireFinished() {
        PlanningFinishedEvent e = new PlanningFinishedEvent(this);

        for (PlanningListener pl : listenersSnapshot()) {
            pl.onFinish(e);
        }
    }

    /**
     * Returns a copy of the current listeners taken under the list lock.
     * @return a copy of the current listeners.
     */
    private List<PlanningListener> listenersSnapshot() {
        // Iterating a synchronizedList requires holding its lock; the copy iterates it.
        synchronized (listeners) {
            return Lists.newArrayList(listeners);
        }
    }

    @Override
    public void cancel() {
        cancel(false);
    }

    @Override
    public void stop() {
        // Stopping is a cancel that keeps the partial result: isCanceled and isApplyToSuperplan
        // both return true.
        cancel(true);
    }

    @Override
    public void cancel(boolean usePartialResult) {
        // The flags are set before firing, so listeners already see the new state. Each call fires
        // again, even if the run is already cancelled.
        cancelled.set(true);
        applyToSuperplan.set(usePartialResult);

        fireCancelled();
    }

    @Override
    public void addPlanningListener(PlanningListener l) {
        listeners.add(l);
    }

    @Override
    public void removePlanningListener(PlanningListener l) {
        // Removes one equal occurrence. A listener added twice is called twice and must be removed
        // twice.
        listeners.remove(l);
    }

    @Override
    public PlanningAlgorithmInfo getPlanningAlgorithmInfo() {
        // Throws IllegalStateException until the algorithm calls setPlanningAlgorithmInfo.
        Preconditions.checkState(planningAlgorithmInfo != null,
                "Planning algorithm info was not set by the planning algorithm.");
        return planningAlgorithmInfo;
    }

    /**
     * Sets the planning algorithm info.
     * @param planningAlgorithmInfo
     */
    public void setPlanningAlgorithmInfo(PlanningAlgorithmInfo planningAlgorithmInfo) {
        this.planningAlgorithmInfo = planningAlgorithmInfo;
    }

    /**
     * Sets the algorithm as regularly complete.
     * @param complete
     */
    public void setComplete(boolean complete) {
        this.complete.set(complete);
    }

    public boolean isComplete() {
        return complete.get();
    }

    @Override
    public boolean isCanceled() {
        return cancelled.get();
    }

    /**
     * Creates a planning listener that passes on the cancel status to a subalgorithm.
     *
     * @param subSupport the subalgorithm planning algorithm support.
     * @return a planning listener that passes on the cancel status to a subalgorithm.
     */
    public static PlanningListener createCancelListenerForSubalgorithm(final PlanningAlgorithmSupport subSupport) {
        Preconditions.checkNotNull(subSupport);

        return new PlanningAdapter() {
            @Override
            public void onCancel(PlanningCanceledEvent e) {
                // Always cancels the subalgorithm without its partial result, whether the parent
                // was cancelled or stopped.
                subSupport.cancel();
            }
        };
    }
}
