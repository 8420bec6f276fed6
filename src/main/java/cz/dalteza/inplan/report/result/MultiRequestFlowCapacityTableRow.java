/*
 * Holds one capacity-table line: an amount of time out of a total, labelled either by a named
 * category or by an order request whose id becomes the name.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

public class MultiRequestFlowCapacityTableRow {
	private final GeneralizedOrderRequest gor;
	private final String name;
	
	private final long time;
	private final long totalTime;
	
	public MultiRequestFlowCapacityTableRow(String name, long time, long totalTime) {
		// Category rows carry no order request, so getGor returns null for them.
		this.gor = null;
		this.name = name;
		this.time = time;
		this.totalTime = totalTime;
	}

	public MultiRequestFlowCapacityTableRow(GeneralizedOrderRequest gor, long time, long totalTime) {
		this.gor = gor;
		// The label comes from the order request's id, so a null gor fails here.
		this.name = gor.getId();
		this.time = time;
		this.totalTime = totalTime;
	}
	
	
	public GeneralizedOrderRequest getGor() {
		return gor;
	}
	
	public String getName() {
		return name;
	}
	
	public long getTime() {
		return time;
	}
	public long getTotalTime() {
		return totalTime;
	}
	
	public double getTimeRelative() {
		// The share of time in totalTime is left to ReportUtilities.getSafeRatio.
		return ReportUtilities.getSafeRatio(time, totalTime);
	}
}
