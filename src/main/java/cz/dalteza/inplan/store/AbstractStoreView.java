/*
 * Implements a read-only store schedule whose per-material activity lists are derived from source
 * schedules through the abstract createCache. Every list read first calls updateCache, which
 * rebuilds a material's list only when the sum of the sources' version counters differs from this
 * view's own counter, and then stores that sum. Mutating methods throw
 * UnsupportedOperationException.
 */
package cz.dalteza.inplan.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.shop.Material;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

abstract class AbstractStoreView extends AbstractStoreSchedule {

    /**
     * Sources whose versions are summed; set to null once any source is not an
     * AbstractStoreSchedule.
     */
    private List<AbstractStoreSchedule> cacheUpdateSources = Lists.newArrayListWithCapacity(2);
    private boolean alwaysUpdate = false;

    protected AbstractStoreView(Set<? extends Material> materials, Collection<StoreSchedule> sources) {
        super(materials);
        this.activities = Maps.newHashMap();
        for (Material m : materials) {
            activities.put(m, Lists.<StoreActivity>newArrayList());
        }
        for (StoreSchedule ss : sources) {
            registerCacheUpdateSource(ss);
        }
    }

    protected abstract void createCache(Material material);

    private void registerCacheUpdateSource(StoreSchedule ss) {
        // A source without version counters cannot be checked, so the view switches permanently to
        // rebuilding on every access.
        if (alwaysUpdate || !(ss instanceof AbstractStoreSchedule)) {
            alwaysUpdate = true;
            this.cacheUpdateSources = null;
        } else {
            this.cacheUpdateSources.add((AbstractStoreSchedule) ss);
        }
    }

    /**
     * Synchronized on the view, so two threads do not rebuild it at once. Example: sources at
     * versions 3 and 4 give v = 7; if the stored version is not 7, the list is rebuilt and 7 is
     * stored. The stored version starts at 0, so sources still all at 0 cause no rebuild.
     */
    protected synchronized void updateCache(Material m) {
        if (alwaysUpdate) {
            createCache(m);
        } else {
            int v = 0;
            for (AbstractStoreSchedule ss : this.cacheUpdateSources) {
                // Source views refresh first so their counters include their own sources' changes
                // before being summed.
                if (ss instanceof AbstractStoreView) {
                    ((AbstractStoreView) ss).updateCache(m);  // necessary
                }
                v += ss.getVersion(m);
            }
            if (v != this.getVersion(m)) {
                createCache(m);
                setVersion(m, v);
            }
        }
    }

    protected void updateEveryCache() {
        for (Material m : activities.keySet()) {
            updateCache(m);
        }
    }

    @Override
    public void addActivities(Collection<? extends StoreActivity> activities) {
        throw new UnsupportedOperationException("Cannot modify store view.");
    }

    @Override
    public void addActivity(StoreActivity activity) {
        throw new UnsupportedOperationException("Cannot modify store view.");
    }

    @Override
    public boolean removeActivity(StoreActivity activity) {
        throw new UnsupportedOperationException("Cannot modify store view.");
    }

    @Override
    public void removeActivities(Collection<? extends StoreActivity> activities) {
        throw new UnsupportedOperationException("Cannot modify store view.");
    }

    @Override
    public void removeAllActivities() {
        throw new UnsupportedOperationException("Cannot modify store view.");
    }

    @Override
    protected List<StoreActivity> getMatActList(Material material) {
        // Refreshes the material's list before the lookup, so every inherited query sees current
        // data.
        updateCache(material);
        return super.getMatActList(material);
    }

    @Override
    protected List<StoreActivity> getMatActList(StoreActivity activity) {
        if (activity != null)  updateCache(activity.getMaterial());
        return super.getMatActList(activity);
    }

    @Override
    protected Collection<List<StoreActivity>> getMatActLists() {
        // Refreshes every material before handing out the lists.
        updateEveryCache();
        return super.getMatActLists();
    }

    @Override
    public Iterator<StoreActivity> activitiesIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<StoreActivity> sortedActivitiesIterator() {
        updateEveryCache();
        return super.sortedActivitiesIterator();
    }
}
