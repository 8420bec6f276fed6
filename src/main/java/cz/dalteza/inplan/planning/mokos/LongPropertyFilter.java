/*
 * Passes on those input operations that share the smallest value of one long property. The value
 * is read from the operation's action request (GAR) or from its nearest order request (GOR).
 * Values are read once in setScheduler and cached in an array indexed by operation id. This means
 * the property, effectivity and mode must be set before the scheduler, and later changes to the
 * property are not seen. PASS_MAX is handled by negating the cached values, so the same minimum
 * search keeps the largest original value.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Filters operations by a given long property value.
 * 
 * If multiple operations have minimal value, all of them are passed forward.
 */
public class LongPropertyFilter extends Processor {

	public static enum Mode {
		PASS_MIN,
		PASS_MAX
	}

	private List<Operation> planneableOps = Lists.newArrayList();
	/**
	 * Wraps planneableOps, which process clears and refills on every call. The same object is
	 * returned each time.
	 */
	private Set<Operation> planneableOpsView = new FakeSet<Operation>(planneableOps);
	/**
	 * One value per scheduler operation, indexed by Operation.id.
	 */
	private long[] vals;
	private String propertyName;
	private Effectivity effectivity = Effectivity.GAR;
	private Mode mode = Mode.PASS_MIN;

	/**
	 * Sets property name.
	 */
	public void setProperty(@Nonnull String propertyName) {
		this.propertyName = Preconditions.checkNotNull(propertyName, "property name cannot be null");
	}

	/**
	 * Sets effectivity.
	 * Default value is {@link Effectivity#GAR}.
	 */
	public void setEffectivity(@Nonnull Effectivity effectivity) {
		this.effectivity = Preconditions.checkNotNull(effectivity, "effectivity cannot be null");
	}

	/**
	 * Sets mode.
	 * Default value is {@link Mode#PASS_MIN}.
	 */
	public void setMode(@Nonnull Mode mode) {
		this.mode = Preconditions.checkNotNull(mode, "mode cannot be null");
	}

	@Override
	public void setScheduler(Scheduler scheduler) {
		super.setScheduler(scheduler);

		// The property must already be set here, because values are looked up immediately below.
		Preconditions.checkNotNull(propertyName, "property cannot be null");

		ShopConfiguration conf = scheduler.getSuperplan().getShopConf();
		PropertyDefinition pd = conf.getPropertyDefinition(effectivity.getEffectivity(), propertyName);
		Preconditions.checkNotNull(pd, "Unknown property %s of %s.", propertyName, effectivity);
		// Only properties declared with type LONG are accepted, so the cast to Long below matches
		// the declaration.
		Preconditions.checkState(pd.getType().equals(PropertyDefinition.PropertyType.LONG), "Property %s of %s has type %s instead of long.", propertyName, effectivity, pd.getType());

		Set<Operation> ops = scheduler.getOperations();
		this.vals = new long[ops.size()];
		for (Operation op : ops) {
			Long v = (Long) effectivity.getPropertized(op).getProperty(pd);
			// A missing value becomes Long.MAX_VALUE and is not inverted, so operations without
			// the property rank last in both modes.
			long val = (v != null) ? v : Long.MAX_VALUE;
			if (v != null && mode.equals(Mode.PASS_MAX)) {
				val = invertValue(val);
			}
			vals[op.id] = val;
		}
	}

	/**
	 * Negates a value, except that Long.MIN_VALUE, whose negation overflows back to itself, maps
	 * to Long.MAX_VALUE. For example, 7 becomes -7, so under PASS_MAX the largest original value
	 * becomes the smallest cached one.
	 */
	private static long invertValue(long v) {
		if (v == Long.MIN_VALUE) {
			return Long.MAX_VALUE;
		} else {
			return -v;
		}
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		long min = Long.MAX_VALUE;
		planneableOps.clear();

		for (Operation op : ops) {
			long v = vals[op.id];
			// Single pass: a larger value is skipped, a smaller one restarts the list, and an
			// equal one is appended. For values 5, 3, 3, 7 the list holds the two operations with
			// 3. Empty input yields an empty result.
			if (v > min) {
				continue;
			} else {
				if (v < min) {
					min = v;
					planneableOps.clear();
				}
			}
			planneableOps.add(op);
		}

		return Tuple.create(getDefaultSuccessor(), planneableOpsView);
	}

	public static enum Effectivity {
		GAR {
			@Override
			Propertized getPropertized(Operation op) {
				return op.getGar();
			}

			@Override
			Class<? extends Propertized> getEffectivity() {
				return GeneralizedActionRequest.class;
			}
		},
		GOR {
			@Override
			Propertized getPropertized(Operation op) {
				// Resolves the order request for each operation separately, on every call to
				// getPropertized.
				return ProductionTreeAlgorithms.getNearestGor(op.getGar());
			}

			@Override
			Class<? extends Propertized> getEffectivity() {
				return GeneralizedOrderRequest.class;
			}
		};

		abstract Propertized getPropertized(Operation op);

		abstract Class<? extends Propertized> getEffectivity();
	}
}
