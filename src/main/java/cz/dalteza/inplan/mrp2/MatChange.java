/*
 * Shared view of supplies and demands: a material, a quantity and a sort key computed by a
 * double-dispatched extractor.
 */
package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Material;

import javax.annotation.Nonnull;

public interface MatChange {

    @Nonnull
    Material getMaterial();

    double getQty();

    @Nonnull
    <T extends Comparable<T>> T getSortKey(@Nonnull SortKeyExtractor<T> sortKeyExtractor);
}
