package cz.dalteza.inplan.mrp2;

import javax.annotation.Nonnull;

/**
 * Extracts a comparable sort key from a given Supply or Demand.
 */
public interface SortKeyExtractor<T extends Comparable<T>> {

    /**
     * There is one overload per Supply and Demand kind. All of them return the same type T, so
     * supply and demand keys compare with each other.
     */
    @Nonnull
    T extract(@Nonnull final GorSupply gorSupply);

    @Nonnull
    T extract(@Nonnull final SrSupply srSupply);

    @Nonnull
    T extract(@Nonnull final ExtSupply extSupply);

    @Nonnull
    T extract(@Nonnull final CrDemand crDemand);

    @Nonnull
    T extract(@Nonnull final GorDemand gorDemand);

    @Nonnull
    T extract(@Nonnull final SsDemand ssDemand);

}
