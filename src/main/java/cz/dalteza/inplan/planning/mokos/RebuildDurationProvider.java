package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper interface that allow to have the {@link #isRebuildNeeded(cz.dalteza.inplan.shop.RebuildType, cz.dalteza.inplan.superplan.GeneralizedActionRequest, cz.dalteza.inplan.shop.Action, cz.dalteza.inplan.shop.RebuildType, cz.dalteza.inplan.plan.WorkplaceSchedule, long) }
 * call resolved to a check whether the two rebuild types differ.
 */
public interface RebuildDurationProvider extends RebuildPlanningStrategy {

    @Override
    default boolean isRebuildNeeded(@Nullable RebuildType from, @Nonnull GeneralizedActionRequest gar,
            @Nonnull Action action, @Nonnull RebuildType to, @Nonnull WorkplaceSchedule wps, long time) {
        // Compared by identity: a rebuild is needed whenever the two types are different objects.
        // Since 'to' is non-null, a null 'from' always needs one.
        return from != to; // The custom rule disabling needless rebuilds.
    }
}
