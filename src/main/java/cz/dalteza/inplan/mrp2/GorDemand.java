/*
 * Demand of a generalized order request on one material; material and quantity are stored rather
 * than taken from the order, because the collector sums all store activities of that material
 * grouped under the order into one amount.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import javax.annotation.Nonnull;

public class GorDemand implements Demand {

    private final GeneralizedOrderRequest gor;
    private final Material material;
    private final double qty;

    public GorDemand(@Nonnull GeneralizedOrderRequest gor, @Nonnull Material material, double qty) {
        // The collector passes the negated sum of negative activity quantities, so activities of
        // -3 and -2 give a qty of 5.
        Preconditions.checkArgument(qty > 0);
        this.gor = Preconditions.checkNotNull(gor);
        this.material = Preconditions.checkNotNull(material);
        this.qty = qty;
    }

    @Nonnull
    @Override
    public <T> T extractProperties(@Nonnull PropertyTransferer<T> transferer) {
        // Properties come from the order, not from this demand.
        return transferer.getProperties(gor);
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

    public GeneralizedOrderRequest getGor() {
        return gor;
    }

    @Nonnull
    @Override
    public <T extends Comparable<T>> T getSortKey(@Nonnull SortKeyExtractor<T> sortKeyExtractor) {
        return sortKeyExtractor.extract(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("material", material).add("qty", qty).add("gor", gor).toString();
    }
}
