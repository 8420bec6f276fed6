/*
 * Immutable serializable record of a completed quantity and a material quantity for one action
 * under a gorId; all four values are fixed at construction and only read back through getters.
 */
package cz.dalteza.inplan.remote.common;

import java.io.Serializable;

public class CompletedQty implements Serializable {

  private static final long serialVersionUID = -3087690376688112056L;

  private final String gorId;

  private final String actionName;

  private final double qty;

  private final double qtyMat;

  public CompletedQty(String gorId, String actionName, double qty, double qtyMat) {
    this.gorId = gorId;
    this.actionName = actionName;
    this.qty = qty;
    this.qtyMat = qtyMat;
  }

  public String getGorId() {
    return gorId;
  }

  public String getActionName() {
    return actionName;
  }

  public double getQty() {
    return qty;
  }

  public double getQtyMat() {
    return qtyMat;
  }

}
