/*
 * Output manufacturing order: the input fields plus datetime start, end and a state string, with
 * dates and priority as primitives.
 */
package ptqi.out_model;

import cz.dalteza.inplan.tab.ann.Datetime;

public class ManufOrder
{
	public String	orderName;

	public String	productName;

	public String	alternative;

	public double	qty;

	@Datetime
	public long		releaseDate;

	@Datetime
	public long		dueDate;

	@Datetime
	public long		start;

	@Datetime
	public long		end;

	public String	state;

	public int		priority;

	public String	mId;
}
