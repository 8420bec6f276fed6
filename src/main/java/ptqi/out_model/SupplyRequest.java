/*
 * Output supply row keyed by order and material, with datetime due date and state.
 */
package ptqi.out_model;

import cz.dalteza.inplan.tab.ann.Datetime;

public class SupplyRequest
{
	public String	orderName;

	public String	materialName;

	@Datetime
	public long		dueDate;

	public double	qty;

	public String	state;
}
