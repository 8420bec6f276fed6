package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Strategy for the planning of rebuild operations on workplaces.
 */
public interface RebuildPlanningStrategy {

    /**
     * Determines if a rebuild is needed when the workplace has the current
     * rebuild type 'from'.
     *
     * @param from The current rebuild type of the workplace.
     * @param gar The generalized action request the current operation is a
     * candidate for.
     * @param action The action that is about to be scheduled.
     * @param to The new rebuild type for the operation.
     * @param wps The workplace schedule that is considered as candidate for the
     * call.
     * @param time The time that the call is made in.
     * @return True if the rebuild is needed.
     */
    boolean isRebuildNeeded(@Nullable RebuildType from, @Nonnull GeneralizedActionRequest gar,
            @Nonnull Action action, @Nonnull RebuildType to, @Nonnull WorkplaceSchedule wps, long time);

    /**
     * Returns the duration of the rebuild phase between the 'from' and 'to'
     * rebuild types.
     *
     * @param from The current rebuild type of the workplace.
     * @param gar The generalized action request the current operation is a
     * candidate for.
     * @param action The action that is about to be scheduled.
     * @param to The new rebuild type for the operation.
     * @param wps The workplace schedule that is considered as candidate for the
     * call.
     * @param time The time that the call is made in.
     * @return The duration of the rebuild operation that is needed before
     * scheduling the 'action' part of the mo.
     */
    long getRebuildDuration(@Nullable RebuildType from, @Nonnull GeneralizedActionRequest gar,
            @Nonnull Action action, @Nonnull RebuildType to, @Nonnull WorkplaceSchedule wps, long time);
}
