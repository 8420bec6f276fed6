package ptqi.model;

import cz.dalteza.inplan.tab.ann.DefaultBooleanValue;
import cz.dalteza.inplan.tab.ann.DefaultDoubleValue;
import cz.dalteza.inplan.tab.ann.DefaultStringValue;

import javax.annotation.Nullable;

/**
 * End product and material definitions.
 *
 */
public class MatprodCat
{
	public String							matprod;

	/**
	 * Null when not given; description instead defaults to an empty string.
	 */
	@Nullable
	public String							type;

	@DefaultStringValue("")
	public String							description;

	/** Length of the plannable horizon. Negative number if undefined. */
	@DefaultDoubleValue(-1)
	public double							materialHorizon;

	/** Minimum stock quantity. */
	@DefaultDoubleValue(0)
	public double							safetyStock;

	/** Minimum batch size. */
	@DefaultDoubleValue(0)
	public double							minBatch;

	/** Maximal batch size. */
	@DefaultDoubleValue(0)
	public double							maxBatch;

	/**
	 * Defaults to 0, unlike materialHorizon, whose -1 marks undefined.
	 */
	@DefaultDoubleValue(0)
	public double							aggregationHorizon;

	@DefaultDoubleValue(0)
	public double							preprodHorizon;

	/**
	 * Defaults to false when not given.
	 */
	@DefaultBooleanValue(false)
	public boolean							preventStealing;
}
