package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.Superplan;

/**
 * Gives the materials an MRP run processes, in processing order.
 */
public interface ActiveSetGetter {
    /**
     * Get products and materials to be processed.
     * @param superplan the superplan
     * @return ordered set of products and materials to be processed. Any ordering can be used.
     */
    Iterable<Material> getActiveSet(Superplan superplan);
}
