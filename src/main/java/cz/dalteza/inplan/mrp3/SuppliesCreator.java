package cz.dalteza.inplan.mrp3;

import java.util.Collection;
import java.util.Iterator;

/**
 * Creates the supplies for the demands
 */
public interface SuppliesCreator {

  /**
   * Covers first with firstQty only, and each demand in rest with its own full quantity.
   */
  Collection<Supply> createSupplies(Demand first, double firstQty, Iterator<Demand> rest);

}
