package ptqi.model;

/**
 * Pairs of operations processed on the same workplace.
 *
 */
public class RoutingSameWorkplace
{
	/**
	 * With alternative, selects the routing whose two operations are paired.
	 */
	public String	productName;

	public String	alternative;

	/** First operation of the pair, processed on the same workplace. */
	public int		firstOperationNo;

	/** Second operation of the pair, processed on the same workplace. */
	public int		secondOperationNo;

}
