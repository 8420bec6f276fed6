package ptqi.model;

import cz.dalteza.inplan.tab.ann.CustomError;
import cz.dalteza.inplan.tab.ann.DefaultBooleanValue;
import cz.dalteza.inplan.tab.ann.DefaultDoubleValue;
import cz.dalteza.inplan.tab.ann.DefaultIntValue;
import cz.dalteza.inplan.tab.ann.DefaultStringValue;

import javax.annotation.Nullable;

/**
 * One operation of a product alternative, identified by productName, alternative and operationNo.
 */
public class Routing
{
	public String	productName;

	public String	alternative;

	@CustomError("csv.routing.operation_no")
	public int		operationNo;

	@DefaultStringValue("")
	public String	operationDescription;

	public String	workcenterName;

	public double	unitCapacityConsumption;

	/**
	 * Defaults to one unit.
	 */
	@DefaultIntValue(1)
	public int		maxUnits;

	public double	setupTime;

	/**
	 * Operations are divisible unless stated otherwise.
	 */
	@DefaultBooleanValue(true)
	public boolean	divisible;

	@DefaultDoubleValue(0)
	public double	minTimeBefore;

	@DefaultDoubleValue(0)
	public double	minTimeAfter;

	/**
	 * Defaults to -1 when not given.
	 */
	@DefaultDoubleValue(-1)
	public double	transferBatch;

	/**
	 * A time (in number of days) in which cooperation will be completed by the supplier (if defined).
	 * If <code>null</code>, there is no "wait state".
	 */
	@Nullable
	public Double	cooperationTime;

	@Nullable
	public String	mOperationState;

	@Nullable
	public String	mId;

	/**
	 * May be null; WeakJoinedOperationScorer compares an action property named joined against
	 * "WEAK".
	 */
	@Nullable
	public String	joined;

	@DefaultBooleanValue(false)
	public boolean 	fixedProductionTime;

}
