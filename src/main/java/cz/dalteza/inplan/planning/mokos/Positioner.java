package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;

/**
 * Simple positioner helps to position operations on a timeline.
 * 
 */
public interface Positioner {
	/**
	 * Positions an action on the timeline of the assigned workplace, with an additional flag.
	 * 
	 * @param gar
	 *            actiongram request to process
	 * @param action
	 *            action to find a place for
	 * @param plan
	 *            plan which contains all timelines
	 * @param assignedWp
	 *            an assigned workplace according to <tt>action</tt>
	 * @param earliestPos
	 *            earliest possible timestamp from which search starts
	 * @param earliestSearch
	 *            earliest possible timestamp (when the searching for the operation begins)
	 * @param force
	 *            additional positioning flag
	 * @return positioning result
	 */
	public PositioningResult position(GeneralizedActionRequest gar, Action action, Plan plan,
			Workplace assignedWp, long earliestPos, long earliestSearch, boolean force);

	/**
	 * Search earliest interval on a given timeline according to bounds.
	 * 
	 * @param gar
	 *            actiongram request to process
	 * @param action
	 *            action to find a place for
	 * @param plan
	 *            plan which contains all timelines
	 * @param assignedWp
	 *            an assigned workplace according to <tt>action</tt>
	 * @param earliestPos
	 *            earliest possible timestamp from which search starts
	 * @param earliestSearch
	 *            earliest possible timestamp (when the searching for the operation begins)
	 * @return positioning result
	 */
	public PositioningResult position(GeneralizedActionRequest gar, Action action, Plan plan,
			Workplace assignedWp, long earliestPos, long earliestSearch);

	/**
	 * Positions an action on the timeline of the assigned workplace.
	 * 
	 * @param gar
	 *            actiongram request to process
	 * @param action
	 *            action to find a place for
	 * @param plan
	 *            plan which contains all timelines
	 * @param assignedWp
	 *            an assigned workplace according to <tt>action</tt>
	 * @param earliestSearch
	 *            earliest possible timestamp (when the searching for the operation begins)
	 * @return positioning result
	 */
	public PositioningResult position(GeneralizedActionRequest gar, Action action, Plan plan,
			Workplace assignedWp, long earliestSearch);
}
