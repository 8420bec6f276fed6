/*
 * Builds a PrDdSortKey for each kind of supply and demand handed to it by a pairing algorithm.
 * GorSupply, GorDemand and CrDemand take priority, due date and id straight from their request.
 * SrSupply uses a fixed priority with the request time. ExtSupply and SsDemand use constant
 * priority and date with the material name as id, so they land at the two ends of the order.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import javax.annotation.Nonnull;

/**
 * Specialized {@link SortKeyExtractor} that first compares priority and then due date.
 */
public class PrDdSortKeyExtractor implements SortKeyExtractor<PrDdSortKey> {

    protected static final int SR_PRIORITY = 1;
    /**
     * Lowest possible priority and date put every ExtSupply key ahead of any key with a higher
     * priority in ascending order; equal ExtSupply keys are then split only by material name.
     */
    protected static final int EXT_PRIORITY = Integer.MIN_VALUE;
    protected static final long EXT_DUE_DATE = Long.MIN_VALUE;

    protected static final int SS_PRIORITY = 10;
    /**
     * Within priority 10, the Long.MAX_VALUE date places an SsDemand after every other key with a
     * smaller date; for example, a GOR of priority 10 due at 500 sorts before it.
     */
    protected static final long SS_DUE_DATE = Long.MAX_VALUE;

    @Nonnull
    @Override
    public PrDdSortKey extract(@Nonnull GorSupply gorSupply) {
        Preconditions.checkNotNull(gorSupply);
        final GeneralizedOrderRequest gor = Preconditions.checkNotNull(gorSupply.getGor());
        return new PrDdSortKey(gor.getPriority(), gor.getDueDate(), gor.getId());
    }

    @Nonnull
    @Override
    public PrDdSortKey extract(@Nonnull SrSupply srSupply) {
        Preconditions.checkNotNull(srSupply);
        final SupplyRequest sr = Preconditions.checkNotNull(srSupply.getSr());
        // The supply request is keyed by the constant SR_PRIORITY, with its time used as the due
        // date.
        return new PrDdSortKey(SR_PRIORITY, sr.getTime(), sr.getId());
    }

    @Nonnull
    @Override
    public PrDdSortKey extract(@Nonnull ExtSupply extSupply) {
        Preconditions.checkNotNull(extSupply);
        return new PrDdSortKey(EXT_PRIORITY, EXT_DUE_DATE, extSupply.getMaterial().getName());
    }

    @Nonnull
    @Override
    public PrDdSortKey extract(@Nonnull CrDemand crDemand) {
        Preconditions.checkNotNull(crDemand);
        final CustomerRequest cr = Preconditions.checkNotNull(crDemand.getCr());
        return new PrDdSortKey(cr.getPriority(), cr.getTime(), cr.getId());
    }

    @Nonnull
    @Override
    public PrDdSortKey extract(@Nonnull GorDemand gorDemand) {
        Preconditions.checkNotNull(gorDemand);
        final GeneralizedOrderRequest gor = Preconditions.checkNotNull(gorDemand.getGor());
        return new PrDdSortKey(gor.getPriority(), gor.getDueDate(), gor.getId());
    }

    @Nonnull
    @Override
    public PrDdSortKey extract(@Nonnull SsDemand ssDemand) {
        Preconditions.checkNotNull(ssDemand);
        return new PrDdSortKey(SS_PRIORITY, SS_DUE_DATE, ssDemand.getMaterial().getName());
    }

}
