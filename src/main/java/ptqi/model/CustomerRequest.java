/*
 * Input customer commitment: product, quantity and a datetime due date tagged with a custom error
 * key.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.CustomError;
import cz.dalteza.inplan.tab.ann.Datetime;

import javax.annotation.Nullable;

/**
 * Commitments corresponding to manufacturing of an end product.
 *
 */
public class CustomerRequest
{
	public String	crName;

	public String	matprod;

	public double	qty;

	@Datetime
	@CustomError("csv.customer_request.due_date")
	public long		dueDate;

	/**
	 * Boxed Integer, so an absent priority can stay null instead of reading as zero.
	 */
	@Nullable
	public Integer	priority;

	@Nullable
	public String	mId;

}
