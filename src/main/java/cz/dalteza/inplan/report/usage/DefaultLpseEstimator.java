/*
 * Estimates read dates straight from the requests: ends come from due dates, an action's start
 * from its latest possible start, and an order's start from its first action request.
 */
package cz.dalteza.inplan.report.usage;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

/**
 * Estimates LPE using GAR/GOR due dates and LPS using latest possible start.
 */
public class DefaultLpseEstimator implements LpseEstimator {

	
	
	@Override
	public long getLpe(GeneralizedActionRequest gar) {
		return gar.getDueDate();
	}

	@Override
	public long getLpe(GeneralizedOrderRequest gor) {
		return gor.getDueDate();
	}

	@Override
	public long getLps(GeneralizedActionRequest gar) {
		return gar.getLatestPossibleStart();
	}

	@Override
	public long getLps(GeneralizedOrderRequest gor) {
		// With no action requests this returns UNSET_DATE; otherwise only the first request in
		// list order is used, and the others are not compared.
		return gor.getGars().isEmpty() ? GeneralizedRequest.UNSET_DATE : getLps(gor.getGars().get(0));
	}

}
