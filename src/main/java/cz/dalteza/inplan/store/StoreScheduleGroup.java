/*
 * Builds one schedule per StoreType over a shared material set. Four DefaultStoreSchedule
 * instances hold activities directly, and three views are stacked on them and on each other.
 * Callers fetch a schedule by type, and the group counts, lists, clears and bounds the plain
 * schedules as one.
 */
package cz.dalteza.inplan.store;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.util.TimeSpan;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Contains a group of {@link StoreSchedule}s sharing a common set of materials. Contained store schedules depend
 * on each other, therefore, modifying of one requires proper notifications to change the cached data.
 * 
 */
public class StoreScheduleGroup {

    /**
     * Holds every registered type, views included, and is read-only after construction.
     */
    private final Map<StoreType, StoreSchedule> schedules;
    /**
     * Holds only the four DefaultStoreSchedule instances, the same objects stored in schedules.
     */
    private final Map<StoreType, StoreSchedule> primitiveSchedules;

    public StoreScheduleGroup(Collection<Material> materials) {

        final EnumMap<StoreType, StoreSchedule> schds = Maps.newEnumMap(StoreType.class);
        final EnumMap<StoreType, StoreSchedule> primitiveSchds = Maps.newEnumMap(StoreType.class);

        // Types are visited in enum declaration order, and each view reads its sources from schds.
        // Each source type must therefore be declared before the view that uses it, or get returns
        // null and the view is built on null.
        for (StoreType type : StoreType.values()) {
            switch (type) {
            case EXTERNAL:
            case INPLAN_ACTUAL:
            case INPLAN_POSSIBLE:
            case TRANSACTION:
                // One instance goes into both maps, so activities added through getSchedule are
                // also seen by the primitive-only methods.
                final DefaultStoreSchedule ss = new DefaultStoreSchedule(materials);
                schds.put(type, ss);
                primitiveSchds.put(type, ss);
                break;
            case TRANSACTION_PAIRING_VIEW:
                schds.put(type,
                        new TransactionPairingStoreView(schds.get(StoreType.INPLAN_ACTUAL),
                                schds.get(StoreType.TRANSACTION)));
                break;
            case ACTUAL_ESTIMATE_VIEW:
                schds.put(type, new MergingStoreView(schds.get(StoreType.EXTERNAL),
                        schds.get(StoreType.TRANSACTION_PAIRING_VIEW)));
                break;
            case POSSIBLE_ESTIMATE_VIEW:
                schds.put(type, new EstimatePairingStoreView(schds.get(StoreType.INPLAN_POSSIBLE),
                        schds.get(StoreType.ACTUAL_ESTIMATE_VIEW)));
                break;
            // A type not listed here is left out of both maps, and getSchedule then rejects it.
            default:
                break;
            }
        }

        schedules = Collections.unmodifiableMap(schds);
        primitiveSchedules = Collections.unmodifiableMap(primitiveSchds);
    }

    public StoreSchedule getSchedule(final StoreType type) {
        final StoreSchedule schedule = schedules.get(type);
        // Null means the constructor did not register this type.
        if (schedule == null)
            throw new IllegalArgumentException("Unknown type " + type + " for " + this);
        return schedules.get(type);
    }

    /**
     * Returns store activities of all store schedules except {@link StoreView views}.
     */
    public Iterable<? extends Activity> primitiveActivities() {
        // The capacity covers every type, though only the primitive schedules are added.
        final List<Iterable<? extends Activity>> itrbls = Lists
                .<Iterable<? extends Activity>> newArrayListWithCapacity(StoreType.values().length);
        for (StoreSchedule ss : primitiveSchedules.values()) {
            itrbls.add(ss.activities());
        }
        // Guava concatenates the iterables lazily, so no activities are copied here.
        return Iterables.concat(itrbls);
    }

    public int getPrimitiveActivityCount() {
        int cnt = 0;
        for (StoreSchedule ss : primitiveSchedules.values())
            cnt += ss.getActivityCount();
        return cnt;
    }

    /**
     * Removes all store activities from all store schedules.
     */
    public void removeAllActivities() {
        // EnumMap iterates in declaration order. Given the constructor's ordering, each view comes
        // after the schedules it reads from, so its caches are refreshed once those are already
        // emptied.
        for (StoreSchedule ss : schedules.values()) {
            // Views are not emptied directly; only their caches are refreshed.
            if (ss instanceof AbstractStoreView) {
                AbstractStoreView asv = (AbstractStoreView) ss;
                asv.updateEveryCache();
            } else {
                ss.removeAllActivities();
            }
        }
    }

    public TimeSpan getTimeBounds() {
        final Iterable<TimeSpan> ssBounds = Iterables.transform(primitiveSchedules.values(),
                new Function<StoreSchedule, TimeSpan>() {
                    @Override
                    public TimeSpan apply(StoreSchedule from) {
                        return from.getTimeBounds();
                    }
                });
        // Bounds come only from the plain schedules, since the views draw on them.
        return TimeSpan.union(ssBounds);
    }

}
