package cz.dalteza.inplan.mrp3;

/**
 * Supply visitor returning a default value for every kind of supply
 */
public abstract class SupplyVisitorAdapter<T> implements SupplyVisitor<T> {

  /**
   * Returned by every visit that is not overridden. It is null when the no-arg constructor is
   * used.
   */
  private T defaultValue;

  public SupplyVisitorAdapter(T defaultValue) {
    this.defaultValue = defaultValue;
  }

  public SupplyVisitorAdapter() {
    this(null);
  }

  @Override
  public T visit(EsaSupply supply) {
    return defaultValue;
  }

  @Override
  public T visit(SrSupply supply) {
    return defaultValue;
  }

  @Override
  public T visit(GorSupply supply) {
    return defaultValue;
  }
}
