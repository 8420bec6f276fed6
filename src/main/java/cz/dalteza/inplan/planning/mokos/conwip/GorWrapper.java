/*
 * Groups scheduling operations into one wrapper per nearest generalized order request and, inside
 * it, one GarWrapper per generalized action request, shared by all operations of that request.
 * GorWrappers are created only by buildWrappers. It sums requested normtime per capability island
 * for each order, links each GarWrapper to its parent, and then sorts all wrappers with the
 * caller's Ordering to give each a dense order index. That index alone drives compareTo, equals
 * and hashCode, so wrappers should be compared only after buildWrappers has returned. The running
 * flag, last blocking island, authorization time and per-action finished flags are mutable state
 * that callers set as planning proceeds.
 */
package cz.dalteza.inplan.planning.mokos.conwip;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import cz.dalteza.inplan.planning.mokos.Operation;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Wrapper for {@link GeneralizedActionRequest} and {@link GeneralizedOrderRequest}.
 */
class GorWrapper implements Comparable<GorWrapper> {

    /**
     * Position assigned by setWrappersOrder, 0 for the first wrapper in the caller's ordering;
     * until it is set every wrapper holds 0, so all of them compare and test equal.
     */
    private int order;

    private final GeneralizedOrderRequest gor;

    /**
     * Sum of requested normtime per capability island over the distinct action requests of this
     * order; for example, actions of 30 and 20 on one island and 10 on another give 50 and 10.
     */
    private final ImmutableMap<CapabilityIsland, Long> requestedNormtime;

    /**
     * Maps each operation to the wrapper of its action request; operations sharing a request map
     * to the same GarWrapper instance.
     */
    private final ImmutableMap<Operation, GarWrapper> operations;

    private boolean running;

    /**
     * Computed gor island for the just running operation
     */
    private CapabilityIsland lastBlockingIsland;

    /**
     * Last authorization time for the gor wrapper.
     */
    private long authorizationTime;

    private GorWrapper(GeneralizedOrderRequest gor,
                      ImmutableMap<CapabilityIsland, Long> requestedNormtime,
                      ImmutableMap<Operation, GarWrapper> operations) {
        this.gor = gor;
        this.requestedNormtime = requestedNormtime;
        this.operations = operations;
    }

    public Set<CapabilityIsland> getCapabilityIslands() {

        return requestedNormtime.keySet();
    }

    /**
     * The operation must be a key of this wrapper, otherwise get returns null and setFinished
     * throws NullPointerException. Because GarWrappers are shared, finishing one operation marks
     * its action request finished for every operation that uses it.
     */
    public GarWrapper markGarAsFinished(Operation op) {

        GarWrapper gw = operations.get(op);
        gw.setFinished(true);
        return gw;
    }

    public boolean isFinished() {
        // Starts true and ANDs in each flag, so the result is true only when every action request
        // is finished.
        boolean finished = true;
        for (GarWrapper gaw : operations.values()) {
            finished &= gaw.isFinished();
        }

        return finished;
    }

    CapabilityIsland getLastBlockingIsland() {
        return lastBlockingIsland;
    }

    void setLastBlockingIsland(CapabilityIsland lastBlockingIsland) {
        this.lastBlockingIsland = lastBlockingIsland;
    }

    public Iterable<? extends Map.Entry<CapabilityIsland, Long>> getRequestedNormtimes() {
        return requestedNormtime.entrySet();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Set<Operation> getOperations() {
        return operations.keySet();
    }

    public GeneralizedOrderRequest getGor() {
        return gor;
    }

    public void setAuthorizationTime(long authorizationTime) {
        this.authorizationTime = authorizationTime;
    }

    public long getAuthorizationTime() {
        return authorizationTime;
    }

    void setOrder(int order) {
        this.order = order;
    }

    @Nonnull
    public ImmutableCollection<GarWrapper> getGarWrappers() {
        return operations.values();
    }

    @Override
    public int compareTo(@Nonnull GorWrapper o) {
        return Integer.compare(order, o.order);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GorWrapper)) {
            return false;
        }

        GorWrapper that = (GorWrapper) o;

        // Equality rests on the order index only, so two wrappers with the same index are equal
        // whatever order request they hold.
        return order == that.order;
    }

    @Override
    public int hashCode() {
        return order;
    }

    public int getOrder() {
        return order;
    }

    static class GarWrapper {

        private final GeneralizedActionRequest gar;

        private final CapabilityIsland island;

        /**
         * Normtime of the action for the request's amount, computed once in the constructor.
         */
        private final long requestedNormtime;

        /**
         * Set by buildWrappers after the parent GorWrapper exists, because the parent needs the
         * finished map of GarWrappers when it is constructed.
         */
        private GorWrapper parent;

        private boolean finished;

        public GarWrapper(GeneralizedActionRequest gar) {
            Action action = gar.getAction();
            this.requestedNormtime = action.normtime(gar.getAmount());

            // The island is resolved through the shop configuration of the request's superplan,
            // using the action's capability requirement.
            this.island = gar.getSuperplan().getShopConf().getIsland(action.getCapabilityReq());
            this.gar = gar;
        }

        public GorWrapper getParent() {
            return parent;
        }

        private void setParent(GorWrapper parent) {
            this.parent = parent;
        }

        public CapabilityIsland getIsland() {
            return island;
        }

        public long getRequestedNormtime() {
            return requestedNormtime;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public boolean isFinished() {
            return finished;
        }

        public GeneralizedActionRequest getGar() {
            return gar;
        }
    }

    /**
     * Sorts the list in place and numbers the wrappers 0, 1, 2 and so on in sorted order, so the
     * order index follows gorOrdering.
     */
    private static void setWrappersOrder(List<GorWrapper> gws, Ordering<GorWrapper> gorOrdering) {
        Collections.sort(gws, gorOrdering);

        int i = 0;
        for(GorWrapper gw: gws) {
            gw.setOrder(i++);
        }
    }

    /**
     * Returns an identity map from each given operation to its wrapper; operations with the same
     * nearest order request share one wrapper.
     */
    static Map<Operation, GorWrapper> buildWrappers(Set<Operation> ops, Ordering<GorWrapper> gorOrdering) {

        Map<Operation, GorWrapper> opGors = Maps.newIdentityHashMap();
        Multimap<GeneralizedOrderRequest, Operation> gorOps = ArrayListMultimap.create();
        List<GorWrapper> gws = Lists.newArrayList();

        // First pass buckets operations by the nearest order request found in the production tree
        // from their action request.
        for(Operation op: ops) {
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(op.getGar());
            gorOps.put(gor, op);
        }

        for(Map.Entry<GeneralizedOrderRequest, Collection<Operation>> entry: gorOps.asMap().entrySet()) {
            // Second level buckets this order's operations by action request, so each request gets
            // exactly one GarWrapper.
            Multimap<GeneralizedActionRequest, Operation> garOps = ArrayListMultimap.create();

            for(Operation op: entry.getValue()) {
                garOps.put(op.getGar(), op);
            }

            ImmutableMap.Builder<Operation, GarWrapper> gaws = ImmutableMap.builder();
            // Keyed by island identity: the first request on an island stores its normtime and
            // later ones add to it, which gives the per-island sum.
            Map<CapabilityIsland, Long> islandReqTimes = Maps.newIdentityHashMap();
            for(Map.Entry<GeneralizedActionRequest, Collection<Operation>> ent: garOps.asMap().entrySet()) {
                GarWrapper gaw = new GarWrapper(ent.getKey());
                Long reqNt = islandReqTimes.get(gaw.getIsland());
                if (reqNt == null) {
                    reqNt = gaw.getRequestedNormtime();
                } else {
                    reqNt += gaw.getRequestedNormtime();
                }
                islandReqTimes.put(gaw.getIsland(), reqNt);


                for (Operation op : ent.getValue()) {
                    // Each operation appears under exactly one action request, so no key repeats
                    // and build does not fail on duplicates.
                    gaws.put(op, gaw);
                }
            }
            ImmutableMap<Operation, GarWrapper> gawsz = gaws.build();
            GorWrapper gw = new GorWrapper(entry.getKey(), ImmutableMap.copyOf(islandReqTimes), gawsz);

            for(Operation op: entry.getValue()) {
                opGors.put(op, gw);
            }

            // Parent links are set only now, once the wrapper that owns the map exists.
            for(GarWrapper gaw: gawsz.values()) {
                gaw.setParent(gw);
            }

            gws.add(gw);
        }

        // Order indices are assigned after all wrappers exist, so the numbering covers the whole
        // set at once.
        setWrappersOrder(gws, gorOrdering);
        return opGors;

    }
}
