package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Set;

/**
 * Represents a step of operation processing during the scheduling process.
 * Configured to have a fixed list of successors from which one is chosen
 * as a current successor. The choice of successor is done during the call to
 * the {@link #process(java.util.Set) } method.
 */
public abstract class Processor {

    private Scheduler scheduler;
    private List<Processor> successors;

    public void setScheduler(Scheduler scheduler) {
        Preconditions.checkNotNull(scheduler);
        // A second call fails with IllegalStateException, even with the same scheduler.
        Preconditions.checkState(this.scheduler == null, "Scheduler cannot be set more than once.");
        this.scheduler = scheduler;
    }

    public void setSuccessors(List<Processor> successors) {
        Preconditions.checkNotNull(successors);
        Preconditions.checkState(this.successors == null, "Successors cannot be set more than once.");
        // The immutable copy keeps later edits of the caller's list from changing the successors,
        // and rejects null elements.
        this.successors = ImmutableList.copyOf(successors);
    }

    protected Scheduler getScheduler() {
        return scheduler;
    }

    protected List<Processor> getSuccessors() {
        return successors;
    }

    protected Processor getDefaultSuccessor() {
        // Null when successors were never set or the list is empty, so process results may name no
        // successor.
        return successors != null && !successors.isEmpty() ? successors.get(0) : null;
    }

    public abstract Tuple<Processor, Set<Operation>> process(Set<Operation> ops);
    
    /**
     * Notifies this processor that an operation was just planned.
     * @param op Operation that was just planned.
     */
    public void onOperationPlanned(Operation op) {
    }

    protected void checkOneSuccessor() {
        // Throws NullPointerException if successors were never set.
        Preconditions.checkArgument(successors.size() == 1,
                "Processor of type " + getClass() + " must have one and only one successor.");
    }

    public boolean onPlanningStopping() {
        return true;
    }

    public void onPlanningFinished() {
    }
    
    /**
     * Destroys the processor, freeing up any resources acquired during its
     * existence. Processors not using the resources do not need to override
     * this method. No further processing is allowed on the processor after 
     * calling destroy.
     */
    public void destroy() {
    }
}
