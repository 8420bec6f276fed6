/*
 * Plain value demand: time, quantity and material are fixed at construction and returned
 * unchanged, with no checks on sign or null.
 */
package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;

/**
 * Demand implemented from scratch
 */
public class GenericDemand implements Demand {
  private final long time;
  private final double qty;
  private final Material material;

  public GenericDemand(long time, double qty, Material material) {
    this.time = time;
    this.qty = qty;
    this.material = material;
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
}
