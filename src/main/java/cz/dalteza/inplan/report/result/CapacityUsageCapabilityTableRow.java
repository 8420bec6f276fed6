/*
 * Wraps a titled event container as one table row whose capacity figures come from rounding the
 * container's minus and plus sums; rows order by title.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.util.EventContainer;

public class CapacityUsageCapabilityTableRow implements Comparable<CapacityUsageCapabilityTableRow> {

	private final String title;
	private final EventContainer events;

	public CapacityUsageCapabilityTableRow(String title, EventContainer events) {
		this.title = title;
		this.events = events;
	}

	public String getTitle() {
		return title;
	}

	public long getCapacityUsed() {
		return Math.round(events.getMinusSum());
	}

	public long getCapacityFree() {
		return Math.round(events.getPlusSum());
	}

	public long getCapacityUnused() {
		// Clamped at zero: with free 80 and used 100 this returns 0 rather than -20.
		return Math.max(0, getCapacityFree() - getCapacityUsed());
	}

	public double getCapacityUsedRelative() {
		long nom = getCapacityUsed();
		long denom = getCapacityFree();
		return ReportUtilities.getSafeRatio(nom, denom);
	}

	@Override
	public int compareTo(CapacityUsageCapabilityTableRow o) {
		// Plain String order, so uppercase titles sort before lowercase ones.
		return title.compareTo(o.title);
	}

}
