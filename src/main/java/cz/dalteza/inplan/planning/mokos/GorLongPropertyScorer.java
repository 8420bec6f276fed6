package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

/**
 * Prioritize Operations according to a long property set on GOR.
 */
public class GorLongPropertyScorer extends AbstractCachingOperationScorer<Long> {

	/*
	 * The super constructor gets a placeholder property name; the real name
	 * of the score property is expected to be set through the setter.
	 */

	private long defaultVal;

	public GorLongPropertyScorer() {
		super("null");
		setDefaultVal(0);
	}

	/**
	 * Set the default score, used in cases when the value property is missing,
	 * null, or its type is incompatible.
	 */
	public void setDefaultVal(long defaultVal) {
		this.defaultVal = defaultVal;
	}

	@Override
	protected Long getOperationScore(Operation op) {
		GeneralizedActionRequest gar = Preconditions.checkNotNull(op.getGar());
		// A request without a nearest order request fails with NullPointerException rather than
		// falling back to the default.
		GeneralizedOrderRequest gor = Preconditions.checkNotNull(ProductionTreeAlgorithms.getNearestGor(gar));
		Object property = gor.getProperty(getScoreProperty());
		// Only Long values are used. Integer or other numeric values fall back to the default,
		// just like a missing property.
		if (property != null && property instanceof Long) {
			return (Long) property;
		}
		else {
			return defaultVal;
		}
	}
}
