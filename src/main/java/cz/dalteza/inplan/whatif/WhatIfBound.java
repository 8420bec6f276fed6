package cz.dalteza.inplan.whatif;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Bound on What If resource (such as material horizon or batch size).
 * Bound may be absolute or relative to the original value.
 * At last the bound has type.
 * <p>
 * <b>Examples:</b> <br/>
 * horizon upper bound = 100, bound mode = ABSOLUTE, bound type = UPPER <br/>
 * batch size lower bound = 1000, bound mode = ABSOLUTE, bound type = LOWER <br/>
 * horizon upper bound = 1.5, bound mode = RELATIVE, bound type = UPPER <br/>
 * batch size lower bound = 0.1, bound mode = RELATIVE, bound type = LOWER <br/>
 * batch size lower bound = 1, bound mode = ABSOLUTE, bound type = LOWER <br/>
 */
public class WhatIfBound
{
	/**
	 * ABSOLUTE bound and step are plain values. RELATIVE ones are multipliers of the original
	 * value.
	 */
	public static enum BoundMode
	{
		ABSOLUTE, RELATIVE
	}

	public static enum BoundType
	{
		LOWER, UPPER
	}

	private final double bound;
	private final double step;

	private final BoundMode mode;
	private final BoundType type;

	public WhatIfBound(double bound, double step, @Nonnull BoundMode mode, @Nonnull BoundType type)
	{
		this.mode = Preconditions.checkNotNull(mode);
		this.type = Preconditions.checkNotNull(type);

		if (mode == BoundMode.RELATIVE)
		{
			if (type == BoundType.LOWER)
			{
				// A relative lower bound must not exceed 1 and an upper one must not be below 1,
				// so the bound stays on its side of the original.
				Preconditions.checkArgument(bound <= 1.0);
			}
			else
			{
				Preconditions.checkArgument(bound >= 1.0);
			}
		}

		this.bound = bound;
		// A non-positive step is stored as NaN, meaning no step rounding.
		this.step = step > 0 ? step : Double.NaN;
	}

	public double getBound()
	{
		return bound;
	}

	public double getStep()
	{
		return step;
	}

	@Nonnull
	public BoundMode getMode()
	{
		return mode;
	}


	@Nonnull
	public BoundType getType()
	{
		return type;
	}


	public int getSign()
	{
		// +1 for UPPER and -1 for LOWER. Callers use it to test which side of the bound a value
		// lies on.
		return type == BoundType.UPPER ? +1 : -1;
	}

	/**
	 * Returns absolute value computed from original value and relative move "ratio" from original value to the bound.
	 */
	public long getAbsoluteValue(long originalValue, double relativeValue) throws IllegalArgumentException
	{
		Preconditions.checkArgument(relativeValue >= 0.0 && relativeValue <= 1.0);

		long absBound;
		if (mode == BoundMode.ABSOLUTE)
		{
			absBound = (long) bound;
		}
		else
		{
			absBound = (long) (originalValue * bound);
		}

		// Example: original 100, relative upper bound 1.5, relativeValue 0.5 gives absBound 150,
		// dif 25 and result 125.
		long dif = (long) ((absBound - originalValue) * relativeValue);
		long res = originalValue + dif;

		return getStepCorrectValue(originalValue, res);
	}


	public long getStepCorrectValue(long originalValue, long newValue)
	{
		if (type == BoundType.LOWER)
		{
			// The new value must lie between the original and the bound's side, or
			// IllegalArgumentException is thrown.
			Preconditions.checkArgument(originalValue >= newValue);
		}
		else
		{
			Preconditions.checkArgument(originalValue <= newValue);
		}

		if (Double.isNaN(step)) return newValue;

		long s = getAbsoluteStep(originalValue);
		if (s == 0) return newValue;
		// Off-step values are rounded away from the original to a whole step, capped at the bound.
		// UPPER, original 100, step 20, value 130 gives 140. LOWER, value 70 gives 60.
		long rem = (newValue - originalValue) % s;

		if (rem == 0) return newValue;
		else
		{
			long div = (newValue - originalValue) / s;
			if (type == BoundType.LOWER)
			{
				return Math.max(originalValue + (div - 1) * s, getAbsoluteBound(originalValue));
			}
			else if (type == BoundType.UPPER)
			{
				return Math.min(originalValue + (div + 1) * s, getAbsoluteBound(originalValue));
			}
			else
			{
				throw new IllegalStateException();
			}
		}
	}


	public long getAbsoluteBound(long originalValue)
	{
		if (mode == BoundMode.ABSOLUTE)
		{
			return (long) bound;
		}
		else
		{
			return (long) (bound * originalValue);
		}
	}

	public double getRelativeBound(long originalValue)
	{
		if (mode == BoundMode.RELATIVE) return bound;
		else
		{
			// Equality returns exactly 1.0 rather than a float quotient.
			if ((long) bound == originalValue) return 1.0;
			else return bound / originalValue;
		}
	}


	public long getAbsoluteStep(long originalValue) throws IllegalStateException
	{
		// Callers must check getStep for NaN first.
		Preconditions.checkState(!Double.isNaN(step));
		if (mode == BoundMode.ABSOLUTE)
		{
			return (long) step;
		}
		else
		{
			return (long) (step * originalValue);
		}
	}

	public double getRelativeStep(long originalValue)
	{
		if (mode == BoundMode.RELATIVE) return step;
		else
		{
			return step / originalValue;
		}
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this).add("bound", bound).add("step", step).add("mode", mode).add("type", type).toString();
	}
}
