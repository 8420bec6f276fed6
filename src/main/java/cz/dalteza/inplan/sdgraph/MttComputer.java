/*
 * Splits the graph's flows into quantities per exact path. computeMtt first divides every incoming
 * edge into one budget per outgoing material of its destination node (prepareWrappers). It then
 * calls traceEdge for each edge entering a leaf node, in order-key order. traceEdge walks
 * upstream, scaling the amount by each source node's input-to-output ratio, and putQties records
 * each step in mtts. edgeTotalFilling is kept across all leaf edges, so budget claimed while
 * tracing one leaf edge is no longer available to a later one.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the quantities sent between pairs of nodes along each chain of edges,
 * tracing them back from the edges entering leaf nodes.
 */
class MttComputer {
    private static final Logger LOG = LoggerFactory.getLogger(MttComputer.class);
    /**
     * Puts the inter-GAR material group before every other material and orders the rest by
     * material id, so traceEdge visits a node's incoming groups in a fixed order; keys are
     * compared by reference before ids.
     */
    private static final Comparator<Map.Entry<Material, Collection<EdgeWrapper>>> MATERIAL_ID_COMPARATOR =
        new Comparator<>() {
            @Override
            public int compare(Map.Entry<Material, Collection<EdgeWrapper>> o1, Map.Entry<Material, Collection<EdgeWrapper>> o2) {
                Material m1 = o1.getKey();
                Material m2 = o2.getKey();
                if (m1 == StoreDependencyGraph.INTER_GAR_MATERIAL && m2 != StoreDependencyGraph.INTER_GAR_MATERIAL)
                    return -1;
                else if (m1 != StoreDependencyGraph.INTER_GAR_MATERIAL && m2 == StoreDependencyGraph.INTER_GAR_MATERIAL)
                    return 1;
                else if (m1 == m2)
                    return 0;
                else
                    return m1.getId().compareTo(m2.getId());
            }
        };

    private StoreDependencyGraphImpl sdg;
    /**
     * Only indents debug output; reset to zero before each leaf edge.
     */
    private int tracingDepth;

    /**
     * src -> dst -> group -> qty
     */
    private final Table<SdgNode, SdgNode, Map<List<MttEdge>, Double>> mtts;
    /**
     * How much of each wrapper's budget has already been traced, keyed by wrapper identity because
     * EdgeWrapper keeps Object equality, so two wrappers of the same edge fill separately.
     */
    private final Map<EdgeWrapper, Double> edgeTotalFilling;
    /**
     * For each incoming edge and each outgoing material of that edge's destination node, the share
     * of the incoming edge that can feed that material.
     */
    private final Table<SdgEdge, Material, EdgeWrapper> outgoingMaterialsIncomingEdgeWrappers;

    /**
     * A traceable budget on an edge; qty can be smaller than the edge's own quantity when the edge
     * is shared among several outgoing materials.
     */
    private static class EdgeWrapper {
        private AbstractSdgEdge edge;
        private double qty;

        private EdgeWrapper(AbstractSdgEdge edge, double qty) {
            this.edge = edge;
            this.qty = qty;
        }
    }

    MttComputer(StoreDependencyGraphImpl sdg) {
        this.mtts = HashBasedTable.create(sdg.getAllNodes().size(), 1);
        edgeTotalFilling = Maps.newHashMap();
        outgoingMaterialsIncomingEdgeWrappers = HashBasedTable.create(sdg.getAllEdges().size(), 2);
        this.sdg = sdg;
    }

    Table<SdgNode, SdgNode, Map<List<MttEdge>, Double>> computeMtt() {
        LOG.info("Computing MTT...");

        // Must run before tracing, because getIncomingEdges reads the shares it stores.
        prepareWrappers();

        List<AbstractSdgEdge> leafEdges = Lists.newArrayList();
        Collection<SdgNode> leafNodes = Collections2.filter(sdg.getAllNodes(), SdgNode::isLeaf);
        for (SdgNode node : leafNodes) for (SdgEdge edge : node.getIncomingEdges())
            leafEdges.add((AbstractSdgEdge) edge);
        // The order decides which leaf edge claims shared upstream budgets first.
        leafEdges.sort(Comparator.comparingInt(AbstractSdgEdge::getOrderKey));

        for (AbstractSdgEdge edge : leafEdges) {
            tracingDepth = 0;
            // The full edge quantity is both the budget and the amount to trace, and the chain
            // starts empty.
            traceEdge(new EdgeWrapper(edge, edge.getQty()), edge.getQty(), Lists.newArrayList());
        }

        LOG.info("Computing MTT done.");
        return mtts;
    }

    private void prepareWrappers() {
        for (SdgNode node : sdg.getAllNodes()) {
            Set<Material> materials = node.getOutgoingEdges().stream()
                .map(SdgEdge::getMaterial)
                .collect(Collectors.toSet());
            for (Material material : materials)
                for (SdgEdge incomingEdge : node.getIncomingEdges()) {
                    // Splits the incoming quantity evenly over the distinct outgoing materials,
                    // e.g. 12 incoming with outgoing materials A and B gives two wrappers of 6; a
                    // node without outgoing edges gets no wrappers.
                    EdgeWrapper ew = new EdgeWrapper((AbstractSdgEdge) incomingEdge, incomingEdge.getQty() / materials.size());
                    outgoingMaterialsIncomingEdgeWrappers.put(incomingEdge, material, ew);
                }
        }
    }

    /**
     * Traces tracedQty back through this edge, records it with putQties, then recurses into the
     * source node's incoming budgets; returns the part this edge could not take, or tracedQty
     * unchanged when the budget is already used up.
     */
    private double traceEdge(EdgeWrapper edgeWrapper,
                             double tracedQty,
                             List<Tuple<Material, SdgNode>> materialNodeChain) {
        if (LOG.isDebugEnabled())
            LOG.debug("{}Tracing edge {}...", "  ".repeat(tracingDepth), edgeWrapper);
        tracingDepth++;

        SdgNode srcNode = edgeWrapper.edge.getSourceNode();
        SdgNode dstNode = edgeWrapper.edge.getDestinationNode();
        Material edgeMaterial = edgeWrapper.edge.getMaterial();
        double qty = edgeWrapper.qty;
        Double sentQtyTotal = edgeTotalFilling.computeIfAbsent(edgeWrapper, k -> 0d);

        // Remaining budget, e.g. a wrapper of 10 already filled with 7 leaves 3.
        qty -= sentQtyTotal;
        if (qty < 1.0E-7)
            return tracedQty;

        // Adds this hop so putQties and deeper calls see the path from here down to the leaf.
        materialNodeChain.add(Tuple.create(edgeMaterial, dstNode));

        double remainingTracedQty;
        // Budget too small: with 3 left and 5 to trace, only 3 is traced here, the wrapper is
        // marked full and 2 is returned so the caller tries the next edge.
        if (tracedQty - qty > 1.0E-7) {
            remainingTracedQty = tracedQty - qty;
            tracedQty = qty;
            putQties(srcNode, qty, materialNodeChain);
            edgeTotalFilling.put(edgeWrapper, edgeWrapper.qty);
        } else {
            remainingTracedQty = 0d;
            putQties(srcNode, tracedQty, materialNodeChain);
            edgeTotalFilling.put(edgeWrapper, sentQtyTotal + tracedQty);
        }

        Map<Material, Collection<EdgeWrapper>> edgesByMat = this.getIncomingEdges(srcNode, edgeMaterial);
        for (Map.Entry<Material, Collection<EdgeWrapper>> entry : Collections3.sorted(edgesByMat.entrySet(), MATERIAL_ID_COMPARATOR)) {
            Collection<EdgeWrapper> edgeWrappers = entry.getValue();
            double srcOutputQty = srcNode.getTotalOutgoingQty(edgeMaterial);
            double srcInputQty = 0d;

            for (EdgeWrapper incomingEdgeWrapper : edgeWrappers)
                srcInputQty += incomingEdgeWrapper.qty;

            // Amount of input needed per unit of the traced output, e.g. budgets of 20 of X
            // against 10 of total output means tracing 4 needs 8 of X.
            double reverseTfRatio = getReverseTfRatio(srcInputQty, srcOutputQty);
            double matTracedQty = tracedQty * reverseTfRatio;
            for (EdgeWrapper incomingEdgeWrapper : edgeWrappers) {
                // Each incoming budget absorbs what it can and hands back the rest; the loop stops
                // once less than 1e-7 is left.
                matTracedQty = this.traceEdge(incomingEdgeWrapper, matTracedQty, materialNodeChain);
                if (matTracedQty < 1.0E-7)
                    break;
            }
        }

        // Restores the chain so the caller's next sibling edge sees it unchanged.
        materialNodeChain.remove(materialNodeChain.size() - 1);

        tracingDepth--;
        return remainingTracedQty;
    }

    /**
     * Groups srcNode's incoming budgets by their own material, choosing the share reserved for
     * outgoingMaterial; if none was stored, a wrapper with the full edge quantity is created and
     * cached.
     */
    private Map<Material, Collection<EdgeWrapper>> getIncomingEdges(SdgNode srcNode, Material outgoingMaterial) {
        Multimap<Material, EdgeWrapper> ews = ArrayListMultimap.create();
        for (SdgEdge edge : srcNode.getIncomingEdges()) {
            EdgeWrapper wrapper = outgoingMaterialsIncomingEdgeWrappers.get(edge, outgoingMaterial);
            if (wrapper == null) {
                wrapper = new EdgeWrapper((AbstractSdgEdge) edge, edge.getQty());
                outgoingMaterialsIncomingEdgeWrappers.put(edge, outgoingMaterial, wrapper);
            }
            ews.put(edge.getMaterial(), wrapper);
        }
        return ews.asMap();
    }

    /**
     * Adds qty for srcNode and each node on the chain, keyed by the hop list from srcNode to that
     * node, e.g. chain [(A, leaf), (B, mid)] gives key [S->mid] under mid, then [S->mid,
     * mid->leaf] under leaf.
     */
    private void putQties(SdgNode srcNode, double qty, List<Tuple<Material, SdgNode>> materialNodeChain) {
        SdgNode neighbourSource = srcNode;
        List<MttEdge> subchain = Lists.newArrayListWithCapacity(materialNodeChain.size());
        // Walks from the newest hop, next to srcNode, back to the leaf, extending subchain one hop
        // at a time.
        for (int i = materialNodeChain.size() - 1; i >= 0; --i) {
            Material material = materialNodeChain.get(i).getFirst();
            SdgNode target = materialNodeChain.get(i).getSecond();
            subchain.add(new MttEdge(neighbourSource, target, material));
            neighbourSource = target;

            Map<List<MttEdge>, Double> sentQties = mtts.get(srcNode, target);
            if (sentQties == null) {
                sentQties = Maps.newHashMap();
                mtts.put(srcNode, target, sentQties);
            }

            // Lookup with the growing subchain works because list equality is element-wise; the
            // stored key is an immutable copy since subchain keeps changing.
            Double sentQty = sentQties.get(subchain);
            if (sentQty == null) sentQty = 0d;
            sentQties.put(ImmutableList.copyOf(subchain), sentQty + qty);
        }
    }

    private static double getReverseTfRatio(double inputQty, double outputQty) {
        return inputQty / outputQty;
    }
}
