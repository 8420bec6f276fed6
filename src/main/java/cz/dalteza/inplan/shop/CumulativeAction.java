package cz.dalteza.inplan.shop;

import com.google.common.base.Preconditions;
import com.google.common.math.LongMath;

import cz.dalteza.inplan.util.Comparators;

import javax.annotation.Nonnull;

/** Represents action that can be repeated without limit to enhance its effect.
 * If it is repeated j times, then <br/>
 * 1) cap demand is ceil(j/p' ) * p where p' is given by MaxFill, p is
 * material qty produced by a single run.<br/>
 * 2) produced is ceil(j/f )*p ... where f is given by Fill<br/>
 * This is action that can be repeated many times and after all these repeats a
 * single maintenance is needed. After this maintenance, the action can repeat
 * yet more times. The action does not have to reach full capacity each time.
 * <br/>
 * MaxFill may have different value due to different conditions (material /
 * workplace configuration). <br/>
 * Example: polishuj bazen; snizit Znecisteni o X; udrzuj aktivacni linky <br/>
 * <br/>
 * Also resource cap demands can be different (e.g. some resources only used for
 * finalization - activation, closing, maintenance).
 */
public class CumulativeAction extends Action {
	private final String cumulationType;
	private final double fill;
	private final double maxFill;
	
	private CumulativeAction(CumulativeAction.Builder bob) {
		super(bob);
		Preconditions.checkNotNull(bob.cumulationType, "Cumulation type must be specified.");
		Preconditions.checkArgument(bob.fill > 0, "Fill must be positive.");
		Preconditions.checkArgument(bob.maxFill > 0  &&  bob.maxFill <= bob.fill,
				"MaxFill must be positive and less than fill.");
		this.cumulationType = bob.cumulationType;
		this.fill = bob.fill;
		this.maxFill = bob.maxFill;
	}
	
	public String getCumulationType() { return cumulationType; }
	public double getFill() { return fill; }
	
	/** Cumulative actions are now considered to be indivisible.
	 * @see Action#getDivisibility()
	 * @see CumulativeAction
	 */
	@Override
	@Nonnull
	public Divisibility getDivisibility() {
		return Divisibility.INDIVISIBLE;
	}

	
	public double getMaxFill() { return maxFill; }
	@Override
	public long getProductionTime() { return productionTime; }
	
	/** Maximal number of cisterns that can be filled/produced at once is
	 * determined by maxFill. The number of cisterns needed to fill the given qty
	 * q is Math.ceil(q/maxFill). One cumulative action represents alternative
	 * usage of action as many times as there are resultant cisterns to fill.
	 * @param q the qty to be filled
	 * @see Action#timeToMake(double)
	 */
	@Override
	public long timeToMake(double q) {
		// Tolerates tiny negative rounding noise down to -1e-07 and clamps it to zero. Anything
		// lower is rejected.
		Preconditions.checkArgument(q > -1e-07, "The qty must be greater than or equal to 0.");
		if (q < 0)
			q = 0;
		
		final double cisterns = q / maxFill;
		final int noOfCists;
		// A quotient within 1e-07 of its truncation counts as whole, so 8.0000000001 / 4 needs 2
		// cisterns, not 3. Otherwise it rounds up: q = 10 with maxFill = 4 gives 2.5, so 3
		// cisterns.
		if (Comparators.equals(cisterns, (int)cisterns, 1e-07))
			noOfCists = (int) Math.round(cisterns);
		else
			noOfCists = (int) Math.ceil(cisterns);
		// Throws ArithmeticException instead of wrapping when cisterns times production time
		// exceeds the long range.
		return LongMath.checkedMultiply(noOfCists, getProductionTime());
	}

	/** Filling is common for all cisterns. Maximum is bound by maximal number of
	 * cisterns via the solver. In this case, it corresponds to factor for q.
	 * @param q the qty to be filled
	 * @see Action#normtime(double)
	 */
	@Override
	public long normtime(double q) {
		// Scales linearly with q: q = 5, production time 60 and fill 20 give 15.
		return (long) Math.ceil(q * getProductionTime()/fill);
	}
	

	/** Builder for cumulative actions. */
	public static class Builder extends Action.Builder {
		private String cumulationType;
		private double fill;
		private double maxFill;
		
		public void setCumulationType(String cumulationType) { this.cumulationType = cumulationType; }
		public void setFill(double fill) { this.fill = fill; }
		public void setMaxFill(double maxFill) { this.maxFill = maxFill; }
		
		@Override
		public void reset() {
			super.reset();
			setCumulationType(null);
			// A zero fill leaves the builder invalid until a positive fill is set.
			setFill(0d);
			setMaxFill(0d);
		}
		
		@Override
		public boolean isValid() {
			// A cumulative action may not be joined with the following one. maxFill 0 is accepted
			// here because build() replaces it with fill.
			return super.isValid()  &&  !joinedWithFollowing
					&& fill > 0
					&& (maxFill==0  ||  (maxFill>0  &&  maxFill<=fill));
		}
		
		/** Construct a cumulation action. If max fill is set to 0, it becomes equal fill. Max fill is expected either 0 or positive and less than fill.
		 */
		@Override public CumulativeAction build() {
			// This changes the builder itself, so after build it keeps maxFill equal to fill.
			if (maxFill == 0)
				maxFill = fill;
			Preconditions.checkState(isValid(), "Cannot build cumulative action. Properties of the action are not valid.");
			return new CumulativeAction(this);
		}
	}
}
