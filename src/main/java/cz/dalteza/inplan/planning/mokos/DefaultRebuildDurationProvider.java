/*
 * Gives each rebuild the fixed time of its target type. The source type, request, action, schedule
 * and time are all ignored.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;

import javax.annotation.Nonnull;

public class DefaultRebuildDurationProvider implements RebuildDurationProvider {

	@Override
	public long getRebuildDuration(RebuildType from, @Nonnull GeneralizedActionRequest gar, @Nonnull Action action,
			@Nonnull RebuildType to, @Nonnull WorkplaceSchedule wps, long time) {
		return to.getTime();
	}

}
