package cz.dalteza.inplan.mrp3;

import java.util.Iterator;

/**
 * Handles the supplies which were neither taken nor converted into the demands
 */
public interface UnnecessarySuppliesHandler {
  /**
   * firstQty is the unused part of first. The supplies in rest are unused in full.
   */
  void handleUnnecessarySupplies(Supply first, double firstQty, Iterator<Supply> rest);
}
