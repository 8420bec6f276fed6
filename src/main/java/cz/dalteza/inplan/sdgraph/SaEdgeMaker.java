/*
 * Builds graph edges by matching supply store activities to demand ones for each consumed
 * material. makeEdges asks the subclass for two ordered activity lists per material.
 * pairActivities splits quantities greedily along both lists. createEdgeFromSas maps each activity
 * to its graph node before handing the edge to the builder.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeNode;
import cz.dalteza.inplan.util.Tuple;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract class SaEdgeMaker extends EdgeMaker {
    /**
     * Running number given to each created edge, advanced only when an edge is actually made, so
     * numbers follow creation order.
     */
    private int edgeOrderKey;

    SaEdgeMaker(StoreDependencyGraphBuilder b) {
        super(b);
    }

    @Override
    protected void makeEdges() {
        // Sorting by id makes edges and their order keys come out in the same order on every run.
        Iterable<Material> materials =
            superplan.getShopConf().getMatprods().stream()
                .filter(Material::isConsumed)
                .sorted(Comparator.comparing(Material::getId))::iterator;
        for (Material mat : materials) {
            Tuple<Iterable<StoreActivity>, Iterable<StoreActivity>> acts = collectActivities(mat);
            pairActivities(acts.getFirst(), acts.getSecond());
        }
    }

    protected abstract Tuple<Iterable<StoreActivity>, Iterable<StoreActivity>> collectActivities(Material mat);

    /**
     * Walks both lists together, each step sending the smaller of the two remaining quantities,
     * e.g. supplies 5, 3 and demands 4, 4 give edges of 4, 1 and 3. Supply left when demands run
     * out goes to the material node (null destination), as do all later supplies; demands left
     * when supplies run out get no edge.
     */
    private void pairActivities(Iterable<StoreActivity> srcSas, Iterable<StoreActivity> dstSas) {
        Iterator<StoreActivity> srcIter = srcSas.iterator();
        Iterator<StoreActivity> dstIter = dstSas.iterator();
        double srcQty = 0d;
        double dstQty = 0d;
        StoreActivity src = null;
        StoreActivity dst = null;
        while (true) {
            // Amounts at or below 1e-7 count as used up, so rounding leftovers create no tiny
            // edges.
            if (srcQty <= 1e-07) {
                if (srcIter.hasNext()) {
                    src = srcIter.next();
                    srcQty = src.getQty();
                } else {
                    src = null;
                }
            }
            if (dstQty <= 1e-07) {
                if (dstIter.hasNext()) {
                    dst = dstIter.next();
                    dstQty = dst.getAbsQty();
                } else {
                    dst = null;
                }
            }

            if (src == null || dst == null)
                break;

            double qty = Math.min(srcQty, dstQty);
            srcQty -= qty;
            dstQty -= qty;

            addEdge(src, dst, qty);
        }

        // src is non-null here only when its remaining quantity is above the tolerance.
        if (src != null)
            addEdge(src, null, srcQty);

        while (srcIter.hasNext()) {
            src = srcIter.next();
            addEdge(src, null, src.getQty());
        }
    }


    protected void addEdge(@Nonnull StoreActivity source, @Nullable StoreActivity destination, double qty) {
        AbstractSdgEdge edge = createEdgeFromSas(source, destination, qty);
        if (edge != null)
            b.addEdge(edge);
    }

    @Nullable
    protected AbstractSdgEdge createEdgeFromSas(@Nonnull StoreActivity source, @Nullable StoreActivity destination,
                                                double qty) {
        // Both ends must carry the same material.
        Preconditions.checkArgument(destination == null || source.getMaterial().equals(destination.getMaterial()));
        Material mat = source.getMaterial();
        SdgNode sourceNode = toSdgNode(source, mat);
        SdgNode destinationNode = toSdgNode(destination, mat);
        // Both activities map to one node, which would be a self-loop, so no edge is made and the
        // order key stays unused.
        if (sourceNode == destinationNode)
            return null;
        return new SdgEdgeImpl(edgeOrderKey++, sourceNode, destinationNode, source, destination, qty);
    }

    /**
     * No activity means the material node; external activities get their own node, production tree
     * originators a GAR or GOR node by nodeMode, customer and supply requests their own nodes. In
     * GAR mode a production tree node that is neither an action activity nor a GAR reaches the
     * final exception.
     */
    protected SdgNode toSdgNode(@Nullable StoreActivity sa, @Nonnull Material mat) {
        if (sa == null)
            return b.getMaterialNode(mat);

        if (sa instanceof ExternalStoreActivity)
            return b.getEsaNode((ExternalStoreActivity) sa);

        Object orig = sa.getOriginator();
        if (orig instanceof ProductionTreeNode) {
            if (nodeMode == StoreDependencyGraphBuilder.NodeMode.GAR) {
                if (orig instanceof ActionActivity)
                    return b.getGarNode(((ActionActivity) orig).getGar());
                else if (orig instanceof GeneralizedActionRequest)
                    return b.getGarNode((GeneralizedActionRequest) orig);
            } else if (nodeMode == StoreDependencyGraphBuilder.NodeMode.GOR) {
                GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) orig);
                return b.getGorNode(gor);
            } else
                throw new IllegalStateException("Unsupported nodeMode " + nodeMode);
        } else if (orig instanceof CustomerRequest)
            return b.getCrNode((CustomerRequest) orig);
        else if (orig instanceof SupplyRequest)
            return b.getSrNode((SupplyRequest) orig);

        throw new IllegalStateException("Unsupported SA originator " + orig + " of " + sa);
    }
}
