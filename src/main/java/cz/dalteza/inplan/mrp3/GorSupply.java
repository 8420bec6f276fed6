/*
 * Supply to be realised as a generalized order request; time, quantity and material are fixed,
 * while the request may start as null and be set later. Mrp.Result.apply requires the request to
 * be set before adding it to the superplan and throws otherwise.
 */
package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

/**
 * Represents a generalized order request added to the superplan
 */
public class GorSupply implements Supply {

  /**
   * Not final: it stays null from the three-argument constructor until setGor is called.
   */
  private GeneralizedOrderRequest gor;
  private final long time;
  private final double qty;
  private final Material material;

  public GorSupply(GeneralizedOrderRequest gor, long time, double qty, Material material) {
    this.gor = gor;
    this.time = time;
    this.qty = qty;
    this.material = material;
  }

  public GorSupply(long time, double qty, Material material) {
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

  public GeneralizedOrderRequest getGor() {
    return gor;
  }

  public void setGor(GeneralizedOrderRequest gor) {
    this.gor = gor;
  }

  @Override
  public <T> T accept(SupplyVisitor<T> visitor) {
    return visitor.visit(this);
  }

  /**
   * Is bound to a GOR?
   */
  public boolean isBound() {
    // Apply checks this before calling addGor.
    return gor != null;
  }

  @Override
  public String toString() {
    return "GorSupply{" +
        "time=" + time +
        ", qty=" + qty +
        ", material=" + material +
        ", gor=" + gor +
        '}';
  }
}
