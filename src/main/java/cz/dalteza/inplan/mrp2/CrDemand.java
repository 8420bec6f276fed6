/*
 * Presents a customer request as a demand: material and quantity are read from the request on
 * every call instead of being stored, so they follow later changes to it.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.shop.Material;

import javax.annotation.Nonnull;

public class CrDemand implements Demand {

    private final CustomerRequest cr;

    public CrDemand(@Nonnull CustomerRequest cr) {
        this.cr = Preconditions.checkNotNull(cr);
    }

    @Nonnull
    public CustomerRequest getCr() {
        return cr;
    }

    @Nonnull
    @Override
    public <T> T extractProperties(@Nonnull PropertyTransferer<T> transferer) {
        // The transferer is called with the customer request itself rather than with this wrapper.
        return transferer.getProperties(cr);
    }

    @Nonnull
    @Override
    public Material getMaterial() {
        return cr.getMaterial();
    }

    @Override
    public double getQty() {
        return cr.getQty();
    }

    @Nonnull
    @Override
    public <T extends Comparable<T>> T getSortKey(@Nonnull SortKeyExtractor<T> sortKeyExtractor) {
        // The extractor receives this wrapper, not the customer request.
        return sortKeyExtractor.extract(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("cr", cr).toString();
    }


}
