package ptqi.model;

/**
 * Workplaces to which manufacturing operations are assigned
 *
 */
public class WorkplaceRouting
{
	/**
	 * With alternative and operationNo, selects the routing operation that workplaceName is
	 * assigned to.
	 */
	public String	productName;

	public String	alternative;

	public int		operationNo;

	public String	workplaceName;

}
