/*
 * Wraps an external store activity as a supply and reads time, quantity and material from it on
 * each call, keeping no copies.
 */
package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;

/**
 * Represents an external store activity as a supply
 */
public class EsaSupply implements Supply {
  private final ExternalStoreActivity esa;

  public EsaSupply(ExternalStoreActivity esa) {
    this.esa = esa;
  }

  @Override
  public long getTime() {
    return esa.getTime();
  }

  @Override
  public double getQty() {
    return esa.getQty();
  }

  @Override
  public Material getMaterial() {
    return esa.getMaterial();
  }

  /**
   * Mrp.Result.apply rejects this kind of supply with an exception when inserting.
   */
  @Override
  public <T> T accept(SupplyVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return "EsaSupply{" +
        "esa=" + esa +
        '}';
  }
}
