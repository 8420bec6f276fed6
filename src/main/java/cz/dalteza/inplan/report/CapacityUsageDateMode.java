package cz.dalteza.inplan.report;

import cz.dalteza.inplan.util.Localizer;

/**
 * Allowed modes for filtering of the GORs in the capacity usage report.
 */
public enum CapacityUsageDateMode {
	/**
	 * Filter only GOR with due date in the selected time span.
	 */
	DUE_DATE,

	/**
	 * Filter GOR with material date in the selected time span.
	 */
	MATERIAL_DATE;

	/**
	 * The throw after the switch is reached only if a constant is added without a matching case;
	 * each label is looked up from the localizer.
	 */
	@Override
	public String toString() {
		switch (this) {
		case DUE_DATE:
			return Localizer.getString("report.capability_usage.date_due");
		case MATERIAL_DATE:
			return Localizer.getString("report.capability_usage.date_material");
		default:
			break;
		}
		throw new IndexOutOfBoundsException();
	}
}
