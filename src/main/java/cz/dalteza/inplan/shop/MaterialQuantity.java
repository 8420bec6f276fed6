package cz.dalteza.inplan.shop;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import cz.dalteza.inplan.util.Comparators;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * A material with specified quantity.
 * This is a normal BOM item.
 */
public class MaterialQuantity {

	/**
	 * Material.
	 */
	private final Material material;
	
	/**
	 * Number of units = quantity.
	 */
	private final double qty;
	/**
	 * Size of material batch. 0 means undefined.
	 */
	private final double batch;


	/**
	 * Create new material quantity.
	 * @param mat Material.
	 * @param qty Quantity of units.
	 * @param batch Size of material batch. 0 means undefined.
	 */
	public MaterialQuantity(@Nonnull Material mat, double qty, double batch) {
		// Only qty is checked: NaN and both infinities are rejected, and this happens before the
		// null check on mat. Batch is stored as given.
		if (!Double.isFinite(qty)) {
			throw new IllegalArgumentException("Quantity is not finite for " + mat);
		}
		this.material = Preconditions.checkNotNull(mat, "material");
		this.qty = qty;
		this.batch = batch;
	}

	/**
	 * Creates material quantity with zero batch size.
	 * @param mat Material.
	 * @param qty Quantity of units.
	 */
	public MaterialQuantity (Material mat, double qty) {
		this (mat, qty, 0);
	}


	/**
	 * Get material.
	 * @return Material.
	 */
	public Material getMaterial() {
		return material;
	}
	
	/**
	 * Return quantity.
	 * @return Quantity.
	 */
	public double getQty() {
		return qty;
	}


	public double getBatch() {
		return batch;
	}

	@Override
	public String toString() {
		return String.format("[%s;%.1f;%.1f]", material.toString(), qty, batch);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MaterialQuantity)) return false;
		MaterialQuantity that = (MaterialQuantity) o;
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0. This
		// matches the doubleToLongBits values used in hashCode.
		return Double.compare(that.qty, qty) == 0 && Double.compare(that.batch, batch) == 0 && material.equals(that.material);
	}

	@SuppressWarnings("Duplicates")
	@Override
	public int hashCode() {
		int result;
		long temp;
		result = (getMaterial() != null ? getMaterial().hashCode() : 0);
		temp = Double.doubleToLongBits(getQty());
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(getBatch());
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	private static Comparator<MaterialQuantity> comparator;
	public static Comparator<MaterialQuantity> comparator() {
		if (comparator == null) {
			comparator = new Comparator<MaterialQuantity>() {
				// Ordering.arbitrary orders by identity, so two equal but distinct Material
				// objects still compare as non-zero. The order is stable only within one VM run.
				final Ordering<Object> matOrder = Ordering.arbitrary();
				@SuppressWarnings("unchecked")
				@Override
				public int compare(MaterialQuantity o1, MaterialQuantity o2) {
					// Ascending by qty, then by material. Batch is not compared, so items that
					// differ only in batch compare as 0.
					int res = Comparators.compare(o1.getQty(), o2.getQty());
					if (res == 0) {
						res = matOrder.compare(o1.getMaterial(), o2.getMaterial());
					}
					return res;
				}
			};
		}
		return comparator;
	}

}
