/*
 * Edge that orders two GARs rather than carrying stock. It is given unit quantity and the shared
 * inter-GAR material. Its time span runs from the end date of the source GAR to the start date of
 * the destination GAR.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.StoreActivity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class InterGarSdgEdge extends AbstractSdgEdge {

  InterGarSdgEdge(int orderKey, SdgGarNode startNode, SdgGarNode endNode) {
    super(orderKey, startNode, endNode);
  }

  @Override
  public long getStartTime() {
    return ((SdgGarNode) getSourceNode()).getGar().getEndDate();
  }

  @Override
  public long getEndTime() {
    return ((SdgGarNode) getDestinationNode()).getGar().getStartDate();
  }

  @Override
  public @Nullable StoreActivity getSourceStoreActivity() {
    return null; // not a real store activity
  }

  @Override
  public @Nullable StoreActivity getDestinationStoreActivity() {
    return null; // not a real store activity
  }

  @Override
  public @Nonnull Material getMaterial() {
    return StoreDependencyGraph.INTER_GAR_MATERIAL;
  }

  @Override
  public double getQty() {
    // Fixed weight of 1, so quantity-weighted sums count each such edge once.
    return 1;
  }

  @Override
  public String toString() {
    return getSourceNode() + " -> " + getDestinationNode();
  }
}
