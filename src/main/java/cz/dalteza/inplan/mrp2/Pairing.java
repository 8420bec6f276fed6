package cz.dalteza.inplan.mrp2;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Represents mapping between Supplies and Demands and creates the final collection
 * of new Supplies to be generated.
 * This is an intermediate result of running the MRP for one {@link cz.dalteza.inplan.shop.Product}.
 */
public interface Pairing {

    /** Get Demands bound to a given Supply. */
    @Nonnull
    List<Demand> getDemands(@Nonnull final Supply s);

    /** Get Supplies bound to a given Demand. */
    @Nonnull
    List<Supply> getSupplies(@Nonnull final Demand d);

    /** Get all Supplies. */
    @Nonnull
    List<Supply> getAllSupplies();

    /**
     * Complete all actual Supplies.
     *
     * @return a complete list of new Supplies.
     */
    @Nonnull
    List<Supply> completeSupplies(@Nonnull final SupplyFactory sf);

}
