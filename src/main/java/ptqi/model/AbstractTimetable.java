/*
 * Base record holding a datetime interval plus separate workday, Saturday and Sunday capacities.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.Datetime;

public abstract class AbstractTimetable
{
	@Datetime
	public long			startTime;

	@Datetime
	public long			endTime;

	public double		capacityWorkDay;

	public double		capacitySaturday;

	public double		capacitySunday;

}
