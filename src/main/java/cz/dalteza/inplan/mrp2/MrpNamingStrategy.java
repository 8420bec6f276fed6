package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import javax.annotation.Nonnull;

/**
 * Naming strategy that deals with creating names for new Supply Requests (SR)
 * and Generalized Order Request (GOR).
 */
public interface MrpNamingStrategy {

    /**
     * Generate a new name for a Supply Request.
     * @param material  Source {@link Material} of the SR to be created.
     * @param qty       Source <i>signed</i> quantity of the SR.
     * @param time      Source time of the SR.
     * @param state     State of said SR.
     */
    @Nonnull
    String generateSrId(@Nonnull final Material material, final double qty,
            final long time, @Nonnull final SupplyRequest.State state);

    /**
     * Generate a new name for a Generalized Order Request.
     * @param product   Source Product of the GOR.
     * @param qty       Source quantity of the GOR.
     * @param dd        Source DueDate of the GOR.
     * @param state     State of the said GOR.
     */
    @Nonnull
    String generateGorId(@Nonnull final Product product, final double qty,
            final long dd, @Nonnull final GeneralizedOrderRequest.State state);

}
