package cz.dalteza.inplan.report.result;

/**
 * Row of the capacity usage report listing one workplace of the selected capability island.
 */
public class CapacityUsageWorkplaceTableRow implements Comparable<CapacityUsageWorkplaceTableRow> {

	private final String name;
	private final String description;

	public CapacityUsageWorkplaceTableRow(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public int compareTo(CapacityUsageWorkplaceTableRow o) {
		return name.compareTo(o.name);
	}

}
