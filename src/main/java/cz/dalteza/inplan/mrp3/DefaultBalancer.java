/*
 * Balances one material by walking its collected supplies and demands in the collectors' order and
 * matching quantities greedily. Demand left over is handed to the supplies creator, and each
 * created supply goes to the created-supply handler, whose follow-up events are gathered. The same
 * pairer then matches the open demand against the created supplies. Leftover supply goes to the
 * unnecessary-supplies handler. The result holds the created supplies and the gathered follow-up
 * events.
 */
package cz.dalteza.inplan.mrp3;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DefaultBalancer implements Balancer {

    /**
     * Quantities at or below this count as zero, so floating-point residue left after subtraction,
     * such as 1e-12, is not treated as an open supply or demand.
     */
    private static final double DOUBLE_COMPARISON_GRANULARITY = 1e-07;

    private final SuppliesCollector suppliesCollector;
    private final DemandsCollector demandsCollector;
    private final SuppliesCreator suppliesCreator;
    private final CreatedSupplyHandler createdSupplyHandler;
    private final UnnecessarySuppliesHandler unnecessarySuppliesHandler;

    public DefaultBalancer(SuppliesCollector suppliesCollector, DemandsCollector demandsCollector, SuppliesCreator suppliesCreator, CreatedSupplyHandler createdSupplyHandler, UnnecessarySuppliesHandler unnecessarySuppliesHandler) {
        this.suppliesCollector = suppliesCollector;
        this.demandsCollector = demandsCollector;
        this.suppliesCreator = suppliesCreator;
        this.createdSupplyHandler = createdSupplyHandler;
        this.unnecessarySuppliesHandler = unnecessarySuppliesHandler;
    }

    @Override
    public Tuple<Collection<Supply>, Events> balanceMaterial(Superplan superplan, Material m, Events events) {
        List<Demand> newDemands = Lists.newArrayList();
        List<Supply> newSupplies = Lists.newArrayList();
        Pairer p = new Pairer(
                suppliesCollector.collectSupplies(superplan, m, events.supplies),
                demandsCollector.collectDemands(superplan, m, events.demands));
        p.pairAll();
        Collection<Supply> supplies = Collections.emptyList();
        if (p.hasMoreDemands()) {
            // Passes the partly matched current demand, its remaining quantity (which can be less
            // than dem.getQty()) and the iterator of demands not yet reached.
            supplies = suppliesCreator.createSupplies(p.dem, p.demQty, p.demands);
            for (Supply supply : supplies) {
                Events newEvents = createdSupplyHandler.handle(supply);
                newSupplies.addAll(newEvents.supplies);
                newDemands.addAll(newEvents.demands);
            }
            // The pairer is reused so the open demand and its remaining quantity carry over;
            // supQty is zero here, so the next pairAll starts with the first created supply.
            p.supplies = supplies.iterator();
            p.pairAll();
            // The created supplies must cover every remaining demand; if any quantity is still
            // open, balancing stops with IllegalStateException.
            if (p.hasMoreDemands()) {
                throw new IllegalStateException("Invalid supplies created.");
            }
        }
        // Leftover can come from the collected supplies or, after creation, from the created ones;
        // the current supply with its remainder and the iterator of unreached supplies are handed
        // over.
        if (p.hasMoreSupplies()) {
            unnecessarySuppliesHandler.handleUnnecessarySupplies(p.sup, p.supQty, p.supplies);
        }
        return Tuple.create(supplies, new Events(newSupplies, newDemands));
    }


    /**
     * Called for every matched portion; this version only prints it to standard output, and a
     * subclass can override it.
     */
    protected void pair(Supply sup, Demand dem, double qty) {
        System.out.printf("Sending %f from %s to %s\n", qty, sup, dem);
    }


    /**
     * Keeps the matching position between pairAll calls: the current supply and demand and how
     * much of each is still unmatched. An exhausted iterator is set to null, so a later pairAll
     * needs a fresh iterator on that side, as balanceMaterial supplies for supplies.
     */
    private class Pairer {
        Iterator<Supply> supplies;
        Iterator<Demand> demands;
        Supply sup = null;
        Demand dem = null;
        double supQty = 0;
        double demQty = 0;

        private Pairer(Iterable<Supply> supplies, Iterable<Demand> demands) {
            this.supplies = supplies.iterator();
            this.demands = demands.iterator();
        }

        /**
         * Each round refills whichever side is used up, then moves the smaller remaining amount.
         * Example: supplies 5 and 3 against demand 6: first 5 is paired (supQty 0, demQty 1), then
         * the supply of 3 pairs 1; with no demands left the loop stops with a surplus of 2.
         */
        private void pairAll() {
            while (true) {
                if (supQty <= DOUBLE_COMPARISON_GRANULARITY) {
                    if (supplies.hasNext()) {
                        sup = supplies.next();
                        supQty = sup.getQty();
                    } else {
                        supplies = null;
                        sup = null;
                    }
                }
                if (demQty <= DOUBLE_COMPARISON_GRANULARITY) {
                    if (demands.hasNext()) {
                        dem = demands.next();
                        demQty = dem.getQty();
                    } else {
                        demands = null;
                        dem = null;
                    }
                }
                // Stops as soon as either side runs out; the other side's remainder stays in sup
                // and supQty or dem and demQty for the caller.
                if (sup == null || dem == null) {
                    break;
                }
                double qty = Math.min(supQty, demQty);
                supQty -= qty;
                demQty -= qty;
                pair(sup, dem, qty);
            }
        }

        private boolean hasMoreDemands() {
            return demQty > DOUBLE_COMPARISON_GRANULARITY;
        }

        private boolean hasMoreSupplies() {
            return supQty > DOUBLE_COMPARISON_GRANULARITY;
        }
    }
}
