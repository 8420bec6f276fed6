package cz.dalteza.inplan.mrp2;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeNode;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Builds one supply or demand for each originator group of the product's store activities.
 */
public class DefaultMaterialChangesCollector implements MaterialChangesCollector {

    /**
     * Klic pouzivany pro StoreActivity, ktere nemaji zadneho puvodce
     * (SupplyRequest, GOR apod.).
     */
    static protected final Object EXT_KEY = new Object();

    @Nonnull
    @Override
    public MaterialChanges collect(@Nonnull Superplan superplan, @Nonnull Product p) {
        final Multimap<Object, StoreActivity> s = groupSasByOriginator(superplan, p);

        final List<Supply> supplies = Lists.newArrayList();
        final List<Demand> demands = Lists.newArrayList();
        for (Map.Entry<Object, Collection<StoreActivity>> e : s.asMap().entrySet()) {
            Object key = e.getKey();
            double totalQty = 0;

            for (StoreActivity sa : e.getValue()) {
                // All activities in a group must share a sign. A group that mixes supply and
                // demand fails with IllegalStateException. The check is skipped while the running
                // total is still zero.
                if (totalQty != 0) {
                    // Otestujeme, jestli nemame supply i demand zaroven.
                    Preconditions.checkState(
                            (totalQty > 0 && sa.getQty() > 0) || (totalQty < 0 && sa.getQty() < 0),
                            "%s doesn't have the same sign as others in its group.", sa);
                }
                totalQty += sa.getQty();
            }

            // The 1e-7 tolerance absorbs floating point error in the sum. A group whose total lies
            // within ±1e-7 yields neither a supply nor a demand.
            if (totalQty > 1e-7) {
                supplies.add(createSupply(key, p, totalQty));
                continue;
            }

            if (totalQty < -1e-7) {
                // The total is negative here. createDemand receives it as it is.
                demands.add(createDemand(key, p, totalQty));
            }
        }

        // Safety stock adds one extra demand, but only when it is positive.
        if (p.getSafetyStock() > 0) {
            demands.add(new SsDemand(p));
        }

        return new MaterialChanges(p, supplies, demands);
    }

    /**
     * Vytvori demand na zaklade prijatych parametru.
     * @param key Klic, ktery pro modelovani demandu pouzivame. Java typ klice nam rika o co se jedna.
     * Samotna hodnota objektu byt muze, ale nemusi dulezita, viz vyse v kodu.
     * @param p Material.
     * @param totalQty Mnozstvi demandu. V adekvatni velikosti.
     * @return Vytvoreny demand.
     */
    protected Demand createDemand(Object key, @Nonnull Product p, double totalQty) {
        // Demands are built only for GOR and customer request keys. External activities with a
        // negative total therefore fail here. CrDemand takes its quantity from the request, not
        // from totalQty.
        Demand demand;
        if (key instanceof GeneralizedOrderRequest) {
            demand = new GorDemand((GeneralizedOrderRequest) key, p, -totalQty);
        } else if (key instanceof CustomerRequest) {
            demand = new CrDemand((CustomerRequest) key);
        } else {
            throw new IllegalStateException("Unknown demand source " + key);
        }
        return demand;
    }

    /**
     * Vytvori supply na zaklade prijatych parametru.
     * @param key Klic, ktery pro modelovani supplyu pouzivame. Java typ klice nam rika o co se jedna.
     * Samotna hodnota objektu byt muze, ale nemusi dulezita, viz vyse v kodu.
     * @param p Material.
     * @param totalQty Mnozstvi supplyu. V adekvatni velikosti.
     * @return Vytvoreny supply.
     */
    protected Supply createSupply(Object key, @Nonnull Product p, double totalQty) {
        // EXT_KEY is compared by identity. SrSupply takes its quantity from the request, not from
        // totalQty.
        Supply supply;
        if (key == EXT_KEY) {
            supply = new ExtSupply(p, totalQty);
        } else if (key instanceof GeneralizedOrderRequest) {
            supply = new GorSupply((GeneralizedOrderRequest) key, totalQty);
        } else if (key instanceof SupplyRequest) {
            supply = new SrSupply((SupplyRequest) key);
        } else {
            throw new IllegalStateException("Unknown supply source " + key);
        }
        return supply;
    }

    /**
     * Seskupi store activities podle jejich puvodcu.
     *
     * Puvodcem muze byt uzel produkcniho stromu, GOR, SR nebo null.
     */
    protected Multimap<Object, StoreActivity> groupSasByOriginator(@Nonnull Superplan superplan, @Nonnull Product p) {
        // Vytahnuti SA ze skladu.
        final StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.POSSIBLE_ESTIMATE_VIEW);

        // Rozdelit SA podle puvodcu do skupin.
        final Multimap<Object, StoreActivity> s = HashMultimap.create();
        for (StoreActivity sa : ss.getActivities(p)) {
            Object key = sa.getOriginator();
            // A null originator is replaced by the EXT_KEY sentinel, so createSupply can recognize
            // the group by identity.
            if (key == null) {
                key = EXT_KEY;
            } else if (key instanceof ProductionTreeNode) {
                // Nejblizsi nadrizeny GOR se stara o vsechny podrizene uzly.
                key = ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) key);
            }
            // HashMultimap keeps a set per key, so equal activities under one key are stored once.
            // Group order, and so the order of the lists, follows hashing.
            s.put(key, sa);
        }
        return s;
    }



}
