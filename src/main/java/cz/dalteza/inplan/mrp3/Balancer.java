package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;

/**
 * A generic Balancer of supplies and demands of one material.
 */
public interface Balancer {


    /**
     * Balances supplies and demands of the products.
     *
     * @param superplan the current state of the plan. this param is intended to be read only.
     * @param m         the processed material
     * @param newEvents new supplies and demands for this material from the last balancing or empty Events at the initial balancing
     * @return a possibly empty collection of newly created supplies and the events caused by them
     */
    Tuple<Collection<Supply>, Events> balanceMaterial(Superplan superplan, Material m, Events newEvents);
}
