package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Collects demands for a material
 */
public interface DemandsCollector {

  /**
   * Collects and optionally prepares the demands for the supplies balancer.
   * @param superplan superplan
   * @param m material
   * @param demands the demands collected from the superplan
   * @return collected demands
   */
  @Nonnull
  Collection<Demand> collectDemands(Superplan superplan, Material m, Collection<Demand> demands);

}
