/*
 * Input manufacturing order for a product alternative and quantity, tagged with a custom due-date
 * error key.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.CustomError;
import cz.dalteza.inplan.tab.ann.Datetime;

import javax.annotation.Nullable;

/**
 * Manufacturing orders.
 *
 */
public class ManufOrder
{
	public String	orderName;

	public String	productName;

	public String	alternative;

	public double	qty;

	/**
	 * Release and due dates are boxed Longs, so unlike the primitive dates elsewhere they can hold
	 * null.
	 */
	@Datetime
	public Long		releaseDate;

	@Datetime
	@CustomError("csv.manuf_order.due_date")
	public Long		dueDate;

	@Nullable
	public Integer	priority;

	@Nullable
	public String	mId;

}
