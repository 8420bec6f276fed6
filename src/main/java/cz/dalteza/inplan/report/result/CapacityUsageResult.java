/*
 * Bundles the top-level capacity rows with a lookup of detail rows for each selected top-level
 * row, and hands both out as read-only lists.
 */
package cz.dalteza.inplan.report.result;

import java.util.Collections;
import java.util.List;

public class CapacityUsageResult implements ReportComputerResult {
	private static final long serialVersionUID = 1L;

	private final List<CapacityUsageTableRow> rows;
	private final CapacityUsageResultRows dependent;

	public CapacityUsageResult(List<CapacityUsageTableRow> rows, CapacityUsageResultRows dependent) {
		this.rows = rows;
		this.dependent = dependent;
	}

	/**
	 * The view is not a copy, so later changes to the list passed to the constructor still show
	 * here.
	 */
	public List<CapacityUsageTableRow> getRows() {
		return Collections.unmodifiableList(rows);
	}

	public List<CapacityUsageCapabilityTableRow> getCapabilityRows(CapacityUsageTableRow selected) {
		// A null from the lookup means nothing was stored for this row, and the caller sees an
		// empty list instead; the workplace and gor lookups below follow the same rule.
		if (dependent.getCapabilityRows(selected) != null) {
			return Collections.unmodifiableList(dependent.getCapabilityRows(selected));
		} else {
			return Collections.emptyList();
		}
	}

	public List<CapacityUsageWorkplaceTableRow> getWorkplaceRows(CapacityUsageTableRow selected) {
		if (dependent.getWorkplaceRows(selected) != null) {
			return Collections.unmodifiableList(dependent.getWorkplaceRows(selected));
		} else {
			return Collections.emptyList();
		}
	}

	public List<CapacityUsageGorTableRow> getGorRows(CapacityUsageTableRow selected) {
		if (dependent.getGorRows(selected) != null) {
			return Collections.unmodifiableList(dependent.getGorRows(selected));
		} else {
			return Collections.emptyList();
		}
	}

}
