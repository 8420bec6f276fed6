/*
 * Change in a named resource's availability at one datetime; an unset change defaults to zero.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.Datetime;
import cz.dalteza.inplan.tab.ann.DefaultDoubleValue;

/**
 * Resource availability changes.
 *
 */
public class SecondaryResourcesTimetable
{
	public String	resourceName;

	@Datetime
	public long		time;

	@DefaultDoubleValue(0)
	public double	qtyChange;

}
