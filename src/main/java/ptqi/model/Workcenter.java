/*
 * Workcenter definition with unit count and optional weekly capacity; an unset display order
 * defaults to Integer.MAX_VALUE, the largest int value.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.DefaultIntValue;
import cz.dalteza.inplan.tab.ann.DefaultStringValue;

import javax.annotation.Nullable;

public class Workcenter
{
	public String	workcenterName;

	@DefaultStringValue("")
	public String	workcenterDescription;

	@Nullable
	public Double	weekCapacity;

	public int		numOfUnits;

	@DefaultIntValue(Integer.MAX_VALUE)
	public int		workcenterOrder;

}
