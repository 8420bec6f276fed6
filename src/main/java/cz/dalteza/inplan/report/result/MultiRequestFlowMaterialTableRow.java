package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.shop.Material;

/**
 * Represents one row in the material portion of the activity table ("Průchod materiálů" table).
 *
 */
public class MultiRequestFlowMaterialTableRow {
	
	private final Material material;
	private final long dateAvailable;
	/**
	 * The possible start time of the activity row this material belongs to.
	 */
	private final long dateMightStart;
	
	public MultiRequestFlowMaterialTableRow(Material material, long dateAvailable, long dateMightStart) {
		this.material = material;
		this.dateAvailable = dateAvailable;
		this.dateMightStart = dateMightStart;
	}
	
	
	/** Gets the material provided here. */
	public Material getMaterial() {
		return material;
	}
	
	/** Gets the time when the material arrives to the action it was intended for. */
	public long getDateAvailable() {
		return dateAvailable;
	}
	
	/**
	 * Get the number of time units between the time the material arrives here and the time
	 * when the task could potentially start (but there's the material missing).
	 */
	public long getDateDifference() {
		// Possible start 500 and availability 350 give 150; a negative value means the material
		// arrived after the task could have started.
		return this.dateMightStart - this.dateAvailable;
	}
}
