/*
 * Records one summary line of a material flow: date, change, remaining amount, resource text,
 * details of the originator and a note. The originator's material is reduced to a MaterialData
 * holding only its name, so the row keeps no reference to the Material itself. Both constructors
 * store their values the same way and differ only in how the material arrives.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.shop.Material;

import java.io.Serializable;

public class MaterialFlowSummaryTableRow implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Serializable name holder; copying it through the second constructor gives each row its own
	 * instance.
	 */
	public static class MaterialData implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String name;

		public MaterialData(Material material) {
			// A null material gives a null name rather than an exception.
			name = material != null ? material.getName() : null;
		}

		public MaterialData(MaterialData materialData) {
			// Unlike the Material constructor, a null argument here throws NullPointerException.
			name = materialData.name;
		}

		public String getName() {
			return name;
		}
	}

	private final long date;
	private final double change;
	private final double remains;
	private final String resource;
	private final String originatorName;
	private final MaterialData originatorMaterialData;
	private final long originatorDueDate;
	private final String originatorId;
	private final String originatorType;
	private final String note;

	public MaterialFlowSummaryTableRow(long date, double change, double remains, String resource,
			String originatorName, Material originatorMaterial, long originatorDueDate, String originatorId,
			String originatorType, String note) {
		this.date = date;
		this.change = change;
		this.remains = remains;
		this.resource = resource;
		this.originatorName = originatorName;
		this.originatorMaterialData = new MaterialData(originatorMaterial);
		this.originatorDueDate = originatorDueDate;
		this.originatorId = originatorId;
		this.originatorType = originatorType;
		this.note = note;
	}

	public MaterialFlowSummaryTableRow(long date, double change, double remains, String resource,
			String originatorName, MaterialData originatorMaterialData, long originatorDueDate, String originatorId,
			String originatorType, String note) {
		this.date = date;
		this.change = change;
		this.remains = remains;
		this.resource = resource;
		this.originatorName = originatorName;
		// Copies the given data, so the row never shares a MaterialData with its caller; null is
		// not accepted here.
		this.originatorMaterialData = new MaterialData(originatorMaterialData);
		this.originatorDueDate = originatorDueDate;
		this.originatorId = originatorId;
		this.originatorType = originatorType;
		this.note = note;
	}

	public long getDate() {
		return date;
	}

	public double getChange() {
		return change;
	}

	public double getRemains() {
		return remains;
	}

	public String getResourceNames() {
		return resource;
	}

	public String getOriginatorName() {
		return originatorName;
	}

	public MaterialData getOriginatorMaterial() {
		return originatorMaterialData;
	}

	public long getOrinatorDueDate() {
		return originatorDueDate;
	}

	public String getOriginatorId() {
		return originatorId;
	}

	public String getOriginatorType() {
		return originatorType;
	}

	public String getNote() {
		return note;
	}

}
