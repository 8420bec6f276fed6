/*
 * Two-step contract: getProperties turns each demand source into a T, and setProperties writes a
 * list of those values onto a supply GOR or a supply request. Mrp.transferProperties builds that
 * list in the pairing's demand order, and the list may be empty.
 */
package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Manages the transfer of properties between Supplies and Demands.
 */
public interface PropertyTransferer<T> {
    void setProperties(@Nonnull final GeneralizedOrderRequest supply, @Nonnull final List<T> demandsProps);
    void setProperties(@Nonnull final SupplyRequest supply, @Nonnull final List<T> demandsProps);

    @Nonnull
    T getProperties(@Nonnull final CustomerRequest demand);
    @Nonnull
    T getProperties(@Nonnull final GeneralizedOrderRequest demand);
    @Nonnull
    T getProperties(@Nonnull final Material material);
}
