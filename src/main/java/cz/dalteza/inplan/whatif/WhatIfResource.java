/*
 * Holds one adjustable what-if value of an entity, kept between its initial value and a
 * WhatIfBound. Writes go through the bound, so they are step-corrected and checked for direction.
 * getValueRelative measures how far the value has moved toward the bound.
 */
package cz.dalteza.inplan.whatif;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class WhatIfResource
{
	private final WhatIfEntity entity;

	private final WhatIfBound bound;

	private final long initialValue;

	private long value;

	public WhatIfResource(WhatIfEntity entity, WhatIfBound bound, long initialValue)
	{
		this.entity = Preconditions.checkNotNull(entity);
		this.bound = Preconditions.checkNotNull(bound);

		if (bound.getMode() == WhatIfBound.BoundMode.ABSOLUTE)
		{
			// An absolute bound on the wrong side of the initial value clamps it: upper bound 100
			// with initial 120 gives (100 - 120) * 1 < 0, so the initial value becomes 100.
			if ((bound.getBound() - initialValue) * bound.getSign() < 0) initialValue = (long) bound.getBound();
		}

		this.initialValue = initialValue;
		this.value = initialValue;
	}

	public WhatIfBound getBound()
	{
		return bound;
	}

	public long getBoundValue()
	{
		return bound.getAbsoluteBound(initialValue);
	}

	public long getInitialValue()
	{
		return initialValue;
	}

	public long getValue()
	{
		return value;
	}

	void setValue(long value)
	{
		// Throws IllegalArgumentException when the value lies on the wrong side of the initial
		// value.
		this.value = bound.getStepCorrectValue(initialValue, value);
	}

	public double getValueRelative()
	{
		double range = Math.abs((double) initialValue - bound.getAbsoluteBound(initialValue));
		// Initial 100, bound 150, value 125 gives 0.5. A zero range yields 1, so hasReachedBound
		// is true.
		return range == 0 ? 1 : (double) Math.abs(initialValue - value) / range;
	}

	void setValueRelative(double ratio)
	{
		this.value = bound.getAbsoluteValue(initialValue, ratio);
	}


	public WhatIfEntity getEntity()
	{
		return entity;
	}

	public boolean isAltered()
	{
		return initialValue != value;
	}

	public boolean hasReachedBound()
	{
		return getValueRelative() >= 1.0;
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this).add("entity", entity).add("value", value).toString();
	}
}
