package cz.dalteza.inplan.mrp3;

/**
 * A supply of a material/product
 */
public interface Supply extends MatEvent {

  <T> T accept(SupplyVisitor<T> visitor);

}
