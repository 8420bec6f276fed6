/*
 * Places operations into the plan workplace by workplace and forwards those that got a planning to
 * the first successor. For each operation, positionOps asks the Positioner to fit it into the
 * superplan's plan on every Workplace named in its bound. A success adds a planning to the
 * operation. A failure moves the operation's composite bound for that workplace to the reported
 * next possible time. Input sets of 10 or more, when parallel is on, are split into chunks that
 * run on a fixed thread pool, which is created in the constructor and shut down by destroy.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PositioningProcessor extends Processor {

    private Positioner positioner;
    private boolean planWithTools;
    private boolean parallel;
    private final int availableProcessors;
    private final ExecutorService service;

    public PositioningProcessor() {
        this(new DefaultPositioner());
    }

    public PositioningProcessor(Positioner positioner) {
        setPositioner(positioner);
        planWithTools = true;
        parallel = true;
        availableProcessors = Runtime.getRuntime().availableProcessors();
        // One thread per available processor; the pool lives until destroy is called.
        service = Executors.newFixedThreadPool(availableProcessors);
    }

    public void setPositioner(Positioner positioner) {
        Preconditions.checkNotNull(positioner, "Positioner cannot be null in PositioningProcessor.");
        this.positioner = positioner;
    }

    public void setPlanWithTools(boolean planWithTools) {
        this.planWithTools = planWithTools;
    }

    public Positioner getPositioner() {
        return positioner;
    }

    public boolean isPlanWithTools() {
        return planWithTools;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    private Set<Operation> positionOps(Collection<Operation> ops) {
        Superplan superplan = getScheduler().getSuperplan();
        Plan plan = superplan.getPlan();
        Set<Operation> resOps = Sets.newIdentityHashSet();
        for (Operation op : ops) {
            // Earlier plannings are dropped, so an operation that fails on every workplace leaves
            // this pass with none and is not returned.
            op.clearPlannings();
            MinimalTimeBound.BoundDefinition boundDef = op.getBound();
            long time = boundDef.getTime();

            // Only the Workplace specifiers of the bound are tried, with one positioning attempt
            // each; an operation whose bound names no workplace is never returned.
            for (Workplace wp : ImmutableList.copyOf(Iterables.filter(boundDef.getSpecifiers(), Workplace.class))) {
                // When the superplan has no fixation date, Long.MIN_VALUE is passed as the time
                // bound instead of the unset marker.
                long timeBound = superplan.getFixationDate() != GeneralizedRequest.UNSET_DATE
                        ? superplan.getFixationDate() : Long.MIN_VALUE;
                PositioningResult res = getPositioner().position(op.getGar(), op.getAction(), plan, wp, time,
                        timeBound, isPlanWithTools());
                if (res.isOk()) {
                    op.addPlanning(res.getActivityChanges());
                    // The identity set holds the operation once even when it succeeds on several
                    // workplaces, while each success adds its own planning.
                    resOps.add(op);
                } else {
                    op.updateCompositeBound(this, wp, res.getNextPossibleTime());
                }
            }
        }
        return resOps;
    }

    @Override
    public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {

        Set<Operation> resOps;
        // For example, 9 operations are always positioned on the calling thread, while 10 go to
        // the pool when parallel is on.
        if (parallel && ops.size() >= 10) {
            resOps = processParallel(ops);
        } else {
            resOps = positionOps(ops);
        }
        return Tuple.create(getDefaultSuccessor(), resOps);
    }

    private Set<Operation> processParallel(Set<Operation> ops) {
        // Chunks hold at least 10 operations: with 8 processors, 100 operations give a part size
        // of 12 and 9 chunks, while 40 operations give a part size of 10 and 4 chunks.
        final int partSize = Math.max(ops.size() / availableProcessors, 10);
        // Lists.partition needs a List, so the set is copied once to fix an order for slicing.
        final ImmutableList<Operation> opList = ImmutableList.copyOf(ops);
        List<Future<Set<Operation>>> futures = Lists.newArrayListWithCapacity(availableProcessors);
        Set<Operation> result = Sets.newIdentityHashSet();
        for (final List<Operation> part : Lists.partition(opList, partSize)) {
            Callable<Set<Operation>> callable = new Callable<Set<Operation>>() {

                @Override
                public Set<Operation> call() throws Exception {
                    return positionOps(part);
                }
            };

            futures.add(service.submit(callable));
        }

        // Waits on the futures in submit order and merges every chunk's result into one identity
        // set.
        for (Future<Set<Operation>> future : futures) {
            try {
                result.addAll(future.get());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                // An unchecked exception thrown inside a chunk is rethrown as is, and any other
                // cause is wrapped in IllegalStateException.
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    @Override
    public void destroy() {
        // Tasks already submitted still finish, but later submits are rejected, so the parallel
        // path cannot run after this.
        service.shutdown();
    }
}
