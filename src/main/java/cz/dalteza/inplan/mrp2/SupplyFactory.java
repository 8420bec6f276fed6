package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Product;

import javax.annotation.Nonnull;

/**
 * A factory for supplies.
 */
public interface SupplyFactory {

    /**
     * Creates a GOR supply of the given product.
     * @param product the product to be produced
     * @param qty the qty to produce
     * @return the created supply
     */
    @Nonnull Supply createGorSupply(@Nonnull Product product, double qty) throws SupplyCreationException;
}
