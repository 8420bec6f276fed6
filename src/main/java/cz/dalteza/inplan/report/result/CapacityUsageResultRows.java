/*
 * Keeps three maps from a top-level capacity row to its capability, workplace and gor detail
 * lists. The put methods fill them, sort orders every stored list in place, and the getters hand
 * out unmodifiable views or null.
 */
package cz.dalteza.inplan.report.result;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapacityUsageResultRows {

	/**
	 * Keys are looked up with HashMap, and CapacityUsageTableRow as shown does not override equals
	 * or hashCode, so a lookup matches only the same row instance that was put.
	 */
	private final Map<CapacityUsageTableRow, List<CapacityUsageCapabilityTableRow>> capabilityRows = new HashMap<>();
	private final Map<CapacityUsageTableRow, List<CapacityUsageWorkplaceTableRow>> workplaceRows = new HashMap<>();
	private final Map<CapacityUsageTableRow, List<CapacityUsageGorTableRow>> gorRows = new HashMap<>();

	/**
	 * Sorts the caller's lists themselves, so those lists must be modifiable; views returned
	 * earlier show the new order because they wrap the same lists.
	 */
	public void sort() {
		for (Map.Entry<CapacityUsageTableRow, List<CapacityUsageCapabilityTableRow>> rows : capabilityRows.entrySet()) {
			Collections.sort(rows.getValue());
		}
		for (Map.Entry<CapacityUsageTableRow, List<CapacityUsageWorkplaceTableRow>> rows : workplaceRows.entrySet()) {
			Collections.sort(rows.getValue());
		}
		for (Map.Entry<CapacityUsageTableRow, List<CapacityUsageGorTableRow>> rows : gorRows.entrySet()) {
			Collections.sort(rows.getValue());
		}
	}

	public void putCapabilityRows(CapacityUsageTableRow row, List<CapacityUsageCapabilityTableRow> rows) {
		// Putting again for the same row replaces the previous list.
		capabilityRows.put(row, rows);
	}

	public void putWorkplaceRows(CapacityUsageTableRow row, List<CapacityUsageWorkplaceTableRow> rows) {
		workplaceRows.put(row, rows);
	}

	public void putGorRows(CapacityUsageTableRow row, List<CapacityUsageGorTableRow> rows) {
		gorRows.put(row, rows);
	}

	// Returns null when no rows were stored for the given row.
	public List<CapacityUsageCapabilityTableRow> getCapabilityRows(CapacityUsageTableRow row) {
		List<CapacityUsageCapabilityTableRow> rows = capabilityRows.get(row);
		return rows != null ? Collections.unmodifiableList(rows) : null;
	}

	public List<CapacityUsageWorkplaceTableRow> getWorkplaceRows(CapacityUsageTableRow row) {
		List<CapacityUsageWorkplaceTableRow> rows = workplaceRows.get(row);
		return rows != null ? Collections.unmodifiableList(rows) : null;
	}

	public List<CapacityUsageGorTableRow> getGorRows(CapacityUsageTableRow row) {
		List<CapacityUsageGorTableRow> rows = gorRows.get(row);
		return rows != null ? Collections.unmodifiableList(rows) : null;
	}

}
