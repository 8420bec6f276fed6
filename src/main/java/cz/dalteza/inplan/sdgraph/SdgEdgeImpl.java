/*
 * Concrete SDG edge recording a quantity that moves between two nodes. It is tied to the store
 * activity it leaves from and, optionally, to the one it arrives at. The start time, end time and
 * material are read from those activities on each call rather than stored, so the edge reflects
 * their current values.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.StoreActivity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SdgEdgeImpl extends AbstractSdgEdge {
    /**
     * Required: it supplies both the start time and the material of the edge.
     */
    private final StoreActivity sourceStoreActivity;
    /**
     * Null means the edge has no arrival activity; getEndTime then reports Long.MAX_VALUE, an open
     * end.
     */
    @Nullable
    private final StoreActivity destinationStoreActivity;
    private final double qty;

    SdgEdgeImpl(int orderKey, @Nonnull SdgNode startNode, @Nonnull SdgNode endNode, @Nonnull StoreActivity sourceStoreActivity, @Nullable StoreActivity destinationStoreActivity, double qty) {
        super(orderKey, startNode, endNode);

        this.sourceStoreActivity = Preconditions.checkNotNull(sourceStoreActivity);
        this.destinationStoreActivity = destinationStoreActivity;
        this.qty = qty;
    }

    @Override
    public long getStartTime() {
        return sourceStoreActivity.getTime();
    }

    @Override
    public long getEndTime() {
        return destinationStoreActivity == null ? Long.MAX_VALUE : destinationStoreActivity.getTime();
    }

    @Override
    @Nonnull
    public StoreActivity getSourceStoreActivity() {
        return sourceStoreActivity;
    }

    @Override
    @Nullable
    public StoreActivity getDestinationStoreActivity() {
        return destinationStoreActivity;
    }

    @Override
    @Nonnull
    public Material getMaterial() {
        return sourceStoreActivity.getMaterial();
    }

    @Override
    public double getQty() {
        return qty;
    }

    @Override
    public String toString() {
        return getSourceNode() + " -(" + qty + ")-> " + getDestinationNode();
    }
}
