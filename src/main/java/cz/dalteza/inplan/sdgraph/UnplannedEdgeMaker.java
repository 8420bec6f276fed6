/*
 * Turns externally supplied edges into graph edges through the builder. Each source and
 * destination object is resolved to its node and to the store activity that matches the edge's
 * material and flow direction. A null destination targets the material node. A null source is
 * split across the material's external store activities in schedule order, and the split continues
 * from where the previous edge for that material stopped. Every created edge takes the next value
 * of a running order key.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Maps;
import com.google.common.collect.Streams;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.util.Tuple;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UnplannedEdgeMaker extends EdgeMaker {
    /**
     * Store schedules for the external, possible and actual store types, read once from the plan.
     */
    private final StoreSchedule externalSs;
    private final StoreSchedule possibleSs;
    private final StoreSchedule actualSs;
    private final Iterable<ExternalEdge> externalEdges;

    /**
     * Keyed by material identity; the pairing cursor for each material persists across all edges
     * handled by one makeEdges run.
     */
    private final Map<Material, EsaPairing> esaPairingMap;

    /**
     * Sequential across every edge this maker creates, including each slice of a split external
     * supply.
     */
    private int orderKey;

    /**
     * Edge given from outside. A {@code null} source is supplied from the external store,
     * a {@code null} destination leads to the material node.
     */
    public static class ExternalEdge {
        private final Object source;
        @Nullable
        private final Object destination;
        @Nonnull
        private final Material mat;
        private final double qty;

        /**
         * @param source node representing source SupplyRequest, GeneralizedOrderRequest, GeneralizedActionRequest or CustomerRequest
         * @param destination destination node or {@code null} for the material node.
         */
        public ExternalEdge(@Nullable Object source, @Nullable Object destination, @Nonnull Material mat, double qty) {
            this.source = source;
            this.destination = destination;
            this.mat = mat;
            this.qty = qty;
        }
    }

    /**
     * superplan is an inherited field, so the schedules are read only after super(b) has run.
     */
    UnplannedEdgeMaker(StoreDependencyGraphBuilder b, Iterable<ExternalEdge> externalEdges) {
        super(b);
        this.externalEdges = externalEdges;
        externalSs = superplan.getPlan().getStoreSchedule(StoreType.EXTERNAL);
        possibleSs = superplan.getPlan().getStoreSchedule(StoreType.INPLAN_POSSIBLE);
        actualSs = superplan.getPlan().getStoreSchedule(StoreType.INPLAN_ACTUAL);

        esaPairingMap = Maps.newIdentityHashMap();
    }

    @Override
    protected void makeEdges() {
        for (ExternalEdge ee : externalEdges) {
            SdgNode dstNode;
            StoreActivity dstSa;
            if (ee.destination == null) {
                // Material node special case
                dstNode = b.getMaterialNode(ee.mat);
                dstSa = null;
            } else {
                // pos false selects an activity with negative quantity, a withdrawal, for the
                // receiving end; the source side passes true and gets one with quantity zero or
                // above.
                Tuple<SdgNode, StoreActivity> t = getNode(ee.destination, ee.mat, false);
                dstNode = t.getFirst();
                dstSa = t.getSecond();
            }

            if (ee.source == null) {
                // External store special case
                for (Tuple<SdgEsaNode, Double> t : getEsaNodes(ee.mat, ee.qty)) {
                    SdgEsaNode srcNode = t.getFirst();
                    double qty = t.getSecond();
                    b.addEdge(new SdgEdgeImpl(
                            orderKey++,
                            srcNode,
                            dstNode,
                            srcNode.getEsa(),
                            dstSa,
                            qty
                    ));
                }
            } else {
                Tuple<SdgNode, StoreActivity> t = getNode(ee.source, ee.mat, true);
                SdgNode srcNode = t.getFirst();
                StoreActivity srcSa = t.getSecond();

                // A non-external source gets a single edge carrying the full quantity.
                b.addEdge(new SdgEdgeImpl(
                        orderKey++,
                        srcNode,
                        dstNode,
                        srcSa,
                        dstSa,
                        ee.qty
                ));
            }
        }
    }

    protected Tuple<SdgNode, StoreActivity> getNode(@Nonnull Object obj, Material mat, boolean pos) {
        SdgNode node;
        StoreActivity nodeSa;
        if (obj instanceof GeneralizedActionRequest) {
            // GAR node
            GeneralizedActionRequest gar = (GeneralizedActionRequest)obj;
            node = b.getGarNode(gar);
            // The originator is compared by identity, and the XOR with pos chooses the sign of
            // quantity as described above.
            nodeSa = findStoreActivity(
                    possibleSs, mat,
                    sa -> sa.getOriginator() == gar && (sa.getQty() < 0) ^ pos
            );
        } else if (obj instanceof GeneralizedOrderRequest) {
            // GOR node
            GeneralizedOrderRequest gor = (GeneralizedOrderRequest)obj;
            node = b.getGorNode(gor);
            // Looks only at the GOR's own activities of the possible store type.
            nodeSa = filterOwnActivities(gor.getStoreActivities(), mat, StoreType.INPLAN_POSSIBLE, pos);
        } else if (obj instanceof CustomerRequest) {
            // CR node
            CustomerRequest cr = (CustomerRequest)obj;
            node = b.getCrNode(cr);
            // Customer and supply requests have a single store activity, so mat and pos play no
            // part here.
            nodeSa = cr.getStoreActivity();
        } else if (obj instanceof SupplyRequest) {
            // SR node
            SupplyRequest sr = (SupplyRequest)obj;
            node = b.getSrNode(sr);
            nodeSa = sr.getStoreActivity();
        } else {
            throw new IllegalArgumentException("Unexpected node type " + obj.getClass());
        }
        return Tuple.create(node, nodeSa);
    }

    /**
     * Takes the first match in schedule order and throws IllegalStateException when none exists.
     */
    private StoreActivity findStoreActivity(StoreSchedule ss, Material mat, Predicate<StoreActivity> predicate) {
        return ss.getActivities(mat).stream()
                .filter(predicate)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Cannot find matching activity for material " + mat
                ));
    }

    private StoreActivity filterOwnActivities(List<? extends StoreActivity> storeActivities, Material mat, StoreType st, boolean pos) {
        for (StoreActivity sa : storeActivities) {
            // The material is compared by identity, not by equals.
            if (sa.getMaterial() == mat && sa.getStoreType() == st && (sa.getQty() < 0) ^ pos) {
                return sa;
            }
        }
        throw new IllegalStateException("Cannot find matching activity for material " + mat);
    }

    private Iterable<Tuple<SdgEsaNode, Double>> getEsaNodes(Material mat, double qty) {
        EsaPairing esaPairing = esaPairingMap.computeIfAbsent(mat, m -> new EsaPairing(mat));
        // Collected eagerly so the shared pairing state advances now, in call order, instead of
        // whenever the result is iterated.
        return Streams.stream(esaPairing.pair(qty))
                .map(t -> Tuple.create(b.getEsaNode(t.getFirst()), t.getSecond()))
                .collect(Collectors.toList());
    }

    private class EsaPairing {
        private final Iterator<StoreActivity> acts;
        /**
         * Part of the current external activity not yet handed to any edge; it carries over
         * between pair calls.
         */
        double unpairedQty;
        ExternalStoreActivity sa;

        EsaPairing(Material mat) {
            acts = externalSs.getActivities(mat).iterator();
        }

        public Iterator<Tuple<ExternalStoreActivity, Double>> pair(double qty) {
            return new AbstractIterator<Tuple<ExternalStoreActivity, Double>>() {
                double remainingQty = qty;
                @Override
                protected Tuple<ExternalStoreActivity, Double> computeNext() {
                    // Treats remainders up to 1e-7 as zero so rounding errors do not produce tiny
                    // extra slices.
                    if (remainingQty <= 1e-7) {
                        return endOfData();
                    }
                    if (unpairedQty <= 1e-7) {
                        // When the material has no further external activity, iteration ends and
                        // any remaining quantity gets no edge.
                        if (!acts.hasNext())
                            return endOfData();
                        sa = (ExternalStoreActivity) acts.next();
                        Preconditions.checkState(sa.getQty() > 0);
                        // Adds rather than assigns, so a leftover below the tolerance is kept.
                        unpairedQty += sa.getQty();
                    }
                    // Example with external activities of 10 and 5: pair(12) yields (first, 10)
                    // and (second, 2), and leaves 3 unpaired; a later pair(4) yields (second, 3)
                    // and then stops, because no activity remains.
                    double pairedQty = Math.min(remainingQty, unpairedQty);
                    remainingQty -= pairedQty;
                    unpairedQty -= pairedQty;
                    return Tuple.create(sa, pairedQty);
                }
            };
        }
    }

}
