/*
 * Provides the shared read logic for a store schedule that keeps, per material, a list of store
 * activities whose quantities are summed into a running stock balance, and it relies on each list
 * being in ascending time order. Queries such as getQ, isBelow and getInfTimeQty walk one list and
 * add up quantities. The quantity iterators turn a list into (time, balance) tuples, and
 * findAvailabilityTime sweeps several of them through a priority queue. Subclasses must assign the
 * activities map before any query runs, and every list read goes through getMatActList or
 * getMatActLists, which subclasses can override to refresh data first. A per-material version
 * counter lets subclasses detect changes to a material's list.
 */
package cz.dalteza.inplan.store;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.AbstractComparableIterator;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.JointIterator;
import cz.dalteza.inplan.util.SimpleComparableIterator;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

abstract class AbstractStoreSchedule implements StoreSchedule {

    /**
     * Activity list per material. It is never assigned in this class, so a subclass has to fill it
     * before any query, and each list is read as if sorted by ascending time.
     */
    protected Map<Material,List<StoreActivity>> activities;

    /**
     * Change counter per material, keyed by object identity rather than equals. The constructor
     * creates one at zero for each given material, and the version methods throw
     * IllegalArgumentException for any other material.
     */
    private final Map<Material,AtomicInteger> matActListVers = Maps.newIdentityHashMap();




    protected AbstractStoreSchedule(Collection<? extends Material> materials) {
        for (Material m : materials) {
            matActListVers.put(m, new AtomicInteger());
        }
    }

    /**
     * Sums quantities up to time and stops at the first later activity, which relies on time
     * order; inclusive decides whether activities exactly at time count. Example: +3 at 5 and +2
     * at 10 give 3 for time 10 exclusive and 5 inclusive.
     */
    @Override
    public double getQ(Material material, long time, boolean inclusive) {
        List<StoreActivity> matList = getMatActList(material);
        double q = 0d;
        for (StoreActivity a : matList) {
            if (a.getTime() > time || a.getTime() == time && !inclusive) {
                break;
            }
            q += a.getQty();
        }
        return q;
    }

    /**
     * Returns the live values view of the map, so later changes to the map show through it.
     */
    protected Collection<List<StoreActivity>> getMatActLists() {
        return activities.values();
    }

    /**
     * Collects the list of each requested material; an unknown material makes getMatActList throw
     * IllegalStateException.
     */
    protected Collection<List<StoreActivity>> getMatActLists(Set<Material> mats) {
        Collection<List<StoreActivity>> actLists = Sets.newHashSet();
        for (Material mat : mats) {
            actLists.add(getMatActList(mat));
        }
        return actLists;
    }

    /**
     * Throws rather than returning null, so callers never receive a missing list.
     */
    protected List<StoreActivity> getMatActList(Material material) {
        List<StoreActivity> matList = activities.get(material);
        if (matList == null) {
            throw new IllegalStateException("Unknown material "+material);
        }
        return matList;
    }

    /**
     * Same lookup keyed by the activity's material; a null activity is rejected before the lookup.
     */
    protected List<StoreActivity> getMatActList(StoreActivity activity) {
        if (activity == null) {
            throw new IllegalStateException("Activity cannot be null.");
        }
        List<StoreActivity> matList = activities.get(activity.getMaterial());
        if (matList == null) {
            throw new IllegalStateException("Unknown material in "+activity);
        }
        return matList;
    }



    @Override
    public List<StoreActivity> getActivities(Material material) {
        // Read-only wrapper over the live list, so later changes to the schedule show through it.
        return Collections.unmodifiableList(getMatActList(material));
    }

    @Override
    public int getActivityCount() {
        // Full pass over all material lists on every call.
        int cnt = 0;
        for (List<StoreActivity> as : getMatActLists()) {
            cnt += as.size();
        }
        return cnt;
    }



    @Override
    public Set<Material> getMaterials() {
        // Live key set of the activity map, not a copy.
        return activities.keySet();
    }



    @Override
    public MaterialQuotas getInitialBackwardQuotas(Collection<Material> materials, long time) {
        return getInitialBackwardQuotas(materials, time, Predicates.<StoreActivity>alwaysTrue());
    }
    @Override
    public MaterialQuotas getInitialBackwardQuotas(Collection<Material> materials, long time, Predicate<StoreActivity> saPredicate) {
        // Passes UNSET_DATE as horizon base and a null treatment.
        return getInitialBackwardQuotas(materials, time, GeneralizedRequest.UNSET_DATE, null, saPredicate);
    }
    @Override
    public MaterialQuotas getInitialBackwardQuotas(Collection<Material> materials, long time,
            long matHorizonBase, MatHorizonTreatment matHorizonTreatment, Predicate<StoreActivity> saPredicate) {

        return new BackwardMaterialQuotas(
                materials, time, matHorizonBase, matHorizonTreatment, this, saPredicate);
    }
    @Override
    public MaterialQuotas getInitialForwardQuotas(Collection<Material> materials, long time) {
        return getInitialForwardQuotas(materials, time, Predicates.<StoreActivity>alwaysTrue());
    }
    @Override
    public MaterialQuotas getInitialForwardQuotas(Collection<Material> materials, long time, Predicate<StoreActivity> saPredicate) {
        return getInitialForwardQuotas(materials, time, GeneralizedRequest.UNSET_DATE, null, saPredicate);
    }
    @Override
    public MaterialQuotas getInitialForwardQuotas(Collection<Material> materials, long time,
            long matHorizonBase, MatHorizonTreatment matHorizonTreatment, Predicate<StoreActivity> saPredicate) {

        return new ForwardMaterialQuotas(
                materials, time, matHorizonBase, matHorizonTreatment, this, saPredicate);
    }

    /**
     * Yields the same sorted sequence as sortedActivities. Each iterator() call builds a new
     * JointStoreActsIterator, so the Iterable can be looped more than once.
     */
    @Override
    public Iterable<StoreActivity> activities() {
        return new Iterable<StoreActivity>() {
            @Override
            public Iterator<StoreActivity> iterator() {
                return sortedActivitiesIterator();
            }
        };
    }

    /**
     * The set is captured and read again on each iterator() call.
     */
    @Override
    public Iterable<StoreActivity> activities(final Set<Material> materials) {
        return new Iterable<StoreActivity>() {
            @Override
            public Iterator<StoreActivity> iterator() {
                return sortedActivitiesIterator(materials);
            }
        };
    }

    /**
     * Unsorted walk: material lists in map order, each list front to back.
     */
    @Override
    public Iterator<StoreActivity> activitiesIterator() {
        return new AllActivitiesIterator();
    }

    /**
     * Flattens the material lists one after another. hasNext prefetches into next, so repeated
     * hasNext calls do not skip elements.
     */
    private class AllActivitiesIterator implements Iterator<StoreActivity> {

        /**
         * Taken when the iterator is created, so any refresh done by getMatActLists happens at
         * that moment, not on each step.
         */
        Iterator<List<StoreActivity>> matIt = getMatActLists().iterator();
        Iterator<StoreActivity> saIt;

        StoreActivity next = null;

        @Override
        public boolean hasNext() {
            if (next != null) {
                return true;
            } else do {
                if (saIt != null && saIt.hasNext()) {
                    next = saIt.next();
                    return true;
                } else if (matIt.hasNext()) {
                    saIt = matIt.next().iterator();
                } else {
                    saIt = null;
                }
            } while (saIt != null);
            return false;
        }

        @Override
        public StoreActivity next() {
            // Lets next() work without a prior hasNext() call.
            if (next == null) hasNext();
            if (next == null) throw new NoSuchElementException();
            StoreActivity sa = next;
            next = null;
            return sa;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    @Override
    public Iterable<StoreActivity> sortedActivities() {
        return new Iterable<StoreActivity>() {
            @Override
            public Iterator<StoreActivity> iterator() {
                return sortedActivitiesIterator();
            }
        };
    }

    @Override
    public Iterator<StoreActivity> sortedActivitiesIterator() {
        // Hands one positioned iterator per material list to the joint iterator, each starting at
        // its first element.
        return new JointStoreActsIterator(this.getMatActLists());
    }

    private Iterator<StoreActivity> sortedActivitiesIterator(Set<Material> materials) {
        return new JointStoreActsIterator(this.getMatActLists(materials));
    }

    @Override
    public Iterator<StoreActivity> sortedActivitiesIteratorFrom(long time) {
        // Each list starts at its first activity with time at or after the given time.
        return new JointStoreActsIterator(this.getMatActLists(), time);
    }

    @Override
    public Iterator<StoreActivity> sortedActivitiesIteratorFrom(Material material, long time) {
        // the given time is not taken into account here
        return this.getMatActList(material).iterator();
    }

    /**
     * Comparable iterator over one material's list that begins at a computed index instead of
     * index zero.
     */
    private static class StoreActivitiesIterator extends SimpleComparableIterator<StoreActivity> {

        public StoreActivitiesIterator(List<StoreActivity> acts, long start) {
            super(acts.listIterator(getStartIdx(acts, start)));
        }

        /**
         * Linear scan for the index of the first activity at or after start. If all are earlier it
         * returns the list size, giving an empty iterator. Example: times 5, 10, 15 with start 10
         * give index 1.
         */
        private static int getStartIdx(List<StoreActivity> acts, long start) {
            int idx = 0;
            for (int i=0; i<acts.size(); ++i) {
                StoreActivity a = acts.get(i);
                if (a.getTime() >= start) {
                    break;
                } else {
                    idx++;
                }
            }
            return idx;
        }

    }

    /**
     * Joint iterator whose parts are one StoreActivitiesIterator per list; Long.MIN_VALUE as start
     * includes every activity.
     */
    private static class JointStoreActsIterator extends JointIterator<StoreActivity> {

        public JointStoreActsIterator(Collection<List<StoreActivity>> actLists) {
            super(createIterators(actLists, Long.MIN_VALUE));
        }
        public JointStoreActsIterator(Collection<List<StoreActivity>> actLists, long start) {
            super(createIterators(actLists, start));
        }

        private static Set<AbstractComparableIterator<StoreActivity>> createIterators(
                Collection<List<StoreActivity>> actLists, long start) {

            Set<AbstractComparableIterator<StoreActivity>> iters = Sets.newHashSet();
            for (List<StoreActivity> acts : actLists) {
                SimpleComparableIterator<StoreActivity> newIt =
                        new StoreActivitiesIterator(acts, start);
                iters.add(newIt);
            }
            return iters;
        }

    }

    /** Returns the iterable over material quantities. */
    @Override
    public Iterable<Tuple<Long,Double>> quantities(Material material) {
        return quantities(material, true);
    }
    @Override
    public Iterable<Tuple<Long,Double>> quantities(Material material, boolean aggregate) {
        return quantities(material, aggregate, Long.MIN_VALUE);
    }
    @Override
    public Iterable<Tuple<Long,Double>> quantities(final Material material, long time) {
        return quantities(material, true, time);
    }
    @Override
    public Iterable<Tuple<Long,Double>> quantities(final Material material, final boolean aggregate, final long time) {
        // Calls quantityIterator on every iterator() call, so each loop reads the list as it is
        // then.
        return new Iterable<Tuple<Long,Double>>() {
            @Override
            public Iterator<Tuple<Long, Double>> iterator() {
                return quantityIterator(material, aggregate, time);
            }
        };
    }
    /** Returns the iterator over material quantities. */
    @Override
    public Iterator<Tuple<Long,Double>> quantityIterator(Material material) {
        return quantityIterator(material, true);
    }
    @Override
    public Iterator<Tuple<Long,Double>> quantityIterator(Material material, long time) {
        return quantityIterator(material, true, time);
    }
    @Override
    public Iterator<Tuple<Long,Double>> quantityIterator(Material material, boolean aggregate) {
        return quantityIterator(material, aggregate, Long.MIN_VALUE);
    }
    @Override
    public Iterator<Tuple<Long,Double>> quantityIterator(Material material, boolean aggregate, long time) {
        // aggregate gives one tuple per distinct time, otherwise one tuple per activity.
        if (aggregate) {
            return new AggregatingMaterialQuantityIterator(getMatActList(material).iterator(), time);
        } else {
            return new MaterialQuantityIterator(getMatActList(material).iterator(), time);
        }
    }

    /**
     * Yields (time, running balance) after each activity at or after start. These follow a (start,
     * balance before start) tuple when no activity falls exactly on start.
     */
    private static class MaterialQuantityIterator implements Iterator<Tuple<Long,Double>> {

        private final Iterator<StoreActivity> saIter;
        private double qty;
        private long initialTime;
        private StoreActivity nextSa;

        public MaterialQuantityIterator(Iterator<StoreActivity> iterator, long start) {
            saIter = iterator;
            qty = 0d;
            initialTime = start;
            nextSa = null;

            // Folds every activity earlier than start into qty and keeps the first one at or after
            // start in nextSa, or null if there is none.
            while (saIter.hasNext()) {
                nextSa = saIter.next();
                if (nextSa.getTime() >= start) {
                    break;
                } else {
                    qty += nextSa.getQty();
                    nextSa = null;
                }
            }

            // Suppresses the initial tuple when an activity sits exactly at start, because that
            // activity's own tuple already carries time start. Example: +3 at 5 and +2 at 10:
            // start 7 yields (7,3) then (10,5); start 10 yields only (10,5). With Long.MIN_VALUE
            // as start no initial tuple appears.
            if (nextSa != null && nextSa.getTime() == start) {
                initialTime = Long.MIN_VALUE;
            } else {
                initialTime = start;
            }
        }

        @Override
        public boolean hasNext() {
            // initialTime above Long.MIN_VALUE means the initial tuple is still pending.
            return nextSa != null || initialTime > Long.MIN_VALUE || saIter.hasNext();
        }

        @Override
        public Tuple<Long, Double> next() {
            if (initialTime > Long.MIN_VALUE) {
                Tuple<Long,Double> res = Tuple.create(initialTime, qty);
                initialTime = Long.MIN_VALUE;
                return res;
            } else {
                // Consumes the prefetched activity first, then reads on from the source.
                StoreActivity sa = nextSa != null ? nextSa : saIter.next();
                nextSa = null;
                qty += sa.getQty();
                return new Tuple<>(sa.getTime(), qty);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Merges activities sharing a time into one tuple. When a start is given, it always emits
     * (start, balance including activities at start) first.
     */
    private static class AggregatingMaterialQuantityIterator implements Iterator<Tuple<Long,Double>> {

        private final Iterator<StoreActivity> saIter;
        private double qty;
        private StoreActivity nextActivity;
        private long initialTime;

        public AggregatingMaterialQuantityIterator(Iterator<StoreActivity> iterator, long start) {
            saIter = iterator;
            initialTime = start;
            qty = 0d;
            // Folds activities at or before start, inclusive unlike the non-aggregating variant,
            // and holds the first later one. With Long.MIN_VALUE nothing is folded, no initial
            // tuple is emitted and the first activity is just prefetched.
            if (start > Long.MIN_VALUE) {
                StoreActivity sa = null;
                while (saIter.hasNext()) {
                    sa = saIter.next();
                    if (sa.getTime() > start) {
                        break;
                    } else {
                        qty += sa.getQty();
                        sa = null;
                    }
                }
                nextActivity = sa;
            } else {
                nextActivity = saIter.hasNext() ? saIter.next() : null;
            }
        }

        @Override
        public boolean hasNext() {
            return nextActivity != null || initialTime > Long.MIN_VALUE || saIter.hasNext();
        }

        @Override
        public Tuple<Long, Double> next() {
            if (initialTime > Long.MIN_VALUE) {
                Tuple<Long,Double> res = Tuple.create(initialTime, qty);
                initialTime = Long.MIN_VALUE;
                return res;
            } else {
                if (nextActivity == null) throw new NoSuchElementException();
                long time = nextActivity.getTime();
                // Adds the held activity and keeps pulling while times match. The loop leaves the
                // first activity of the next time in nextActivity, or null when the source ends.
                // Example: +3 at 5, -1 at 5, +2 at 10 give (5,2) then (10,4).
                do {
                    qty += nextActivity.getQty();
                    nextActivity = null;
                } while (saIter.hasNext() && (nextActivity = saIter.next()).getTime() == time);
                return new Tuple<>(time, qty);
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Tracks the running balance and returns true at the first activity at or after ignoreUntil
     * where the balance is below refQty. It compares through Comparators.compare with a 1e-7
     * tolerance argument, and balances after earlier activities are summed but not tested. An
     * empty list is judged by balance 0. Example: +5 at 1, -8 at 3, refQty 0: ignoreUntil 2 gives
     * true at time 3, ignoreUntil 4 gives false.
     */
    @Override
    public boolean isBelow(Material material, double refQty, long ignoreUntil) {
        // Non-finite reference quantities are rejected before any comparison.
        if (Double.isInfinite(refQty) || Double.isNaN(refQty)) {
            throw new IllegalStateException("Given reference qty is infinite or NaN: "+refQty);
        }
        List<StoreActivity> actList = getMatActList(material);
        double q = 0d;
        if (actList.isEmpty() && Comparators.compare(q, refQty, 1e-7) < 0) {
            return true;
        }
        for (StoreActivity sa : actList) {
            q += sa.getQty();
            if (sa.getTime() >= ignoreUntil && Comparators.compare(q, refQty, 1e-7) < 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBelowInfTime(Material material, double refQty) {
        // Compares only the final balance after all activities, ignoring any dip in between.
        return Comparators.compare(getInfTimeQty(material), refQty, 1e-7) < 0;
    }

    @Override
    public boolean isNegative(Material material) {
        // Tests every activity, since no time is below Long.MIN_VALUE.
        return isBelow(material, 0d, Long.MIN_VALUE);
    }

    @Override
    public boolean isNegativeInfTime(Material material) {
        return isBelowInfTime(material, 0d);
    }

    @Override
    public double getInfTimeQty(Material material) {
        List<StoreActivity> actList = getMatActList(material);
        double qty = 0d;
        for (StoreActivity sa : actList) {
            qty += sa.getQty();
        }
        return qty;
    }

    @Override
    public boolean containsActivity(StoreActivity act) {
        // Checks the material key first, so an unknown material yields false instead of
        // getMatActList's exception.
        if (!activities.containsKey(act.getMaterial())) {
            return false;
        }
        return getMatActList(act).contains(act);
    }

    /**
     * Uses the first and last time of each non-empty list, relying on time order. With no
     * activities at all it passes Long.MAX_VALUE as start and Long.MIN_VALUE as end.
     */
    @Override
    public TimeSpan getTimeBounds() {
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (List<StoreActivity> matList : getMatActLists()) {
            if (matList.size() > 0) {
                long aStart = matList.get(0).getTime();
                long aEnd = matList.get(matList.size()-1).getTime();
                if (aStart < start) start = aStart;
                if (aEnd > end) end = aEnd;
            }
        }
        return TimeSpan.fromStartEnd(start, end);
    }

    /**
     * Sweeps the aggregated balance curves of all required materials in time order from start. It
     * returns the time at which the last material reached its required quantity while all others
     * still held theirs, Long.MAX_VALUE if the curves end first, and start for an empty map.
     * Example: A needs 5 with balances (0,3),(4,6), B needs 2 with (0,1),(6,2); A becomes
     * available at 4 and B at 6, so the result is 6.
     */
    @Override
    public long findAvailabilityTime(long start, @Nonnull Map<Material,Double> requiredQties) {
        int n = requiredQties.size();
        PriorityQueue<MaterialAvailabilityState> queue =
                new PriorityQueue<>(MaterialAvailabilityState.COMPARATOR);
        // availCnt counts materials whose current balance meets the requirement; the loop stops as
        // soon as it equals the number of materials.
        int availCnt = 0;
        long availTime = start;
        for (Map.Entry<Material,Double> mq : requiredQties.entrySet()) {
            MaterialAvailabilityState ms =
                    new MaterialAvailabilityState(mq, start, this);
            // Each state is primed with its first tuple before queuing, so the comparator sees a
            // real time and availability.
            ms.fetchNext();
            queue.add(ms);
        }
        while (availCnt<n && !queue.isEmpty()) {
            MaterialAvailabilityState ms = queue.remove();
            if (ms.becameUnavailable()) {
                availCnt--;
            } else if (ms.becameAvailable()) {
                availCnt++;
                availTime = ms.t;
            }
            // A state whose iterator is exhausted leaves the queue with its last availability, so
            // a material that was available stays counted.
            if (ms.fetchNext()) {
                queue.add(ms);
            }
        }
        if (queue.isEmpty() && availCnt<n) {
            return Long.MAX_VALUE;
        } else {
            return availTime;
        }
    }

    /**
     * Per-material cursor over the aggregated balance from start. It remembers whether the balance
     * met reqQty at the current and the previous tuple.
     */
    private static class MaterialAvailabilityState {

        private final Material material;
        private final double reqQty;
        private final Iterator<Tuple<Long,Double>> iter;
        private long t;
        private boolean available;
        private boolean prevAvailable;

        private MaterialAvailabilityState(Map.Entry<Material,Double> matQty, long start, StoreSchedule schedule) {
            this.material = matQty.getKey();
            this.reqQty = matQty.getValue();
            this.iter = schedule.quantityIterator(this.material, true, start);
        }

        private boolean fetchNext() {
            if (!iter.hasNext())
                return false;
            Tuple<Long,Double> next = iter.next();
            this.t = next.getFirst();
            double qty = next.getSecond();
            prevAvailable = available;
            // Met means balance at least reqQty, with no tolerance.
            available = reqQty <= qty;
            return true;
        }

        private boolean becameAvailable() {
            return !prevAvailable && available;
        }
        private boolean becameUnavailable() {
            return prevAvailable && !available;
        }

        private static final Comparator<MaterialAvailabilityState> COMPARATOR =
                new QueueComparator();

        /**
         * Orders by time first. At equal times the tie rule counts losses before gains, so a
         * handover at one instant is not taken as joint availability; the material name settles
         * any remaining tie.
         */
        private static class QueueComparator implements Comparator<MaterialAvailabilityState> {
            @Override
            public int compare(MaterialAvailabilityState o1, MaterialAvailabilityState o2) {
                int res = Long.compare(o1.t, o2.t);
                if (res != 0) return res;
                // prefer ending availability over beginning it
                res = Boolean.compare(o2.prevAvailable, o1.prevAvailable);
                if (res != 0) return res;
                // otherwise compare by material name
                res = o1.material.getName().compareTo(o2.material.getName());
                return res;
            }
        }

    }



    /**
     * Overwrites the counter; views use it to store the source version sum they last built from.
     */
    protected void setVersion(Material m, int newVersion) {
        AtomicInteger ver = matActListVers.get(m);
        if (ver == null) {
            throw new IllegalArgumentException("Uknown material to set version for.");
        }
        ver.set(newVersion);
    }

    protected int getVersion(Material m) {
        AtomicInteger ver = matActListVers.get(m);
        if (ver == null) {
            throw new IllegalArgumentException("Uknown material to get version for.");
        }
        return ver.get();
    }

    /**
     * Increments and returns the new value, which changes the version sum seen by any view built
     * on this schedule.
     */
    protected int bumpVersion(Material m) {
        AtomicInteger ver = matActListVers.get(m);
        if (ver == null) {
            throw new IllegalArgumentException("Uknown material to bump version for.");
        }
        return ver.incrementAndGet();
    }

    /**
     * Increments the counter of every material known since construction.
     */
    protected void bumpAllVersions() {
        for (AtomicInteger v : matActListVers.values()) {
            v.incrementAndGet();
        }
    }
}
