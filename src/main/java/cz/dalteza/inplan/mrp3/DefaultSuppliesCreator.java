/*
 * Turns a run of demands into new unbound supplies, one per demand in iteration order, each timed
 * a fixed store buffer before its demand. The first demand is covered only by the quantity passed
 * for it, and the rest by their full quantities. A Product with at least one actiongram gets a
 * GorSupply, and every other material gets an SrSupply.
 */
package cz.dalteza.inplan.mrp3;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Default implementation of supplies creator
 */
public class DefaultSuppliesCreator implements SuppliesCreator {

  /**
   * Subtracted from each demand time, so a demand at 100 with a buffer of 10 gives a supply at 90;
   * zero by default.
   */
  private final long storeBuffer;

  public DefaultSuppliesCreator(long storeBuffer) {
    this.storeBuffer = storeBuffer;
  }

  public DefaultSuppliesCreator() {
    this(0L);
  }

  @Override
  public Collection<Supply> createSupplies(Demand first, double firstQty, Iterator<Demand> rest) {
    List<Supply> supplies = Lists.newArrayList();
    supplies.add(createSupply(first, firstQty));
    while (rest.hasNext()) {
      Demand demand = rest.next();
      supplies.add(createSupply(demand, demand.getQty()));
    }
    return supplies;
  }

  /**
   * Creates supply for the given demand
   */
  private Supply createSupply(Demand demand, double qty) {
    Supply supply;
    Material material = demand.getMaterial();
    long time = demand.getTime() - storeBuffer;
    // A Product with no actiongrams, or any material that is not a Product, falls back to a supply
    // request.
    if (material instanceof Product && !((Product) material).getActiongrams().isEmpty()) {
      supply = createGorSupply(time, qty, (Product) material);
    } else {
      supply = new SrSupply(time, qty, demand.getMaterial());
    }
    return supply;
  }

  /**
   * Creates GOR supply
   */
  private GorSupply createGorSupply(long time, double qty, Product product) {
    return new GorSupply(time, qty, product);
  }
}
