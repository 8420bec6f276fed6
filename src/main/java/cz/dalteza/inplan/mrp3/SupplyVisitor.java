package cz.dalteza.inplan.mrp3;

/**
 * Supply visitor pattern implemented for an inheritance of supplies
 */
public interface SupplyVisitor<T> {

  /**
   * Adding a supply kind needs a new overload here, and every implementation must handle it.
   */
  T visit(EsaSupply supply);

  T visit(SrSupply supply);

  T visit(GorSupply supply);

}
