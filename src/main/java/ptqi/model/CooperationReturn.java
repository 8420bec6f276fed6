/*
 * Row for a quantity returned from outsourcing for one order operation, with a datetime return
 * date tagged by a custom error key.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.CustomError;
import cz.dalteza.inplan.tab.ann.Datetime;

import javax.annotation.Nullable;

/**
 * Returns of outsourcing orders.
 *
 */
public class CooperationReturn
{
	public String		orderName;

	public int			operationNo;

	public double		qty;

	@Datetime
	@CustomError("csv.cooperation_return.return_date")
	public long			returnDate;

	@Nullable
	public String		srName;

}
