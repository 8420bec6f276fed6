/*
 * Wraps a single supply request as a dependency-graph node that acts only as a source: it reports
 * no incoming quantity, and offers the request's quantity on its own material only.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;

import javax.annotation.Nonnull;

public class SdgSrNode extends AbstractSdgNode {
  private final SupplyRequest sr;

  SdgSrNode(SupplyRequest sr) {
    this.sr = sr;
  }

  public SupplyRequest getSupplyRequest() {
    return sr;
  }

  @Override
  public double getTotalIncomingQty(@Nonnull Material material) {
    // node is not supposed to have any incoming edges
    return 0D;
  }

  @Override
  public double getTotalOutgoingQty(@Nonnull Material material) {
    // Materials are compared by reference, so a distinct but equal Material instance gets 0.
    return material == sr.getMaterial() ? sr.getQty() : 0D;
  }

  @Override
  public String toString() {
    return "SdgSrNode{" + "sr=" + sr + '}';
  }
  @Override
  public <T> T accept(SdgNodeVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
