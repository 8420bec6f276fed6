/*
 * Output customer request, adding a nullable datetime availability date to the input fields.
 */
package ptqi.out_model;

import cz.dalteza.inplan.tab.ann.Datetime;

public class CustomerRequest
{
	public String	crName;

	public String	matprod;

	public double	qty;

	@Datetime
	public long		dueDate;

	public int		priority;

	public String	mId;

	@Datetime
	public Long		availabilityDate;
}
