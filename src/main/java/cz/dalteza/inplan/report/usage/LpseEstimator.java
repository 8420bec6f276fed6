package cz.dalteza.inplan.report.usage;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

/**
 * Estimates Latest Possible Start (LPS) and Latest Possible End (LPE) of an Action.
 */
public interface LpseEstimator {

	/**
	 * CapacityCollector places each action request in the slot that contains this value.
	 */
	public long getLpe(GeneralizedActionRequest gar);
	
	public long getLpe(GeneralizedOrderRequest gor);
	
	public long getLps(GeneralizedActionRequest gar);
	
	public long getLps(GeneralizedOrderRequest gor);
}
