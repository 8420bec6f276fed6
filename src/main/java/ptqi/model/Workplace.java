package ptqi.model;

import cz.dalteza.inplan.tab.ann.DefaultIntValue;
import cz.dalteza.inplan.tab.ann.DefaultStringValue;

import javax.annotation.Nullable;

/**
 * Workplaces.
 *
 */
public class Workplace
{
	public String	workplaceName;

	/**
	 * Defaults to an empty string; weekCapacity may be null and workplaceOrder defaults to
	 * Integer.MAX_VALUE.
	 */
	@DefaultStringValue("")
	public String	workplaceDescription;

	/** Workcenter which the resource belongs to */
	public String	workcenterName;

	/** Capacity in the standard week for the workplace */
	@Nullable
	public Double	weekCapacity;

	/** Workplace display order */
	@DefaultIntValue(Integer.MAX_VALUE)
	public int		workplaceOrder;

}
