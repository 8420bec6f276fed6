/*
 * Identifies a production order by a product and a label so it can serve as a map or set key. Both
 * parts must be non-null, so equals, hashCode and toString never meet a null.
 */
package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.shop.Product;

/**
 * Key of a production order, given by a product and a label.
 */
public class ProductionOrderKey {

	private final Product product;

	private final String label;

	public ProductionOrderKey(Product product, String label) {
		if (product == null) {
			throw new IllegalArgumentException("Product cannot be null.");
		}
		if (label == null) {
			throw new IllegalArgumentException("Label cannot be null.");
		}
		this.product = product;
		this.label = label;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof  ProductionOrderKey) {
			ProductionOrderKey pok = (ProductionOrderKey) obj;
			// Products are compared by identity and labels by content. Equal keys therefore hold
			// the same product object, which keeps hashCode consistent.
			return this.product == pok.product && this.label.equals(pok.label);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return product.hashCode() + label.hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s(%s, %s)", this.getClass().getSimpleName(), product.getName(), label);
	}

	public Product getProduct() {
		return product;
	}

	public String getLabel() {
		return label;
	}
}
