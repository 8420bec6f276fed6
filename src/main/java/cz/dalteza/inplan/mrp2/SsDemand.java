/*
 * Represents the demand that a material's safety stock creates. Its quantity is the material's
 * safety stock, read on every call rather than stored. Property extraction works on the Material
 * itself, since no request object backs this demand.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Material;

import javax.annotation.Nonnull;

/**
 * A Demand of a safety stock of a Material.
 */
public class SsDemand implements Demand {

    @Nonnull
    private final Material material;

    public SsDemand(@Nonnull Material material) {
        this.material = Preconditions.checkNotNull(material);
    }

    @Override
    public @Nonnull <T> T extractProperties(@Nonnull PropertyTransferer<T> extractor) {
        return extractor.getProperties(material);
    }

    @Override
    public @Nonnull Material getMaterial() {
        return material;
    }

    @Override
    public double getQty() {
        // Not stored at construction, so a change to the material's safety stock shows up on the
        // next call; toString reports the same value.
        return material.getSafetyStock();
    }

    @Override
    public @Nonnull <T extends Comparable<T>> T getSortKey(@Nonnull SortKeyExtractor<T> sortKeyExtractor) {
        return sortKeyExtractor.extract(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("material", material.getName())
                .add("qty", material.getSafetyStock())
                .toString();
    }
}
