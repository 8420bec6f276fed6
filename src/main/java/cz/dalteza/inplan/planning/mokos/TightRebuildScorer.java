package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.shop.Workplace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property scorer for tight rebuilds. The class accounts for planning where the rebuild occurred and due date scores. Both scores must be 
 * defined atm.
 */
public class TightRebuildScorer extends AbstractPlanningScorer<Long> {

	private static final Logger log = LoggerFactory.getLogger(TightRebuildScorer.class);
	
	private static final String WORKPLACE_PROPERTY = "tight_rebuild_horizon";
	
	private long tightRebuildHorizon;
	
	public TightRebuildScorer() {
		super("tight_rebuild_score");
		setTightRebuildHorizonDays(7);
	}

	public int getTightRebuildHorizonDays() {
		// 86,400,000 ms per day. The division truncates, so a 36-hour horizon reads as 1 day.
		return (int)(this.tightRebuildHorizon / 86400000L);
	}
	
	public long getTightRebuildHorizon() {
		return tightRebuildHorizon;
	}
	
	/**
	 * Sets tight rebuild horizon in days.
	 * @param tightRebuildHorizonDays horizon in days
	 */
	public void setTightRebuildHorizonDays(int tightRebuildHorizonDays) {
		// The long literal keeps the multiplication from overflowing int. The default of 7 gives
		// 604,800,000.
		this.tightRebuildHorizon = tightRebuildHorizonDays * 86400000L;
	}
	
	/**
	 * Sets tight rebuild horizon in milliseconds.
	 * @param value horizon in milliseconds
	 */
	public void setTightRebuildHorizon(long value) {
		this.tightRebuildHorizon = value;
	}
	
	@Override
	protected Long getPlanningScore(Operation op, Operation.OperationPlanning planning) {
		// Stays 0 when either property is missing or the date falls outside the horizon.
		Long res = 0L;
		Integer sameRebuildScore = (Integer)planning.getProperty("same_rebuild_score");
		Long tightDueDate = (Long)planning.getProperty("tight_date_score");
		// Now we require them to be defined.
		if (sameRebuildScore != null && tightDueDate != null) {
			// The planning must contain at least one added WorkplaceActivity.
			Workplace wp = Util.getFirstPlannedWa(planning).getWorkplace(); 
			// A Long property on the workplace overrides the default horizon.
			Long trhProp = (Long)wp.getProperty(WORKPLACE_PROPERTY);
			long trh = trhProp != null ? trhProp : tightRebuildHorizon;
			// tight_date_score is negated and compared in the horizon's units. A value of
			// -259,200,000 (3 days) is within 604,800,000 (7 days), so the rebuild score applies.
			if (-tightDueDate <= trh) {
				res = Long.valueOf(sameRebuildScore);
			} 
		} else {
			// We log a warning 
			log.warn("SAME_REBUILD_SCORE or TIGHT_DATE_SCORE not defined for operation {}", op);
		}
		return res;
	}
}
