/*
 * Pairs an Activity with whether it was added or removed, and rejects null for either at
 * construction. It renders as the activity prefixed by "+" or "-". Equality needs both the same
 * activity and the same change type, so adding and removing one activity are distinct changes.
 */
package cz.dalteza.inplan.planning;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.Activity;

import javax.annotation.Nonnull;

/** Represents a single Activity change. */
public class ActivityChange {

    /** Type of the change. */
    public enum ChangeType {
        /** An Activity was added. */
        ADDED,
        /** An Activity was removed. */
        REMOVED
    }

    /** Changed Activity. */
    @Nonnull
    private final Activity activity;
    /** Type of the change. */
    @Nonnull
    private final ChangeType changeType;

    /**
     * Constructor.
     * @param activity
     */
    public ActivityChange(Activity activity, ChangeType changeType) {
        // Checkpoints throw NullPointerException early, so the getters, toString, equals and
        // hashCode can use both fields without null checks.
        this.activity = Preconditions.checkNotNull(activity, "Activity in ActivityChange must not be null.");
        this.changeType = Preconditions.checkNotNull(changeType, "ChangeType in ActivityChange must not be null.");
    }

    /** Getter */
    @Nonnull
    public Activity getActivity() {
        return activity;
    }

    /** Getter */
    @Nonnull
    public ChangeType getChangeType() {
        return changeType;
    }

    @Override
    public String toString() {
        switch (changeType) {
            case ADDED:
                return "+ " + activity.toString();

            case REMOVED:
                return "- " + activity.toString();

            // The two current constants never reach this branch; it only runs if ChangeType gains
            // a value with no case here.
            default:
                return "? " + activity.toString();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ActivityChange)) {
            return false;
        }

        ActivityChange that = (ActivityChange) o;

        return (activity.equals(that.activity)) && (changeType == that.changeType);
    }

    @Override
    public int hashCode() {
        int result = activity.hashCode();
        // Mixes in the change type so that hashCode stays consistent with equals, which compares
        // both fields.
        result = 31 * result + changeType.hashCode();
        return result;
    }
}
