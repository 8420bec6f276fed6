/*
 * Collects the activity additions and removals produced by one positioning attempt, together with
 * a success flag and a next possible time. A new result is ok, has no changes and has a next
 * possible time of Long.MAX_VALUE. The protected methods build the result, and callers read the
 * changes only when isOk is true.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.planning.ActivityChange;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class PositioningResult {

    private final List<ActivityChange> activityChanges;
    private boolean ok;
    private long nextPossibleTime;

    protected PositioningResult() {
        this.activityChanges = Lists.newArrayList();
        this.ok = true;
        this.nextPossibleTime = Long.MAX_VALUE;
    }

    /**
     * Removes the last change whatever its type and returns its activity, or null when the list is
     * empty.
     */
    protected WorkplaceActivity popActivity() {
        WorkplaceActivity res = null;
        int idx = activityChanges.size() - 1;
        if (idx >= 0) {
            res = (WorkplaceActivity) activityChanges.remove(idx).getActivity();
        }
        return res;
    }

    protected WorkplaceActivity peekActivity() {
        WorkplaceActivity res = null;
        int idx = activityChanges.size() - 1;
        if (idx >= 0) {
            res = (WorkplaceActivity) activityChanges.get(idx).getActivity();
        }
        return res;
    }

    protected void setNextPossibleTime(long nextPossibleTime) {
        this.nextPossibleTime = nextPossibleTime;
    }

    protected void addActivity(WorkplaceActivity wa) {
        activityChanges.add(new ActivityChange(wa, ActivityChange.ChangeType.ADDED));
    }

    protected void removeActivity(WorkplaceActivity wa) {
        activityChanges.add(new ActivityChange(wa, ActivityChange.ChangeType.REMOVED));
    }

    /**
     * Failure discards every collected change, so a failed result never carries a partial plan.
     */
    protected void setNok() {
        this.ok = false;
        activityChanges.clear();
    }

    public List<ActivityChange> getActivityChanges() {
        return activityChanges;
    }

    public boolean isOk() {
        return ok;
    }

    public long getNextPossibleTime() {
        return nextPossibleTime;
    }

    public void addActivityChanges(Collection<ActivityChange> actChanges) {
        activityChanges.addAll(actChanges);
    }

    /**
     * Cancels neighbouring changes on the same activity instance that have opposite types: [ADD a,
     * REMOVE a, ADD b] becomes [ADD b]. After a pair is cancelled, lastChange is reset, so [ADD b,
     * ADD a, REMOVE a, REMOVE b] ends as [ADD b, REMOVE b].
     */
    public void optimizeChanges() {
        if (isOk()) {
            ActivityChange lastChange = null;
            ListIterator<ActivityChange> iter = activityChanges.listIterator();
            while (iter.hasNext()) {
                ActivityChange change = iter.next();
                if (lastChange != null && lastChange.getActivity() == change.getActivity()
                        && lastChange.getChangeType() != change.getChangeType()) {
                    // eliminate both current change and last change from list
                    iter.remove();
                    // After the first remove, previous() returns the earlier change, and the
                    // second remove deletes it.
                    iter.previous(); // step back onto the last change
                    iter.remove();
                    lastChange = null;
                } else {
                    lastChange = change;
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("%s(%s)", getClass().getSimpleName(), activityChanges);
    }
}
