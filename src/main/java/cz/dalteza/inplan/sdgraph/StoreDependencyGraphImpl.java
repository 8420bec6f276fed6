/*
 * Holds the store dependency graph: immutable maps from each kind of planning object to its node,
 * plus flat lists of all nodes and edges. These fields are package-visible and are not set by the
 * constructor, so code elsewhere must fill them before any lookup or listing is called.
 * topologicallySortNodes orders any subset of nodes towards finals or sources, assigns each node a
 * level, and breaks ties by time and id. The material transmission table is built lazily by
 * MttComputer on the first query that needs it, and the quantity and relation queries then read
 * it.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class StoreDependencyGraphImpl implements StoreDependencyGraph {
    private final Superplan superplan;
    /**
     * Node lookup maps, one per kind of planning object; they stay null until they are assigned
     * from outside, and getNode relies on them being populated.
     */
    ImmutableMap<SupplyRequest, SdgSrNode> srNodes;
    ImmutableMap<ExternalStoreActivity, SdgEsaNode> esaNodes;
    ImmutableMap<GeneralizedOrderRequest, SdgGorNode> gorNodes;
    ImmutableMap<GeneralizedActionRequest, SdgGarNode> garNodes;
    ImmutableMap<CustomerRequest, SdgCrNode> crNodes;
    ImmutableMap<Material, SdgMatprodNode> materialNodes;
    ImmutableList<SdgNode> allNodes;
    ImmutableList<SdgEdge> allEdges;

    /**
     * Material Transmission Table.
     * Source -> Dest -> Mat[] -> Quantity
     */
    private Table<SdgNode, SdgNode, Map<List<MttEdge>, Double>> mtts;

    /** Special virtual material that do not really exist but is used for edges between GARs */
    static final class InterGarMaterial extends Material {
        /**
         * Single shared instance: the constructor is private, so every edge between GARs refers to
         * this one object.
         */
        static final InterGarMaterial INSTANCE = new InterGarMaterial();
        static final String MAT_NAME = "$$IGM";

        private InterGarMaterial() {
            // Passes a null name to Material; the name and id callers see come only from the
            // overrides below.
            super((String)null);
        }

        @Override
        public String getName() { return MAT_NAME; }

        @Nonnull
        @Override
        public String getId() {
            return MAT_NAME;
        }

        /**
         * Apart from name and id, every Material accessor throws, so this object must never reach
         * code that asks for batching, horizon or property data.
         */
        public String getDescription() { throw new UnsupportedOperationException(); }
        public long getMaterialHorizon() { throw new UnsupportedOperationException(); }
        public boolean isConstant() { throw new UnsupportedOperationException(); }
        public boolean isConsumed() { throw new UnsupportedOperationException(); }
        public double getMinBatch() { throw new UnsupportedOperationException(); }
        public double getMaxBatch() { throw new UnsupportedOperationException(); }
        public double getBatchStep() { throw new UnsupportedOperationException(); }
        public double getSafetyStock() { throw new UnsupportedOperationException(); }
        public long getAggregationHorizon() { throw new UnsupportedOperationException(); }
        protected String formatHorizon() { throw new UnsupportedOperationException(); }
        /**
         * toString throws too, so string concatenation or formatted messages that include this
         * material fail instead of printing.
         */
        public String toString() { throw new UnsupportedOperationException(); }

        @Override
        public void setProperties(Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions definitions) { throw new UnsupportedOperationException(); }
        @Override
        public void resetProperties(@Nonnull Map<PropertyDefinition, Object> properties) { throw new UnsupportedOperationException(); }
        @Override
        public void setProperty(@Nonnull PropertyDefinition pd, Object value) { throw new UnsupportedOperationException(); }
        @Override
        public Object getProperty(@Nonnull String name) { throw new UnsupportedOperationException(); }
        @Override
        public Object getProperty(@Nonnull PropertyDefinition def) { throw new UnsupportedOperationException(); }
        @Nonnull
        @Override
        public Map<PropertyDefinition, Object> getProperties() { throw new UnsupportedOperationException(); }
    }

    /**
     * Extracts topological sort key.
     */
    private static class TopoSortKeyExtractor implements SdgNodeVisitor<Tuple<Long, String>> {
        /**
         * Dispatches through the visitor so each node kind supplies its own (time, id) pair.
         */
        Tuple<Long, String> getSortKey(SdgNode node) {
            return node.accept(this);
        }

        @Override
        public Tuple<Long, String> visit(SdgSrNode node) {
            return Tuple.create(node.getSupplyRequest().getTime(), node.getSupplyRequest().getId());
        }

        @Override
        public Tuple<Long, String> visit(SdgCrNode node) {
            return Tuple.create(node.getCustomerRequest().getTime(), node.getCustomerRequest().getId());
        }

        @Override
        public Tuple<Long, String> visit(SdgGorNode node) {
            return Tuple.create(node.getGor().getEndDate(), node.getGor().getId());
        }

        @Override
        public Tuple<Long, String> visit(SdgGarNode node) {
            // A GAR has no id of its own here, so the id part is the nearest GOR's id with the
            // action name appended.
            return Tuple.create(node.getGar().getEndDate(), ProductionTreeAlgorithms.getNearestGor(node.getGar()).getId() + node.getGar().getAction().getName());
        }

        @Override
        public Tuple<Long, String> visit(SdgEsaNode node) {
            return Tuple.create(node.getEsa().getTime(), node.getEsa().getMaterial().getId());
        }

        @Override
        public Tuple<Long, String> visit(SdgMatprodNode node) {
            // Material nodes have no time, so Long.MAX_VALUE puts them after timed nodes of the
            // same level towards finals and before them towards sources.
            return Tuple.create(Long.MAX_VALUE, node.getMatprod().getId());
        }
    }

    /**
     * Per-sort mutable state around a node; a fresh set is built for each call to
     * topologicallySortNodes, so graph nodes are never changed.
     */
    private static class TopoNodeWrapper {
        final SdgNode node;
        /**
         * Starts at 1 for nodes with no dependencies, and is overwritten each time a predecessor
         * in the sort releases this node.
         */
        int level;
        /** Count of unsorted nodes this node still waits for */
        int depsCnt;
        /**
         * Nodes that wait for this one in the chosen direction, restricted to the nodes being
         * sorted.
         */
        ImmutableList<TopoNodeWrapper> neighbors;
        final long sortTime;
        final String sortId;

        TopoNodeWrapper(SdgNode node, TopoSortKeyExtractor extractor) {
            this.node = node;
            level = 1;
            depsCnt = 0;
            Tuple<Long, String> sortKey = extractor.getSortKey(node);
            sortTime = sortKey.getFirst();
            sortId = sortKey.getSecond();
        }

        /**
         * Counts one dependency on each neighbor, so after all wrappers are linked, depsCnt equals
         * the number of in-set nodes that must be emitted first; the neighbor set carries no
         * duplicates, so nothing is counted twice.
         */
        void setNeighbors(Collection<TopoNodeWrapper> neighbors) {
            this.neighbors = ImmutableList.copyOf(neighbors);
            for (TopoNodeWrapper neighbor : neighbors) {
                neighbor.depsCnt++;
            }
        }

        NodeLevel buildNodeLevel() {
            return new NodeLevel(node, level);
        }
    }

    /** Compares nodes for topological sort */
    private static class TopoNodeWrapperComparator implements Comparator<TopoNodeWrapper> {
        private Direction direction;

        private TopoNodeWrapperComparator(Direction direction) {
            this.direction = direction;
        }

        @Override
        public int compare(TopoNodeWrapper o1, TopoNodeWrapper o2) {
            // Lower level always comes first, in both directions; only within a level does
            // direction flip the order.
            int cmp = Integer.compare(o1.level, o2.level);
            if (cmp != 0)
                return cmp;

            // Towards sources, swap o1 and o2 to sort by time and id descending
            if (direction == Direction.TO_SOURCES) {
                TopoNodeWrapper tmp = o1;
                o1 = o2;
                o2 = tmp;
            }

            // Within a level, earlier time wins, then the lexicographically smaller id; towards
            // sources the swap reverses both.
            cmp = Long.compare(o1.sortTime, o2.sortTime);
            if (cmp != 0)
                return cmp;

            return o1.sortId.compareTo(o2.sortId);
        }
    }

    StoreDependencyGraphImpl(Superplan superplan) {
        this.superplan = superplan;
    }

    @Nonnull
    @Override
    public Superplan getSuperplan() {
        return superplan;
    }

    @Nonnull
    @Override
    public Collection<SdgNode> getAllNodes() {
        return allNodes;
    }

    @Nonnull
    @Override
    public List<SdgEdge> getAllEdges() {
        return allEdges;
    }

    @Nonnull
    @Override
    public SdgSrNode getNode(@Nonnull SupplyRequest sr) {
        // A missing object is reported as IllegalArgumentException rather than returned as null;
        // the other getNode overloads behave the same way.
        SdgSrNode r = srNodes.get(sr);
        Preconditions.checkArgument(r != null, "%s is not in graph", sr);
        return r;
    }

    @Nonnull
    @Override
    public SdgEsaNode getNode(@Nonnull ExternalStoreActivity esa) {
        SdgEsaNode r = esaNodes.get(esa);
        Preconditions.checkArgument(r != null, "%s is not in graph", esa);
        return r;
    }

    @Nonnull
    @Override
    public SdgGorNode getNode(@Nonnull GeneralizedOrderRequest gor) {
        SdgGorNode r = gorNodes.get(gor);
        Preconditions.checkArgument(r != null, "%s is not in graph", gor);
        return r;
    }

    @Nonnull
    @Override
    public SdgGarNode getNode(@Nonnull GeneralizedActionRequest gar) {
        SdgGarNode r = garNodes.get(gar);
        Preconditions.checkArgument(r != null, "%s is not in graph", gar);
        return r;
    }

    @Nonnull
    @Override
    public SdgCrNode getNode(@Nonnull CustomerRequest cr) {
        SdgCrNode r = crNodes.get(cr);
        Preconditions.checkArgument(r != null, "%s is not in graph", cr);
        return r;
    }

    @Nonnull
    @Override
    public SdgMatprodNode getNode(@Nonnull Material mat) {
        SdgMatprodNode r = materialNodes.get(mat);
        Preconditions.checkArgument(r != null, "%s is not in graph", mat);
        return r;
    }

    /**
     * Wraps each given node and links it only to neighbors that are also in the collection, so
     * edges leading outside the subset are ignored and the sort covers just that subgraph.
     */
    private static Set<TopoNodeWrapper> createWrappers(Collection<SdgNode> nodes, Direction direction) {
        TopoSortKeyExtractor extractor = new TopoSortKeyExtractor();
        Map<SdgNode, TopoNodeWrapper> wrappers = Maps.toMap(nodes, n -> new TopoNodeWrapper(n, extractor));
        List<TopoNodeWrapper> tmpNeighbors = Lists.newArrayList();
        for (TopoNodeWrapper nw : wrappers.values()) {
            Set<SdgNode> neighbors;
            if (direction == Direction.TO_FINALS) {
                neighbors = nw.node.getDirectSuccessors();
            } else if (direction == Direction.TO_SOURCES) {
                neighbors = nw.node.getDirectPredecessors();
            } else {
                // Only the two directions are handled; any other value is rejected.
                throw new IllegalStateException();
            }

            // The scratch list is reused across nodes; this works because setNeighbors copies it
            // into an immutable list before the next clear.
            tmpNeighbors.clear();
            for (SdgNode neighbor : neighbors) {
                TopoNodeWrapper neighborWrapper = wrappers.get(neighbor);
                if (neighborWrapper != null) {
                    tmpNeighbors.add(neighborWrapper);
                }
            }
            nw.setNeighbors(tmpNeighbors);
        }
        // Return set to allow removal of elements
        return Sets.newHashSet(wrappers.values());
    }

    /**
     * Kahn's algorithm with a priority queue in place of a plain queue. Polled levels never
     * decrease, so the last predecessor to release a node has the largest level, and each level is
     * one plus the longest in-set chain before it. Example towards finals with A→B, A→C, B→C: A
     * (level 1) gives B level 2 and C level 2 with one dependency left; B then gives C level 3.
     */
    @Override
    public List<NodeLevel> topologicallySortNodes(Collection<SdgNode> nodes, Direction direction) {
        TopoNodeWrapperComparator comparator = new TopoNodeWrapperComparator(direction);
        Queue<TopoNodeWrapper> topQueue = new PriorityQueue<>(comparator);
        Set<TopoNodeWrapper> wrappers = createWrappers(nodes, direction);

        Iterator<TopoNodeWrapper> wrapperIt = wrappers.iterator();
        while (wrapperIt.hasNext()) {
            TopoNodeWrapper nw = wrapperIt.next();
            // Seeds the queue with nodes that wait for nothing; removal goes through the iterator
            // to avoid a ConcurrentModificationException.
            if (nw.depsCnt == 0) {
                topQueue.add(nw);
                wrapperIt.remove();
            }
        }

        List<NodeLevel> ordering = Lists.newArrayListWithCapacity(wrappers.size());
        while (!topQueue.isEmpty()) {
            TopoNodeWrapper nw = topQueue.poll();
            ordering.add(nw.buildNodeLevel());
            for (TopoNodeWrapper nwn : nw.neighbors) {
                nwn.depsCnt--;
                // Overwritten on every release, so the final value comes from the last predecessor
                // polled, which has the highest level.
                nwn.level = nw.level + 1;
                if (nwn.depsCnt == 0) {
                    topQueue.add(nwn);
                    // Dropping released nodes leaves in the set only nodes that never reached zero
                    // dependencies.
                    wrappers.remove(nwn);
                }
            }
        }
        // Leftover nodes sit on, or behind, a cycle within the given nodes, so no complete order
        // exists.
        if (!wrappers.isEmpty()) {
            throw new IllegalStateException("Sorted only " + ordering.size() + " nodes. " + wrappers.size() + " nodes left: " + Collections2.transform(wrappers, input -> input.node));
        }
        return ordering;
    }

    @Nullable
    private Collection<Map<List<MttEdge>, Double>> getMttCells(SdgNode sourceNode, Collection<? extends SdgNode> destinationNodes) {
        ensureMtt();

        Map<SdgNode, Map<List<MttEdge>, Double>> row = mtts.row(sourceNode);
        if (row == null)
            return null;
        // Copies multi-element non-set collections into a HashSet so the membership test used by
        // the filter is constant time.
        if (!(destinationNodes instanceof Set) && destinationNodes.size() > 1) {
            destinationNodes = new HashSet<>(destinationNodes);
        }
        // Returns a live filtered view of the row, one cell per matching destination.
        return Maps.filterKeys(row, Predicates.in(destinationNodes)).values();
    }

    /**
     * Sums only the entries whose key list starts with the given material; empty keys are skipped.
     * Example: a cell {[m1, …]: 5, [m2]: 3} queried for m1 contributes 5.
     */
    double getMttQty(SdgNode sourceNode, Material material, Collection<? extends SdgNode> destinationNodes) {
        Collection<Map<List<MttEdge>, Double>> cells = getMttCells(sourceNode, destinationNodes);
        if (cells == null)
            return 0.0;

        double qty = 0.0;
        for (Map<List<MttEdge>, Double> cell : cells) {
            for (Map.Entry<List<MttEdge>, Double> entry : cell.entrySet()) {
                List<MttEdge> edges = entry.getKey();
                if (!edges.isEmpty() && Objects.equals(material, edges.get(0).getMat())) {
                    qty += entry.getValue();
                }
            }
        }
        return qty;
    }

    /**
     * Same traversal as the material overload, but adds every entry of every matching cell
     * regardless of material.
     */
    double getMttQty(SdgNode sourceNode, Collection<? extends SdgNode> destinationNodes) {
        Collection<Map<List<MttEdge>, Double>> cells = getMttCells(sourceNode, destinationNodes);
        if (cells == null)
            return 0.0;

        double qty = 0.0;
        for (Map<List<MttEdge>, Double> cell : cells) {
            for (Double value : cell.values()) {
                qty += value;
            }
        }

        return qty;
    }

    /**
     * Towards sources, reads the column, which gives the nodes that transmit into this node;
     * towards finals, reads the row, which gives the nodes this node transmits to. The result is a
     * key-set view of the table.
     */
    Set<SdgNode> getMttRelated(SdgNode node, Direction direction) {
        ensureMtt();
        Map<SdgNode, Map<List<MttEdge>, Double>> related;
        switch (direction) {
            case TO_SOURCES:
                related = mtts.column(node);
                break;
            case TO_FINALS:
                related = mtts.row(node);
                break;
            default:
                throw new IllegalStateException();
        }

        return related.keySet();
    }

    /**
     * Synchronized so concurrent first callers build the table only once.
     */
    private synchronized void ensureMtt() {
        if (mtts == null) {
            mtts = computeMtt();
        }
    }

    @VisibleForTesting
    Table<SdgNode, SdgNode, Map<List<MttEdge>, Double>> computeMtt() {
        return new MttComputer(this).computeMtt();
    }

}
