/*
 * Pairs a capability island with its event container as one serializable top-level row. Capacity
 * figures are derived from the rounded sums, and rows are ordered by island name.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.util.EventContainer;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class CapacityUsageTableRow implements Comparable<CapacityUsageTableRow>, Serializable {
	private static final long serialVersionUID = 1L;

	private final CapabilityIsland island;
	private final EventContainer events;

	public CapacityUsageTableRow(CapabilityIsland island, EventContainer events) {
		this.island = island;
		this.events = events;
	}

	public CapabilityIsland getIsland() {
		return island;
	}

	public EventContainer getEvents() {
		return events;
	}

	public long getCapacityUsed() {
		return Math.round(events.getMinusSum());
	}

	public long getCapacityUnused() {
		// Not clamped, unlike the capability row: free 80 and used 100 give -20.
		return getCapacityFree() - getCapacityUsed();
	}

	public long getCapacityFree() {
		return Math.round(events.getPlusSum());
	}

	public double getCapacityUsedRelative() {
		// Both rounded values are widened to double before the ratio, e.g. used 30 and free 120
		// are passed as 30.0 and 120.0.
		double nom = getCapacityUsed();
		double denom = getCapacityFree();
		return ReportUtilities.getSafeRatio(nom, denom);
	}

	@Override
	public int compareTo(@Nonnull CapacityUsageTableRow o) {
		return island.getName().compareTo(o.island.getName());
	}

	@Override
	public String toString() {
		return "CapacityUsageTableRow [island=" + island.getName() + ", events=" + events + "]";
	}

}
