/*
 * Scores each planning with a Long read from one of two planning properties chosen by where the
 * planning starts. If its first planned action activity is on a workplace whose name is in the
 * configured set, the special key is read; otherwise, including when there is no planned action
 * activity, the normal key is read. Both properties must already be set on the planning by earlier
 * code.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Can be used to score operations and prefer specific workplaces.
 */
public class WorkplaceBasedScorer extends AbstractPlanningScorer<Long> 
{
	/**
	 * Empty by default, so until the setter is called every planning is scored from the normal
	 * key.
	 */
	private Set<String> speciallyHandledWorkplaces = Collections.emptySet();
	private String specialScoreKey;
	private String normalScoreKey;

	public WorkplaceBasedScorer() 
	{
		super("workplace_based_score");
	}

	public void setSpeciallyHandledWorkplaces(Collection<String> wps) 
	{
		Preconditions.checkNotNull(wps);
		// Copied into a hash set; workplace names are matched by string equality.
		this.speciallyHandledWorkplaces = Sets.newHashSet(wps);
	}

	public void setNormalScoreKey(String normalScoreKey) 
	{
		this.normalScoreKey = normalScoreKey;
	}

	public void setSpecialScoreKey(String specialScoreKey) 
	{
		this.specialScoreKey = specialScoreKey;
	}

	@Override
	protected Long getPlanningScore(Operation op, Operation.OperationPlanning planning) 
	{
		ActionActivity plannedAa = Util.getFirstPlannedAa(planning);
		final Long res;
		if (plannedAa != null && speciallyHandledWorkplaces.contains(plannedAa.getWorkplace().getName())) {
			res = (Long) planning.getProperty(specialScoreKey);
			// A missing value fails here with a NullPointerException naming the key and the
			// planning.
			Preconditions.checkNotNull(res, "%s score key not set for planning %s.", specialScoreKey, planning);
		} else {
			res = (Long) planning.getProperty(normalScoreKey);
			Preconditions.checkNotNull(res, "%s score key not set for planning %s.", normalScoreKey, planning);
		}
		return res;
	}
}
