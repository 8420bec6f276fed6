package cz.dalteza.inplan.report;

import cz.dalteza.inplan.util.Localizer;

/**
 * Allowed modes for rebuilding the plan in the capacity usage report.
 */
public enum CapacityUsageRebuildMode {
	/**
	 * Rebuild full plan.
	 */
	FULL_REBUILD,

	/**
	 * Run only minimal necessary replanning.
	 */
	MINIMAL_REBUILD,

	/**
	 * No rebuild - use the existing plan as an input.
	 */
	NO_REBUILD;

	/**
	 * The throw after the switch is reached only if a constant is added without a matching case;
	 * each label is looked up from the localizer on every call.
	 */
	@Override
	public String toString() {
		switch (this) {
		case FULL_REBUILD:
			return Localizer.getString("report.capability_usage.rebuild_full");
		case MINIMAL_REBUILD:
			return Localizer.getString("report.capability_usage.rebuild_min");
		case NO_REBUILD:
			return Localizer.getString("report.capability_usage.rebuild_no");
		default:
			break;
		}
		throw new IndexOutOfBoundsException();
	}
}
