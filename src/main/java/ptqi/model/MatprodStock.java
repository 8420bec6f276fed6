package ptqi.model;

/**
 * Actual states of end product and material stocks.
 *
 */
public class MatprodStock
{
	public String	matprod;

	/**
	 * Current stock quantity of matprod, with no batch, unlike MultilevelStock.
	 */
	public double	qty;

}
