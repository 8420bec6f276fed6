/*
 * Adapts an existing SupplyRequest to the Supply interface. Material and quantity are read from
 * the wrapped request on each call. Property transfer passes that same request to the transferer.
 * The sort key is computed by handing this wrapper to the given extractor.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A Supply backed by a SupplyRequest.
 */
public class SrSupply implements Supply {
    private final SupplyRequest sr;

    public SrSupply(@Nonnull SupplyRequest sr) {
        // A null request is rejected here with NullPointerException, so every method below can use
        // sr without its own check.
        this.sr = Preconditions.checkNotNull(sr);
    }

    public @Nonnull SupplyRequest getSr() {
        return sr;
    }

    @Override
    public <T> void apply(@Nonnull PropertyTransferer<T> propertyTransferer, @Nonnull List<T> demandsProps) {
        propertyTransferer.setProperties(sr, demandsProps);
    }

    @Override
    public @Nonnull Material getMaterial() {
        return sr.getMaterial();
    }

    @Override
    public double getQty() {
        return sr.getQty();
    }

    @Override
    public @Nonnull
    <T extends Comparable<T>> T getSortKey(@Nonnull SortKeyExtractor<T> sortKeyExtractor) {
        return sortKeyExtractor.extract(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("sr", sr)
                .toString();
    }
}
