/*
 * Totals how long a workplace schedule spends in gaps, offline, rebuild and action activities
 * within the interval from to to. calculateDurations builds the visitor and lets
 * WorkplaceSchedule.visitActivities feed it each activity and bubble that starts before to. It
 * then packs the four running sums into a DurationsSummary. Each visit method adds only the part
 * of an element's duration that lies inside the interval.
 */
package cz.dalteza.inplan.plan;

import com.google.common.base.Preconditions;

/**
 * Sums durations of activities visited in given interval, per activity kind.
 */
public class WpaDurationVisitor implements WorkplaceActivityVisitor {

	private final long from;
	private final long to;

	private long bubbleTime = 0;
	private long offlineTime = 0;
	private long rebuildTime = 0;
	private long actionTime = 0;

	public WpaDurationVisitor(long from, long to) {
		// Throws IllegalStateException when from >= to, so an empty or reversed interval is
		// rejected.
		Preconditions.checkState(from < to, "Can only visit positive intervals.");
		this.from = from;
		this.to = to;
	}

	/**
	 * Clips the duration to the interval. For example, an activity from 5 to 20 with from 10 and
	 * to 15 gives 15 − 5 − 5 = 5.
	 */
	protected long getDurationCut(WorkplaceActivity wa) {
		long duration = wa.getDuration();
		if (wa.getStart() < from) duration -= from - wa.getStart();
		if (wa.getEnd() > to) duration -= wa.getEnd() - to;
		return duration;
	}

	@Override
	public void visit(OfflineActivity offline) {
		offlineTime += getDurationCut(offline);
	}

	@Override
	public void visit(ActionActivity actionActivity) {
		actionTime += getDurationCut(actionActivity);
	}

	@Override
	public void visit(CumulativeWorkplaceActivity cumActivity) {
		// Cumulative activities are added to action time, not kept in a sum of their own.
		actionTime += getDurationCut(cumActivity);
	}

	@Override
	public void visit(RebuildActivity rebuildActivity) {
		rebuildTime += getDurationCut(rebuildActivity);
	}

	@Override
	public void visit(Bubble bubble) {
		// The first and last bubbles have their bounds replaced by the interval ends before
		// clipping.
		if (bubble.isFirst()) bubble.setStart(from);
		if (bubble.isLast()) bubble.setEnd(to);
		bubbleTime += getDurationCut(bubble);
	}

	public DurationsSummary getDurationsSummary() {
		return new DurationsSummary(bubbleTime, offlineTime, rebuildTime, actionTime);
	}

	public static DurationsSummary calculateDurations(WorkplaceSchedule wps, long from, long to) {
		WpaDurationVisitor visitor = new WpaDurationVisitor(from, to);
		wps.visitActivities(from, to, visitor);
		return visitor.getDurationsSummary();
	}

	public static class DurationsSummary {
		private final long bubbleTime;
		private final long offlineTime;
		private final long rebuildTime;
		private final long actionTime;

		private DurationsSummary(long bubbleTime, long offlineTime, long rebuildTime, long actionTime) {
			super();
			this.bubbleTime = bubbleTime;
			this.offlineTime = offlineTime;
			this.rebuildTime = rebuildTime;
			this.actionTime = actionTime;
		}

		public long getBubbleTime() {
			return bubbleTime;
		}

		public long getOfflineTime() {
			return offlineTime;
		}

		public long getRebuildTime() {
			return rebuildTime;
		}

		public long getActionTime() {
			return actionTime;
		}

	}

}
