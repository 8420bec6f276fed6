/*
 * Presents one generalized order request as a table row. Most fields are read live from the
 * request, while the capability text, used amount and ratio stay fixed as given to the
 * constructor. Rows sort by request id.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

public class CapacityUsageGorTableRow implements Comparable<CapacityUsageGorTableRow> {

	private final GeneralizedOrderRequest gor;
	private final String capabilities;
	private final long used;
	private final double usedRatio;

	public CapacityUsageGorTableRow(GeneralizedOrderRequest gor, String capabilities, long used, double usedRatio) {
		this.gor = gor;
		this.capabilities = capabilities;
		this.used = used;
		this.usedRatio = usedRatio;
	}

	public String getGorId() {
		return gor.getId();
	}

	public String getProductName() {
		return gor.getProduct().getName();
	}

	public String getProductDescription() {
		return gor.getProduct().getDescription();
	}

	public double getQty() {
		return gor.getRequestedQty();
	}

	public long getReleaseDate() {
		return gor.getReleaseDate();
	}

	public long getDueDate() {
		return gor.getDueDate();
	}

	public long getOffset() {
		// Only a valid end date gives an offset: due 500 and end 450 give 50, and a negative
		// result means the end falls after the due date; otherwise the offset is 0.
		if (GeneralizedRequest.isDateValid(gor.getEndDate())) {
			return gor.getDueDate() - gor.getEndDate();
		}
		return 0;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public long getUsed() {
		return used;
	}

	public double getUsedRatio() {
		return usedRatio;
	}

	@Override
	public int compareTo(CapacityUsageGorTableRow o) {
		// Ids compare as strings, so "10" sorts before "9".
		return gor.getId().compareTo(o.gor.getId());
	}

}
