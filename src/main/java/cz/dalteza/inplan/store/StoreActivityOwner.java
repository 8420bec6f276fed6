package cz.dalteza.inplan.store;

import cz.dalteza.inplan.plan.Plan;

import java.util.List;

/**
 * Interface implemented by all classes which may own {@link InPlanStoreActivity in-plan store activities}.
 */
public interface StoreActivityOwner {

    /**
     * Sets plan of the activity - no matter whether this owner is an activity owner or anything else.
     */
    void setPlan(Plan plan);

    /**
     * Returns store activities associated with this activity owner.
     */
    List<? extends InPlanStoreActivity> getStoreActivities();
}
