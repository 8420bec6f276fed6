package ptqi.model;

import cz.dalteza.inplan.tab.ann.CustomError;

/**
 * Completed quantities of end product operations.
 *
 */
public class OperationCompleted
{
	public String		orderName;

	@CustomError("csv.operation_completed.operation_no")
	public int			operationNo;

	/**
	 * Quantity already completed for operationNo within orderName.
	 */
	public double		completed;

}
