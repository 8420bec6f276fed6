/*
 * Offers a generalized order request's product as a supply; the quantity is kept apart from the
 * order because the collector passes the summed positive activity quantity grouped under the
 * order, while the factory passes the quantity the order was created with.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.List;

import javax.annotation.Nonnull;

public class GorSupply implements Supply {

    private final GeneralizedOrderRequest gor;
    private final double qty;

    public GorSupply(@Nonnull GeneralizedOrderRequest gor, double qty) {
        Preconditions.checkArgument(qty > 0);
        this.gor = Preconditions.checkNotNull(gor);
        this.qty = qty;
    }

    @Nonnull
    public GeneralizedOrderRequest getGor() {
        return gor;
    }

    @Nonnull
    @Override
    public Material getMaterial() {
        return gor.getProduct();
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
    public <T> void apply(@Nonnull PropertyTransferer<T> propertyTransferer, @Nonnull List<T> demandsProps) {
        // Writes the collected demand properties onto the order through the transferer, unlike
        // ExtSupply, which has nowhere to write them.
        propertyTransferer.setProperties(gor, demandsProps);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("gor", gor).add("qty", qty).toString();
    }
}
