package ptqi.model;

import cz.dalteza.inplan.tab.ann.CustomError;
import cz.dalteza.inplan.tab.ann.Datetime;

/**
 * Shipping under orders defined as "weak joined" with end products.
 *
 */
public class SupplyRequest
{

	public String	srName;

	public String	matprod;

	/**
	 * Boxed Long, unlike the long dueDate of CustomerRequest.
	 */
	@Datetime
	@CustomError("csv.supply_request.due_date")
	public Long		dueDate;

	public double	qty;

}
