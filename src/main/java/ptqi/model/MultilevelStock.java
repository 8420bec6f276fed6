package ptqi.model;

/**
 * Actual states of intermediate material stocks.
 *
 */
public class MultilevelStock
{
	public String		matprod;

	/**
	 * Identifies the batch; compare Bom.materialBatchId, which may be null.
	 */
	public String		materialBatchId;

	public double		qty;

}
