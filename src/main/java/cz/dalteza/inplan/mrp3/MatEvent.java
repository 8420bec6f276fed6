package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;

/**
 * An event significant to the MRP procedure
 */
public interface MatEvent {

  /**
   * @return time at which the event takes place
   */
  long getTime();

  /**
   * @return quantity exchanged
   */
  double getQty();

  /**
   * @return material changed
   */
  Material getMaterial();

}
