package cz.dalteza.inplan.store;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Material;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * MergingStoreView is view of a store that contains activities from other
 * stores. Activities for particular materials are merged in the store view but
 * not in the underlying stores.
 * <p>
 * The structure of the view is linked to the structure of the underlying stores
 * but not via listeners.
 */
public class MergingStoreView extends AbstractStoreView {
    /**
     * Store schedules merged in the view.
     */
    private final Collection<StoreSchedule> storeSchedules;

    /**
     * Creates new merged store view from multiple stores.
     * 
     * @param schedules
     *            collection of store schedules to be merged in the view
     */
    public MergingStoreView(Collection<StoreSchedule> schedules) {
        // The material set comes from the first schedule only. An empty collection throws
        // NoSuchElementException.
        super(schedules.iterator().next().getMaterials(), schedules);
        this.storeSchedules = schedules;
    }

    /**
     * Creates new merged store view from multiple stores.
     * 
     * @param schedules
     *            variable number of store schedules to be merged in the view
     */
    public MergingStoreView(StoreSchedule... schedules) {
        this(Lists.newArrayList(schedules));
    }

    @Override
    protected void createCache(Material m) {
        List<StoreActivity> actList = activities.get(m);
        // The cache is rebuilt from scratch. Without clearing, every rebuild would add the
        // activities again.
        actList.clear();
        for (StoreSchedule ss : storeSchedules) {
            actList.addAll(ss.getActivities(m));
        }
        // Sorted with StoreActivity's natural order, so activities from all schedules interleave
        // in that order.
        Collections.sort(actList);
    }

    @Override
    public StoreSchedule copyStoreStructure() {
        // Copied into a new list because Collections2.transform is a lazy view and would copy the
        // structures again on every iteration.
        return new MergingStoreView(Lists.newArrayList(Collections2.transform(storeSchedules, new Function<StoreSchedule, StoreSchedule>() {
            @Override
            public StoreSchedule apply(StoreSchedule from) {
                return from.copyStoreStructure();
            }
        })));
    }
}
