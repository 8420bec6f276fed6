/*
 * Reports leftover supplies on standard error and does nothing else; the first line shows the
 * passed quantity against the full one, such as 3.0/5.0.
 */
package cz.dalteza.inplan.mrp3;

import java.util.Iterator;

/**
 * Default unnecessary supplies handler
 */
public class DefaultUnnecessarySuppliesHandler implements UnnecessarySuppliesHandler {
  @Override
  public void handleUnnecessarySupplies(Supply first, double firstQty, Iterator<Supply> rest) {
    System.err.println("Unnecessary supply: " + first.getMaterial() + " " + firstQty + "/" + first.getQty());
    while (rest.hasNext()) {
      Supply supply = rest.next();
      System.err.println("Unnecessary supply: " + supply.getMaterial() + " " + supply.getQty());
    }
  }
}
