package ptqi.model;

/**
 * Capacity models on workplaces.
 *
 */
public class WorkplaceTimetable extends AbstractTimetable
{
	/**
	 * Capacity window of one workplace; Timetable holds the workcenter variant.
	 */
	public String		workplaceName;

}
