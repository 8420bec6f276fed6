/*
 * Inherited interval and day-type capacities, keyed by workcenter name.
 */
package ptqi.model;

public class Timetable extends AbstractTimetable
{
	public String		workcenterName;

}
