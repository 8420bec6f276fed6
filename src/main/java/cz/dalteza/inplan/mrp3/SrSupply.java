/*
 * Supply to be realised as a supply request; time, quantity and material are fixed, while the
 * request may start as null and be attached later. Mrp.Result.apply throws for an unbound one and
 * otherwise adds its request to the superplan.
 */
package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;

/**
 * Represents a supply request added to the superplan
 */
public class SrSupply implements Supply {

  /**
   * Not final: it stays null from the three-argument constructor until setSr is called.
   */
  private SupplyRequest sr;
  private final long time;
  private final double qty;
  private final Material material;

  public SrSupply(SupplyRequest sr, long time, double qty, Material material) {
    this.sr = sr;
    this.time = time;
    this.qty = qty;
    this.material = material;
  }

  public SrSupply(long time, double qty, Material material) {
    this(null, time, qty, material);
  }

  @Override
  public long getTime() {
    return time;
  }

  @Override
  public double getQty() {
    return qty;
  }

  @Override
  public Material getMaterial() {
    return material;
  }

  public SupplyRequest getSr() {
    return sr;
  }

  public void setSr(SupplyRequest sr) {
    this.sr = sr;
  }

  @Override
  public <T> T accept(SupplyVisitor<T> visitor) {
    return visitor.visit(this);
  }

  /**
   * Is bound to a SR?
   */
  public boolean isBound() {
    // Apply checks this before calling addSupplyRequest.
    return sr != null;
  }

  @Override
  public String toString() {
    return "SrSupply{" +
        "time=" + time +
        ", qty=" + qty +
        ", material=" + material +
        ", sr=" + sr +
        '}';
  }
}
