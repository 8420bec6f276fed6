/*
 * Contract of a graph edge: a quantity of one material moving from a source node to a destination
 * node between a start and end time, with the store activity at either end when one exists.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.StoreActivity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface SdgEdge {

    @Nonnull
    SdgNode getSourceNode();

    @Nonnull
    SdgNode getDestinationNode();

    long getStartTime();

    long getEndTime();

    @Nullable
    StoreActivity getSourceStoreActivity();

    @Nullable
    StoreActivity getDestinationStoreActivity();

    @Nonnull
    Material getMaterial();

    double getQty();

}
