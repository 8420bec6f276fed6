/*
 * Rebuild strategy that always reports a rebuild as needed and charges the target rebuild type's
 * own time, whatever the source type, request, action, workplace schedule or time.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Standard predictable strategy for rebuilding - always rebuild.
 */
public class AlwaysRebuildStrategy implements RebuildPlanningStrategy {

  @Override
  public boolean isRebuildNeeded(@Nullable RebuildType from, @Nonnull GeneralizedActionRequest gar, @Nonnull Action action, @Nonnull RebuildType to, @Nonnull WorkplaceSchedule wps, long time) {
    return true;
  }

  @Override
  public long getRebuildDuration(@Nullable RebuildType from, @Nonnull GeneralizedActionRequest gar, @Nonnull Action action, @Nonnull RebuildType to, @Nonnull WorkplaceSchedule wps, long time) {
    // A rebuild from a null source type costs the same as any other.
    return to.getTime();
  }
}
