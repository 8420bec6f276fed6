package cz.dalteza.inplan.report.result;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Localizer;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Represents one row in the activity table ("Průchod materiálů" table).
 *
 */
public class MultiRequestFlowActivityTableRow {

	private final int number;
	private final Collection<MultiRequestFlowPath> paths;
	private final MultiRequestFlowPath path;
	
	private final GeneralizedOrderRequest gor;
	private final GeneralizedActionRequest gar;
	private final GeneralizedActionRequest prevGar;
	private final GeneralizedActionRequest nextGar;
	
	/**
	 * Builds the row for one action request of the given path; gar must be in that path, or the
	 * path lookups below throw IllegalArgumentException.
	 */
	public MultiRequestFlowActivityTableRow(int number, MultiRequestFlowPath path, Collection<MultiRequestFlowPath> paths, GeneralizedActionRequest gar) {
		this.number = number;
		this.paths = paths;
		this.gar = gar;
		
		this.path = path;
		this.gor = path.getGor(gar);
		this.prevGar = path.getPreviousGar(gar);
		this.nextGar = path.getNextGar(gar);
	}
	
	
	/** Gets the number that tells the position of this row in the table. */
	public int getNumber() {
		return number;
	}
	
	/** Gets the action request associated with this row. */
	public GeneralizedActionRequest getGar() {
		return gar;
	}
	
	/** Gets the order request associated with this action request. */
	public GeneralizedOrderRequest getGor() {
		return gor;
	}
	
	/** Gets the action associated with this row. */
	public Action getAction() {
		return gar.getAction();
	}
	
	/**
	 * Gets the real start time of this task (time filled in plan for the earliest possible
	 * position of the last of the activities of this task).
	 */
	public long getRealStartTime() {
		return gar.getStartDate();
	}
	
	/**
	 * Gets the date when this task might start if there was enough space in plan.
	 * This is the maximum of the fixed start times of this task over all paths that contain it.
	 */
	public long getPossibleStartTime() {
		// Starts at Long.MIN_VALUE so any matching row wins; this path is in paths, so this row's
		// own fixed start is always one of the candidates.
		long max = Long.MIN_VALUE;
		for(MultiRequestFlowPath temp : paths) {
			// Reads the activity rows of every path, so each path in paths must already be
			// initialized or getActivityRows fails its null check.
			for(MultiRequestFlowActivityTableRow activity : temp.getActivityRows()) {
				// Matches by identity; each candidate uses its own path's predecessor, e.g. fixed
				// starts 80 and 100 on two paths give 100.
				if(gar == activity.gar) max = Math.max(max, activity.getFixedStartTime());
			}
		}
		return max;
	}
	
	
	/**
	 * Gets the fixed start time of this task.
	 * <p>
	 * If the task has a predecessor in the path, this is the earlier of the predecessor's
	 * end date and the start date of this task; otherwise it is the release date of this task.
	 */
	public long getFixedStartTime() {
		if(prevGar == null) {
			return gar.getReleaseDate();
		}
		else {
			// A predecessor ending at 10 with this task starting at 8 gives 8; the fixed start
			// never lies after the real start.
			return Math.min(prevGar.getEndDate(), gar.getStartDate());
		}
	}
	
	/**
	 * Gets the fixed end time for this task. It works analogously to fixed start time:
	 * if the successor actually starts earlier than the current task ends, the successor time
	 * is used.
	 */
	public long getFixedEndTime() {
		if(nextGar == null) {
			return gar.getEndDate();
		}
		else {
			// This task ending at 50 with the successor starting at 45 gives 45.
			return Math.min(nextGar.getStartDate(), gar.getEndDate());
		}
	}
	
	
	/**
	 * Gets the time semantically required for the production till the material is ready.
	 * This is computed as the fixed end time - fixed start time (0 if either date is invalid).
	 */
	public long getTotalTime() {
		// Both fixed dates must be valid; otherwise the row reports no total time.
		if(!GeneralizedRequest.isDateValid(getFixedStartTime()) || !GeneralizedRequest.isDateValid(getFixedEndTime())) {
			return 0;
		}
		else {
			return Math.max(0, getFixedEndTime() - getFixedStartTime());
		}
	}
	
	/**
	 * Gets the time that this task should have been influenced by its predecessors
	 * (their completion times and times necessary for the material to get here).
	 * This is the distance from the possible start time as defined in {@link #getPossibleStartTime()}
	 * and the end time.
	 */
	public long getTotalTimeForInfluence() {
		long start = this.getPossibleStartTime();
		long end = this.getFixedEndTime();
		// Clamped to 0 when the fixed end precedes the possible start; the dates are not checked
		// for validity here.
		return Math.max(0, end - start);
	}
	
	
	/**
	 * Gets the production time.
	 * See {@link ReportUtilities#getProductionTime(GeneralizedActionRequest)}.
	 */
	public long getProductionTime() {
		return ReportUtilities.getProductionTime(gar);
	}
	
	/**
	 * Gets the logistic time.
	 * See {@link ReportUtilities#getLogisticTime(GeneralizedActionRequest, GeneralizedActionRequest)}.
	 */
	public long getLogisticTime() {
		return ReportUtilities.getLogisticTime(gar, prevGar);
	}
	
	
	/**
	 * Gets the waiting time (for preds.).
	 * First the logistic and production times are computed as {@link #getLogisticTime()}
	 * and {@link #getProductionTime()}.
	 * These are subtracted from the total time {@link #getTotalTime()}. If this is positive,
	 * it is the total waiting time of this task. Otherwise, we return 0.
	 */
	public long getWaitingTime() {
		long total = getTotalTime();
		long production = getProductionTime();
		long logistics = getLogisticTime();
		
		// Total 100, production 60 and logistics 30 give 10; when production and logistics exceed
		// the total, the result is 0.
		return Math.max(0, total - production - logistics);
	}
	
	/**
	 * Total waiting time from the perspective of the path.
	 * The waiting time is like the one computed by {@link #getWaitingTime()},
	 * but it is measured from the possible start time ({@link #getTotalTimeForInfluence()}).
	 */
	public long getInnerWaitingTime() {
		long total = getTotalTimeForInfluence();
		long production = getProductionTime();
		long logistics = getLogisticTime();
		
		return Math.max(0, total - production - logistics);
	}
	
	/**
	 * Number of time units when the predecessor of this task that are not in this path
	 * wasn't yet ready at the time it has been possible for this task to start.
	 * This method is equivalent to calling {@link #getWaitingTime()} - {@link #getInnerWaitingTime()}.
	 */
	public long getOuterWaitingTime() {
		// Can be negative: with an invalid fixed date the waiting time is 0, while the inner
		// waiting time is still computed.
		return this.getWaitingTime() - this.getInnerWaitingTime();
	}
	
	
	
	/** Gets the list of rows of materials for this table row. */
	public List<MultiRequestFlowMaterialTableRow> getMaterialRows() {
		List<MultiRequestFlowMaterialTableRow> rows = Lists.newArrayList();
		for(Entry<Material, Long> entry : path.getMaterials(gar).entrySet()) {
			// Every material row shares this row's possible start, so its date difference is the
			// possible start minus the material's date.
			rows.add(new MultiRequestFlowMaterialTableRow(entry.getKey(), entry.getValue(), getPossibleStartTime()));
		}
		Collections.sort(rows, new Comparator<MultiRequestFlowMaterialTableRow> () {
			@Override
			public int compare(MultiRequestFlowMaterialTableRow o1, MultiRequestFlowMaterialTableRow o2) {
				// Passing o2 before o1 reverses the order Comparators.compare gives for the date
				// differences.
				return Comparators.compare(o2.getDateDifference(), o1.getDateDifference());
			}
		});
		
		return Collections.unmodifiableList(rows);
	}
	
	
	/** Gets the list of all occupations of workplaces on the path till this task ends. */
	public List<MultiRequestFlowCapacityTableRow> getCapacityRows() {
		List<MultiRequestFlowCapacityTableRow> rows = Lists.newArrayList();
		
		// One entry per workplace, holding the activity of this request that ends last there.
		for(Entry<Workplace, ActionActivity> entry : findLastActivity(gar.getActivities()).entrySet()) {
			// The window opens at the later of the possible start and the fixed start plus
			// transport time, e.g. possible start 100, fixed start 80 and logistic 30 give 110.
			long lookupStart = Math.max(getPossibleStartTime(), getFixedStartTime() + getLogisticTime());
			long lookupEnd = entry.getValue().getEnd();
			// Workplaces where the last activity ends before the window opens are left out.
			if(lookupEnd > lookupStart) {
				collectActivities(rows, entry.getValue().getPlan().getWorkplaceSchedule(entry.getKey()), lookupStart, lookupEnd, gar);
			}
		}
		
		return Collections.unmodifiableList(rows);
	}
	
	
	
	/**
	 * Keeps, per workplace, the activity with the greatest end; on equal ends the first one seen
	 * stays. An empty list gives an empty map.
	 */
	private static Map<Workplace, ActionActivity> findLastActivity(List<ActionActivity> data) {
		Map<Workplace, ActionActivity> result = Maps.newHashMap();
		
		for(ActionActivity aa : data) {
			if(result.containsKey(aa.getWorkplace())) {
				if(aa.getEnd() > result.get(aa.getWorkplace()).getEnd()) {
					result.put(aa.getWorkplace(), aa);
				}
			}
			else {
				result.put(aa.getWorkplace(), aa);
			}
		}
		
		return Collections.unmodifiableMap(result);
	}
	
	private static void collectActivities(List<MultiRequestFlowCapacityTableRow> rows, WorkplaceSchedule ws, long lookupStart, long lookupEnd, GeneralizedActionRequest garToIgnore) {
		Iterator<WorkplaceActivity> iterable = ws.backwardIterator(lookupEnd, false);
		
		// Length of the window, used as the denominator of every row's relative time.
		long total = Math.max(0, lookupEnd - lookupStart);
		Map<GeneralizedOrderRequest, Long> gorTime = Maps.newHashMap();
		long rebuildSum = 0;
		long offlineSum = 0;
		long cumulativeSum = 0;
		long productionSum = 0;
		
		outer : while(iterable.hasNext()) {
			WorkplaceActivity wa = iterable.next();
			// The scan runs backwards from lookupEnd, so the first activity ending at or before
			// the window start stops it.
			if(wa.getEnd() <= lookupStart) break;
			long length = ReportUtilities.getOverlap(wa.getStart(), wa.getEnd(), lookupStart, lookupEnd);
			
			if(wa instanceof ActionActivity) {
				// The request's own activities are not counted as occupation of the workplace.
				if(((ActionActivity) wa).getGar() == garToIgnore) {
					continue;
				}
				// Time is grouped per nearest order request and also counted towards production.
				GeneralizedOrderRequest wagor = ((ActionActivity) wa).getNearestGor();
				if(gorTime.containsKey(wagor)) {
					gorTime.put(wagor, gorTime.get(wagor) + length);
				}
				else {
					gorTime.put(wagor, length);
				}
				productionSum += length;
			}
			else if(wa instanceof CumulativeWorkplaceActivity) {
				for(ActionActivity aa : ((CumulativeWorkplaceActivity) wa).getActionActivities()) {
					if(aa.getGar() == garToIgnore) {
						// A cumulative activity that contains any activity of the ignored request
						// is skipped as a whole.
						continue outer;
					}
				}
				cumulativeSum += length;
				// Cumulative time is added to the production sum as well, so the production row
				// includes it.
				productionSum += length;
			}
			else if(wa instanceof OfflineActivity) {
				offlineSum += length;
			}
			else if(wa instanceof RebuildActivity) {
				rebuildSum += length;
			}
		}
		
		for(Entry<GeneralizedOrderRequest, Long> entry : gorTime.entrySet()) {
			// Per-order rows come first, in HashMap iteration order; the summary rows follow in
			// the fixed order production, cumulative, offline, rebuild, each only when its sum is
			// positive.
			if(entry.getValue() > 0) {
				rows.add(new MultiRequestFlowCapacityTableRow(entry.getKey(), entry.getValue(), total));
			}
		}
		
		if(productionSum > 0) {
			rows.add(new MultiRequestFlowCapacityTableRow(Localizer.getString("report.multi_request_flow.table.capacity.production"), productionSum, total));
		}
		if(cumulativeSum > 0) {
			rows.add(new MultiRequestFlowCapacityTableRow(Localizer.getString("report.multi_request_flow.table.capacity.cumulative"), cumulativeSum, total));
		}
		if(offlineSum > 0) {
			rows.add(new MultiRequestFlowCapacityTableRow(Localizer.getString("report.multi_request_flow.table.capacity.offline"), offlineSum, total));
		}
		if(rebuildSum > 0) {
			rows.add(new MultiRequestFlowCapacityTableRow(Localizer.getString("report.multi_request_flow.table.capacity.rebuild"), rebuildSum, total));
		}
	}
}
