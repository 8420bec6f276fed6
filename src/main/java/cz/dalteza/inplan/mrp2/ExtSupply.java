/*
 * Supply that stands for no order, carrying only a material and a positive quantity; the collector
 * creates it for store activities without an originator.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Material;

import java.util.List;

import javax.annotation.Nonnull;

public class ExtSupply implements Supply {

    private final Material material;
    private final double qty;

    public ExtSupply(@Nonnull Material material, double qty) {
        // The quantity is checked before the material, so a bad quantity is reported even when the
        // material is null.
        Preconditions.checkArgument(qty > 0);
        this.qty = qty;
        this.material = Preconditions.checkNotNull(material);
    }

    /**
     * Empty: with no order behind this supply there is no object to receive the demands'
     * properties, so they are dropped.
     */
    @Override
    public <T> void apply(@Nonnull PropertyTransferer<T> propertyTransferer, @Nonnull List<T> demandsProps) {
    }

    @Nonnull
    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public double getQty() {
        return qty;
    }

    @Nonnull
    @Override
    public <T extends Comparable<T>> T getSortKey(@Nonnull SortKeyExtractor<T> sortKeyExtractor) {
        return sortKeyExtractor.extract(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("material", material).add("qty", qty).toString();
    }
}
