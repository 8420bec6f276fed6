package cz.dalteza.inplan.planning.mokos;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.planning.PlanningAlgorithm;
import cz.dalteza.inplan.planning.PlanningAlgorithmInfo;
import cz.dalteza.inplan.planning.PlanningAlgorithmSupport;
import cz.dalteza.inplan.planning.PlanningUnit;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.StartEndQtyUpdater;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.ChangeTrackingSet;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.UnmodifiableChangeTrackingSet;

import java.io.Writer;
import java.util.Collections;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for actual planning based on the visible operation approach.
 */
public class Scheduler implements PlanningAlgorithm {

	private static final boolean DEBUG = false;

	private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

	// static class to store the time taken by the processor
	private static class ProcessorStats {
		// invocation of process(Set<Operation>)
		long processTime;
		// invocation of onOperationPlanned(Operation)
		long opOpPlannedTime;
		// number of operations passed to process(Set<Operation>)
		long opCount;
		// number of invocations of process(Set<Operation>)
		long invocationCount;
	}

	/**
	 * The planning algorithm support, encapsulator for planning support.
	 */
	private PlanningAlgorithmSupport pas;

	/**
	 * The superplan to be planned.
	 */
	private Superplan superplan;

	/**
	 * Unmodifiable ChangeTracingSet view of {@link #ops}.
	 */
	private Set<Operation> opsView;

	/**
	 * The set of operations holding remaining unplanned operations.
	 */
	private Set<Operation> ops;

	/**
	 * List of planned operations in the order they were planned.
	 * We need this list to trace back the planning operations
	 * when removing from superplan, if it is required.
	 */
	private List<Operation> plannedOps;

	/**
	 * The first processing pipeline.
	 */
	private List<Processor> processors;

	/**
	 * Map holding processing statistics for each processor.
	 */
	private final Map<Processor, ProcessorStats> processorStats;

	/**
	 * True if explicit chaining of GARs should be used.
	 *
	 * @see #setUseExplicitChaining(boolean)
	 */
	private boolean useExplicitChaining = true;

	/**
	 * True if chaining of GARs using Feeds relations should be used.
	 *
	 * @see #setUseFeedsChaining(boolean)
	 */
	private boolean useFeedsChaining = false;

	/**
	 * True if planning should stop.
	 */
	private boolean stopped;

	/**
	 * True if planning stop was requested (it may have been vetoed by some processor).
	 */
	private boolean stopRequested;

	/**
	 * Writer for debugging output.
	 */
	private Writer debugWriter = null;

	/**
	 * Number of GARs in planned superplan.
	 */
	private int garCount = 0;

	/**
	 * Default constructor.
	 */
	public Scheduler() {
		// Keyed by identity, so processors that override equals or hashCode still get separate
		// stats entries.
		this.processorStats = Maps.newIdentityHashMap();
		// schedule() reads processors.get(0), so at least one processor must be set whenever
		// operations remain to be planned.
		this.processors = Collections.emptyList();
	}

	/**
	 * Constructor with superplan to be planned.
	 * Calls {@link #afterPropertiesSet()} right away. This constructor is intended for testing purposes.
	 *
	 * @param superplan superplan to be planned by this scheduler
	 */
	@VisibleForTesting
	protected Scheduler(Superplan superplan) {
		this();
		setSuperplan(superplan);
		// Runs right away, so this scheduler plans with the default chaining flags and no
		// processors unless they are changed and this is called again.
		afterPropertiesSet();
	}

	/**
	 * Sets superplan to be planned.
	 *
	 * @param superplan superplan to be planned by this scheduler
	 */
	public void setSuperplan(Superplan superplan) {
		Preconditions.checkNotNull(superplan);
		this.superplan = superplan;
	}

	/**
	 * Must be called when all properties are set. Initializes operations representation needed for further planning.
	 */
	public void afterPropertiesSet() {
		// initOps must run first, because it sets garCount, which initPlanningAlgorithmSupport
		// then uses as the unit count.
		initOps();
		this.pas = new PlanningAlgorithmSupport();
		initPlanningAlgorithmSupport();

		// Processors must be set before this call. schedule() looks up processorStats for every
		// processor it runs, and a processor added later has no entry.
		for (Processor p : processors) {
			p.setScheduler(this);
			processorStats.put(p, new ProcessorStats());
		}
	}

	/**
	 * Initializes {@link #ops} by converting all remaining actions to operations.
	 */
	private void initOps() {
		final OperationBuilder ob = new OperationBuilder(superplan);
		ob.setUseExplicitChaining(useExplicitChaining);
		ob.setUseFeedsChaining(useFeedsChaining);
		ops = ob.build();
		// The cast requires the builder to return a ChangeTrackingSet. opsView is a live view, so
		// removals from ops show up in what the first processor receives on the next pass.
		opsView = UnmodifiableChangeTrackingSet.create((ChangeTrackingSet) ops);
		// Sized to ops because each operation is added at most once, when it is planned.
		plannedOps = Lists.newArrayListWithCapacity(ops.size());
		garCount = ob.getGarCount();
	}

	/**
	 * Gets the superplan planned by this scheduler.
	 * <p/>
	 * Note that the superplan may be in inconsistent state during planning.
	 *
	 * @return the superplan being planned.
	 */
	public Superplan getSuperplan() {
		return superplan;
	}

	/**
	 * Returns the set of remaining unplanned operations.
	 *
	 * @return the set of remaining unplanned operations.
	 */
	public Set<Operation> getOperations() {
		return Collections.unmodifiableSet(ops);
	}

	/**
	 * @param processors the processors
	 */
	public void setProcessors(List<Processor> processors) {
		this.processors = processors;
	}

	/**
	 * @return the processors
	 */
	public List<Processor> getProcessors() {
		return Collections.unmodifiableList(processors);
	}

	/**
	 * Returns all processors implementing given class in the order they occur in pipeline in first transition.
	 *
	 * @param cls class all the processors must implement
	 * @param <T> real implementation of filter processor
	 * @return all processors implementing given class in the order they occur in pipeline in first transition.
	 */
	public <T extends Processor> Iterable<T> getProcessors(final Class<T> cls) {
		// The list is built anew on each call and cannot be modified.
		return processors.stream()
			.filter(cls::isInstance)
			.map(cls::cast)
			.toList();
	}

	/**
	 * If set to {@code true} the explicit GAR chaining will be used for operation creation.
	 * If set to {@code false} the GAR chaining will be ignored while building operations.
	 * The first setting makes the operations stricter, the second loosens them up by allowing more operations into the pool.
	 *
	 * @param useExplicitChaining {@code true} if explicit chaining should be used, {@code false} otherwise.
	 */
	public void setUseExplicitChaining(boolean useExplicitChaining) {
		this.useExplicitChaining = useExplicitChaining;
	}

	/**
	 * If set to {@code true} the GAR chaining will be used for operation creation based on GAR inputs/outputs.
	 * If set to {@code false} the GAR feeds chaining will not be used.
	 * As is said in {@link #setUseExplicitChaining(boolean)} the first setting makes the operations stricter, the second loosens them up by allowing more operations into the pool.
	 *
	 * @param useFeedsChaining {@code true} if feeds chaining should be used, {@code false} otherwise.
	 * @see #setUseExplicitChaining(boolean)
	 */
	public void setUseFeedsChaining(boolean useFeedsChaining) {
		this.useFeedsChaining = useFeedsChaining;
	}

	/**
	 * This is the main method performing the planning.
	 */
	public void schedule() {

		// Cleared so a stop from an earlier run does not end this one.
		stopped = false;
		RuntimeException schedulingException = null;

		// Everything after the loop (completion flag, apply or roll back, destroy) runs even when
		// planning throws. The exception is rethrown at the end.
		try {
			// main loop
			mainLoop:
			while (!ops.isEmpty() && !pas.isCanceled()) {

				// starting with the first processor
				Processor p = processors.get(0);
				// pass visible operations to the processor
				Set<Operation> workOps = opsView;

				// the processing loop of the pipeline
				stopRequested = false;
				// One pass of the pipeline. Each processor returns its successor and the
				// operations it passes on. The pass ends at a null successor or an empty set.
				do {
					final ProcessorStats stats = processorStats.get(p);
					final long t2 = System.nanoTime();
					Tuple<Processor, Set<Operation>> pRes = p.process(workOps);
					stats.processTime += (System.nanoTime() - t2);
					stats.invocationCount++;
					stats.opCount += workOps.size();
					p = pRes.getFirst();
					workOps = pRes.getSecond();

					// stopPlanning may be called from inside process(). An accepted stop leaves
					// without applying the current workOps. A vetoed stop drops this pass, so
					// nothing is planned, and the main loop starts again from the first processor.
					if (stopRequested) {
						if (stopped) {
							break mainLoop;
						} else {
							p = null;
							workOps = Collections.emptySet();
						}
					}
				} while (p != null && !workOps.isEmpty());

				// when we are final (processor with null successor) each operation should have exactly one planning
				for (Operation plannedOp : workOps) {
					// Only the first planning is applied and later rolled back, so any other
					// planning would be silently ignored.
					Preconditions.checkState(plannedOp.getPlannings().size() == 1,
						"Processors must return operations with exactly one planning.");

					// apply the planning to the superplan
					applyToPlan(plannedOp);
					// mark operation as planned
					plannedOp.setPlanned(true);

					// Additional operations cleanup.
					// Handles operations created due to different laOps which left in opsView
					for (Operation altOp : plannedOp.getOtherLaOps()) {
						ops.remove(altOp);
						// some additional updates in case edges are left in graph
						// TODO need optimization, ideally, we should remove the successors
						// TODO think of not creating edges in the operation graph
						// TODO if we already know that some predecessors are planned
						Iterator<Operation> succIterator = ImmutableList.copyOf(altOp.getSuccessors()).iterator();
						while (succIterator.hasNext()) {
							Operation succ = succIterator.next();
							succ.removePredecessor(altOp);
							altOp.removeSuccessor(succ);
						}
						Iterator<Operation> predIterator = ImmutableList.copyOf(altOp.getPredecessors()).iterator();
						while (predIterator.hasNext()) {
							Operation pred = predIterator.next();
							pred.removeSuccessor(altOp);
							altOp.removePredecessor(pred);
						}
						// Alternatives are marked planned but never added to plannedOps, so the
						// rollback below does not touch them.
						altOp.clearPlannings();
						altOp.setPlanned(true);
					}

					// notify processors of the new change
					for (Processor proc : processors) {
						final long oopStart = System.nanoTime();
						proc.onOperationPlanned(plannedOp);
						processorStats.get(proc).opOpPlannedTime += (System.nanoTime() - oopStart);
					}

					// remove operation from the set
					ops.remove(plannedOp);
					// Records the order of application so the rollback can undo operations newest
					// first.
					plannedOps.add(plannedOp);
					// TODO add scoring info
					pas.finishedPlanningUnits(1);
				}
			}
		} catch (RuntimeException e) {
			log.error("An exception occurred during planning.", e);
			schedulingException = e;
		}

		// False after a cancel, an accepted stop or an exception, whenever operations remain.
		pas.setComplete(ops.isEmpty());
		pas.finishedPlanning();

		if (pas.isApplyToSuperplan()) {
			for (Processor p : processors) {
				p.onPlanningFinished();
			}
			StartEndQtyUpdater.updateFrom(superplan);
		} else {
			// remove operations backwards
			for (Operation appliedOp : Lists.reverse(plannedOps)) {
				removeFromPlan(appliedOp);
			}
		}

		// TODO just for performance monitoring of optimization
		if (log.isDebugEnabled()) {
			StringBuilder s = new StringBuilder();
			Formatter f = new Formatter(s);
			s.append("Times taken in: process [s], onOperationPlanned [s], total [s], call count, avg ops\n");
			// dump processors stats
			for (Processor p : processors) {
				ProcessorStats stats = processorStats.get(p);
				double pTime = stats.processTime / 1e9;
				double oopTime = stats.opOpPlannedTime / 1e9;
				// Gives NaN for a processor that was never invoked (0.0 / 0).
				double avgOps = (double) stats.opCount / stats.invocationCount;
				f.format("%28s %8.3f %8.3f %8.3f %9d %11.2f\n", p.getClass().getSimpleName(),
					pTime, oopTime, pTime + oopTime, stats.invocationCount, avgOps);
			}

			log.debug(s.toString());
		}

		for (Processor p : processors) {
			// Runs on every path, including after an exception.
			p.destroy();
		}

		if (schedulingException != null)
			throw schedulingException;
	}

	/**
	 * Attempts to stop planning. Any processor may veto the request.
	 */
	public void stopPlanning() {
		if (!stopped) {
			// Index 0 is getStackTrace, index 1 is this method and index 2 is its caller.
			final String stopperClass = Thread.currentThread().getStackTrace()[2].getClassName();
			stopped = true;
			stopRequested = true;
			for (Processor processor : processors) {
				// The first processor that returns false vetoes the stop, and later processors are
				// not asked. stopRequested stays true, so the current pass is still dropped.
				if (!processor.onPlanningStopping()) {
					stopped = false;
					log.debug("{} requested to stop planning but it was vetoed by {}",
						stopperClass, processor.getClass().getName());
					break;
				}
			}
			if (stopped) {
				log.info("{} successfully requested to stop planning.", stopperClass);
			}
		}
	}

	/*
     * Initialize PlanningAlgorithmSupport.
     */
	private void initPlanningAlgorithmSupport() {
		pas.setPlanningUnit(PlanningUnit.GAR);
		pas.setPlanningUnitCount(garCount);

		PlanningAlgorithmInfo pai = new PlanningAlgorithmInfo();
		pai.setCancelable(true);
		pai.setStoppable(true);
		pai.setFitness(false);
		pai.setIterations(false);
		pai.setUnits(true);

		pas.setPlanningAlgorithmInfo(pai);
	}

	@Override
	public PlanningAlgorithmSupport getPlanningAlgorithmSupport() {
		return pas;
	}

	/**
	 * Applies planning {@code plannedOp} to superplan.
	 */
	private void applyToPlan(Operation plannedOp) {
		final GeneralizedActionRequest gar = plannedOp.getGar();
		// Exactly one planning exists here, as checked in schedule().
		final List<ActivityChange> changes = plannedOp.getPlannings().iterator().next().getActivityChanges();
		// first register the changes
		superplan.getPlan().registerChanges(changes);

		// Now GAR.
		if (plannedOp.getAction() != gar.getAction()) {
			gar.setAction(plannedOp.getAction());
		}

		for (ActivityChange change : changes) {
			if (change.getActivity() instanceof ActionActivity && change.getChangeType() == ActivityChange.ChangeType.ADDED) {
				// Only ADDED ActionActivity changes are attached to the GAR. The same filter is
				// used in removeFromPlan.
				gar.unsafeAddActivity((ActionActivity) change.getActivity());
			}
		}
	}

	/**
	 * Removes planning of {@code appliedOp} from superplan.
	 */
	private void removeFromPlan(Operation appliedOp) {
		final GeneralizedActionRequest gar = appliedOp.getGar();
		final List<ActivityChange> changes = appliedOp.getPlannings().iterator().next().getActivityChanges();

		/// first remove activities from gar, then unplan
		for (ActivityChange change : changes) {
			if (change.getActivity() instanceof ActionActivity && change.getChangeType() == ActivityChange.ChangeType.ADDED) {
				gar.unsafeRemoveActivity((ActionActivity) change.getActivity());
			}
		}

		superplan.getPlan().unregisterChanges(changes);
	}
}
