package cz.dalteza.inplan.store;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Table;

import cz.dalteza.inplan.shop.Material;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PairingStoreView is store that provides pairing between two given StoreSchedules.
 * It is a view - it does not affect the input stores. It keeps cached activities
 * rather than dynamic activities.
 * <p>
 * The structure of the view is linked to the structure of the underlying stores
 * but not via listeners.
 */
public abstract class PairingStoreView extends AbstractStoreView {
    protected final StoreSchedule overridingSchedule;
    protected final StoreSchedule targetSchedule;
    /** Paired quantity of each overriding store activity per material. */
    private final Table<Material, StoreActivity, Double> overridingPairing;
    /**
     * Paired quantity of each target store activity per material. Unpaired targets record 0.
     */
    private final Table<Material, StoreActivity, Double> targetPairing;

    /**
     * Creates new pairing store view from two stores.
     * 
     * @param targetSchedule
     *            schedule whose activities are paired with the overriding ones
     * @param overridingSchedule
     *            schedule whose activities override the target ones
     */
    public PairingStoreView(StoreSchedule targetSchedule, StoreSchedule overridingSchedule) {
        // The materials come from the overriding schedule. The check below makes a mismatched
        // target schedule throw IllegalArgumentException.
        super(overridingSchedule.getMaterials(), Arrays.asList(overridingSchedule, targetSchedule));
        if (!overridingSchedule.getMaterials().equals(targetSchedule.getMaterials())) {
            throw new IllegalArgumentException("Transaction and Plantune schedules must have the same material sets.");
        }
        this.overridingSchedule = overridingSchedule;
        this.targetSchedule = targetSchedule;
        this.overridingPairing = HashBasedTable.create();
        this.targetPairing = HashBasedTable.create();
    }

    private static final class CachedSasBuilder {
        private final List<StoreActivity> cachedSas;
        private final PeekingIterator<StoreActivity> ovrSasIter;

        /**
         * Creates cache to which both overriding and target SAs are stored so that
         * it is time ordered and the overriding activity is before target activity.
         * @param cachedSas cache to which the SAs will be added in the correct order
         * @param overridingSas overriding SAs in time order
         */
        public CachedSasBuilder(List<StoreActivity> cachedSas, List<StoreActivity> overridingSas) {
            this.cachedSas = cachedSas;
            this.ovrSasIter = Iterators.peekingIterator(overridingSas.iterator());
            cachedSas.clear();
        }

        /**
         * Adds given target SA to the cache and all preceding overriding SAs in correct order.
         * @param tarSa target SA 
         */
        public void addTargetSa(StoreActivity tarSa) {
            // add all preceding overriding SAs
            while (ovrSasIter.hasNext() && ovrSasIter.peek().getTime() <= tarSa.getTime()) {
                // The <= places an overriding SA at the same time as a target before it.
                // Duplicates keep the schedule's own activities out of the cache.
                cachedSas.add((StoreActivity) ovrSasIter.next().duplicate());
            }
            // add the target SA itself
            cachedSas.add(tarSa);
        }

        /**
         * Adds all remaining overriding SAs to the cache.
         */
        public void flush() {
            // add the rest of the overriding SAs
            while (ovrSasIter.hasNext()) {
                cachedSas.add((StoreActivity) ovrSasIter.next().duplicate());
            }
        }
    }

    @Override
    protected void createCache(Material m) {
        // Drops this material's previous rows so SAs from an earlier build do not stay in the
        // tables.
        overridingPairing.rowKeySet().remove(m);
        targetPairing.rowKeySet().remove(m);

        // The builder clears the material's cached list.
        CachedSasBuilder cacheBuilder = new CachedSasBuilder(activities.get(m), overridingSchedule.getActivities(m));

        // Identity map: pairing keys match by reference, not by equals. Equal but distinct keys
        // get separate queues.
        Map<Object, PairingQueue> queues = Maps.newIdentityHashMap();
        for (StoreActivity sa : overridingSchedule.getActivities(m)) {
            Object pairingKey = getPairingKeyFromOverriding(sa);
            PairingQueue queue = queues.get(pairingKey);
            if (queue == null) {
                queue = new PairingQueue(overridingPairing, targetPairing);
                queues.put(pairingKey, queue);
            }
            queue.addOverriding(sa);
        }
        for (StoreActivity sa : targetSchedule.getActivities(m)) {
            Object relatedTarget = getPairingKeyFromTarget(sa);
            PairingQueue queue = queues.get(relatedTarget);
            // Targets with a null key or nothing of the same sign to pair stay in the cache
            // unchanged and record 0.
            if (relatedTarget == null || queue == null || !queue.hasSomethingFor(sa.getQty())) { // no corresponding SA to cancel
                cacheBuilder.addTargetSa((StoreActivity) sa.duplicate());
                targetPairing.put(m, sa, 0.0);
            } else {
                double newSaQty = queue.pairTarget(sa);
                // A result of 0 means the target is fully cancelled and left out of the cache.
                if (newSaQty != 0.0) {
                    // There is something left of the target SA - recreate it under
                    // new quantity and place it to the cache
                    InPlanMatReqStoreActivity newSa = new InPlanMatReqStoreActivity(sa.getStoreType(), sa.getTime(), sa.getMaterial(), newSaQty, ((InPlanStoreActivity)sa).getOwner());
                    cacheBuilder.addTargetSa(newSa);
                }
            }
        }
        // Update where the remaining overriding SA quantities go
        for (PairingQueue queue : queues.values()) {
            // Records a paired quantity for every overriding SA left in the queues, including 0
            // for ones never reached.
            queue.flush();
        }
        cacheBuilder.flush();
    }

    /**
     * Returns ordered list of SA keys in target table for given material.
     */
    public List<StoreActivity> getTargetPairingSortedKeys(Material m) {
        // The tables are filled only by createCache, so the cache for m is updated before reading.
        updateCache(m);
        return getPairingSortedKeys(targetPairing, m);
    }

    /**
     * Returns ordered list of SA keys in overriding table for given material.
     */
    public List<StoreActivity> getOverridingPairingSortedKeys(Material m) {
        updateCache(m);
        return getPairingSortedKeys(overridingPairing, m);
    }

    public Double getTargetPairing(StoreActivity sa) {
        updateCache(sa.getMaterial());
        // Returns null when sa is not in the row for its material.
        return targetPairing.get(sa.getMaterial(), sa);
    }

    public Double getOverridingPairing(StoreActivity sa) {
        updateCache(sa.getMaterial());
        return overridingPairing.get(sa.getMaterial(), sa);
    }

    /**
     * Private routine that returns sorted SA keys of a pairing table.
     * @param pairingTable the table to transform to the list
     * @param m material whose row is taken
     * @return sorted list of the SAs in the row
     */
    private static List<StoreActivity> getPairingSortedKeys(Table<Material, StoreActivity, Double> pairingTable, Material m) {
        Set<StoreActivity> saSet = pairingTable.row(m).keySet();
        List<StoreActivity> saList = Lists.newArrayListWithCapacity(saSet.size());
        // Copied so the sorted result does not depend on the table's live row view.
        saList.addAll(saSet);
        Collections.sort(saList);
        return saList;
    }

    public StoreSchedule getOverridingSchedule() {
        return overridingSchedule;
    }

    public StoreSchedule getTargetSchedule() {
        return targetSchedule;
    }

    /**
     * Returns some object that identifies possible pairings (Activities with same keys should be paired).
     * @param sa overriding SA
     * @return pairing key
     */
    protected abstract Object getPairingKeyFromOverriding(StoreActivity sa);

    /**
     * Returns some object that identifies possible pairings (Activities with same keys should be paired).
     * @param sa target SA
     * @return pairing key
     */
    protected abstract Object getPairingKeyFromTarget(StoreActivity sa);
}
