/*
 * Row of material consumption for one operation of a product alternative, with annotated defaults
 * of -1 for operation number and 1.0 for fraction.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.DefaultDoubleValue;
import cz.dalteza.inplan.tab.ann.DefaultIntValue;

import javax.annotation.Nullable;

/**
 * Materials of production, defined per operation.
 *
 */
public class Bom
{
	public String		productName;

	@Nullable
	public String		alternative;

	@DefaultIntValue(-1)
	public int			operationNo;

	public String		materialName;

	public double		qtyRequested;

	@DefaultDoubleValue(1.0)
	public double		qtyFraction;

	@Nullable
	public String		materialBatchId;


	public Bom()
	{
	}


	/**
	 * Copies all seven fields, so the new row starts equal to the source; strings are shared
	 * references, which is harmless because strings are immutable.
	 */
	public Bom(Bom other)
	{
		this.productName = other.productName;
		this.alternative = other.alternative;
		this.operationNo = other.operationNo;
		this.materialName = other.materialName;
		this.qtyRequested = other.qtyRequested;
		this.qtyFraction = other.qtyFraction;
		this.materialBatchId = other.materialBatchId;
	}
}
