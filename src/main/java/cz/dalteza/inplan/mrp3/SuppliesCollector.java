package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Collects supplies for a material from a superplan.
 */
public interface SuppliesCollector {

  /**
   * Collects and optionally prepares the supplies for the supplies balancer
   * @param superplan superplan
   * @param m material
   * @param supplies the supplies collected from the superplan
   * @return collected supplies
   */
  @Nonnull
  Collection<Supply> collectSupplies(Superplan superplan, Material m, Collection<Supply> supplies);

}
