/*
 * Positions actions on non-cumulative workplaces. It wraps AbstractPositioner.position with an
 * optional cache keyed by workplace, time and request. Its collector fills each free bubble with
 * as much of the request as the action can make there. When a boolean action property is
 * configured, flagged actions are treated as fixed-length and their quantity is scaled by the
 * whole request amount. The property definition is resolved once, from the first request's
 * superplan shop configuration, and reused by every collector created afterwards.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.planning.algorithms.Direction;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Bom;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.util.Comparators;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class DefaultPositioner extends AbstractPositioner {

	private Cache<CacheKey, PositioningResult> cache;
	private boolean useCache;

	private String fixedProductionTimePropertyName = null;
	private PropertyDefinition fixedProductionTimeProp = null;
	private boolean fixedProductionTimePropInitialized = false;

	public DefaultPositioner() {
		super();

		useCache = false;
		// With useCache false the cache is built with a maximum size of 0, so it holds no entries.
		initCache(true);
	}

	/**
	 * Positioner run on fixed length actions (with correspondingly adjusted
	 * finishing time) when the fixed length property is given.
	 */
	public void setFixedProductionTimePropertyName(@Nullable String propertyName) {
		this.fixedProductionTimePropertyName = propertyName;
	}

	/**
	 * Only workplace, time and request identify an entry. Calls that differ only in action, plan,
	 * timeBound or useTools map to the same cached result.
	 */
	private static class CacheKey {
		public final Workplace workplace;
		public final long time;
		public final GeneralizedActionRequest gar;

		public CacheKey(Workplace workplace, long time, GeneralizedActionRequest gar) {
			this.workplace = workplace;
			this.time = time;
			this.gar = gar;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (gar == null ? 0 : gar.hashCode());
			// Folds the long time into an int by XOR-ing its high and low 32 bits.
			result = prime * result + (int) (time ^ time >>> 32);
			result = prime * result + (workplace == null ? 0 : workplace.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof CacheKey)) {
				return false;
			}
			CacheKey other = (CacheKey) obj;
			if (gar == null) {
				if (other.gar != null) {
					return false;
				}
			}
			else if (!gar.equals(other.gar)) {
				return false;
			}
			if (time != other.time) {
				return false;
			}
			if (workplace == null) {
				if (other.workplace != null) {
					return false;
				}
			}
			else if (!workplace.equals(other.workplace)) {
				return false;
			}
			return true;
		}
	}

	private void initCache(boolean collectStats) {
		CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder().concurrencyLevel(1);

		// A size of 10000 when caching is on. A size of 0 otherwise, so puts are discarded.
		builder.maximumSize(useCache ? 10000 : 0);
		
		if (collectStats) {
			builder.recordStats();
		}

		this.cache = builder.build();
	}

	@Override
	public PositioningResult position(GeneralizedActionRequest gar, Action action, Plan plan, Workplace wp, long time, long timeBound, boolean useTools) {
		Preconditions.checkNotNull(gar);
		Preconditions.checkNotNull(wp);
		Preconditions.checkArgument(!wp.isCumulative(), "This positioner doesn't handle cumulative workplaces.");

		CacheKey key = new CacheKey(wp, time, gar);
		if (useCache) {
			PositioningResult cachedRes = cache.getIfPresent(key);
			if (cachedRes != null) {
				return cachedRes;
			}
		}

		// Delegates the actual computation to AbstractPositioner. The result is cached only when
		// caching is on.
		PositioningResult res = super.position(gar, action, plan, wp, time, timeBound, useTools);

		if (useCache) {
			cache.put(key, res);
		}

		return res;

	}

	private void initFixedProductionTimeProp(GeneralizedActionRequest gar) {
		// the property definition is looked up only on the first call
		if (!fixedProductionTimePropInitialized) {
			// The flag is set before the lookup and its checks, so they run at most once per
			// instance.
			fixedProductionTimePropInitialized = true;
			
			if (fixedProductionTimePropertyName != null) {
				// The property is looked up among the definitions for Action in the shop
				// configuration of the request's superplan.
				this.fixedProductionTimeProp = gar.getSuperplan().getShopConf().getPropertyDefinition(Action.class, fixedProductionTimePropertyName);
				Preconditions.checkState(this.fixedProductionTimeProp != null,
						"Planning with fixed production time requested, but property %s does not exist", fixedProductionTimePropertyName);
				Preconditions.checkState(this.fixedProductionTimeProp.getType().equals(PropertyDefinition.PropertyType.BOOLEAN),
						"The property %s must be of type BOOLEAN", fixedProductionTimePropertyName);
			}
		}
	}

	@Override
	protected ActSpaceCollector getActionActCollector(GeneralizedActionRequest gar, Action action, WorkplaceSchedule wps,
			Set<RebuildActivity> removedRebs, StoreSchedule ss, Bom bom, long time, boolean useTools) {
		// Must run before the collector is built, because the collector receives the resolved
		// definition, or null.
		initFixedProductionTimeProp(gar);

		return new AaSpaceCollector(gar, action, wps, removedRebs, ss, bom, time, useTools, this.fixedProductionTimeProp);
	}

	@Override
	protected RebuildType getRebuildTypeOf(WorkplaceActivity wa, Workplace wp) {
		if (wa instanceof RebuildActivity) {
			return ((RebuildActivity) wa).getToType();
		}
		else if (wa instanceof ActionActivity) {
			ActionActivity aa = (ActionActivity) wa;
			Action action = aa.getAction();
			String rtName = action.getRebuildType();
			return wp.getRebuildType(rtName);
		}
		else {
			return null;
		}
	}

	@Override
	protected BubbleSeeker getFreeSpaceSeeker(WorkplaceSchedule wps, StoreSchedule ss, Bom bom, long time, Action act, boolean useTools) {
		// The action is not used here. A plain seeker over bubbles is sufficient.
		return new BubbleSeeker(wps, ss, bom, time, useTools);
	}

	/**
	 * Whether the positioner should cache the positions between calls of
	 * position().
	 */
	public void setUseCache(boolean useCache) {
		// Switching the setting rebuilds the cache with the new size limit, discarding all
		// entries. Setting the same value keeps the cache as it is.
		if (this.useCache != useCache) {
			this.useCache = useCache;
			initCache(true);
		}
	}

	public boolean isUseCache() {
		return useCache;
	}

	/**
	 * Accumulates collectedQty across bubbles for one request. A null fixedProductionTimeProp
	 * means every action is sized normally.
	 */
	protected static class AaSpaceCollector extends ActSpaceCollector {
		private final PropertyDefinition fixedProductionTimeProp; // may be null
		private Workplace wp;
		private double collectedQty;

		public AaSpaceCollector(GeneralizedActionRequest gar, Action action, WorkplaceSchedule wps,
				Set<RebuildActivity> removedRebs, StoreSchedule ss, Bom bom, long time, boolean useTools, PropertyDefinition fixedProductionTimeProp) {
			super(gar, action, wps, removedRebs, ss, bom, time, Direction.FORWARD, useTools);
			this.wp = wps.getWorkplace();
			this.fixedProductionTimeProp = fixedProductionTimeProp;
			this.collectedQty = 0.0;
		}

		@Override
		public boolean isCollectingComplete() {
			GeneralizedActionRequest gar = getGar();
			return Comparators.compare(collectedQty, gar.getAmount(), 1e-07) >= 0;
		}

		@Override
		protected List<ActivityChange> process(WorkplaceActivity wa) {
			GeneralizedActionRequest gar = getGar();
			Action action = getAction();

			double fixedLengthCoeff = 1;
			if (fixedProductionTimeProp != null) {
				// if the property is true, the quantity is scaled by the whole GAR amount
				Boolean fixedLength = (Boolean) action.getProperty(fixedProductionTimeProp);
				if (fixedLength != null && fixedLength) {
					// With a fixed-length action the coefficient is the full amount, so amount 40
					// with 40 remaining gives 40 / 40 = 1 unit of production time.
					fixedLengthCoeff = gar.getAmount();
				}
			}

			List<ActivityChange> aChs;
			long start = wa.getStart();

			if (wa instanceof Bubble) {
				long end;
				double qty, remainingQty = gar.getAmount() - collectedQty;
				// This is the quantity the action can produce within the bubble's duration, which
				// the scaled remainder is compared against.
				double bubbleQty = action.canBeMade(wa.getDuration());

				// When the scaled remainder fits, the activity ends after the time to make it and
				// the request is marked fully collected.
				if (Comparators.compare(remainingQty / fixedLengthCoeff, bubbleQty, 1e-07) <= 0) { // the remaining quantity fits to the bubble
					end = start + action.timeToMake(remainingQty / fixedLengthCoeff); // ends the time to make the remaining quantity
					collectedQty = gar.getAmount();
					qty = remainingQty;
				}
				else {
					// Otherwise the whole bubble is used, and the quantity credited is the
					// bubble's capacity scaled back by the coefficient.
					end = wa.getEnd();
					if (Comparators.compare(bubbleQty, 0.0, 1e-07) > 0) {
						collectedQty += bubbleQty * fixedLengthCoeff;
						qty = bubbleQty * fixedLengthCoeff;
					}
					else { // min action duration is longer than the bubble length, nothing could be done
						qty = 0.0;
					}
				}

				if (!((Bubble) wa).isLast()) {
					long granTime = action.timeToMake(action.getGranularity());
					long bubRemaining = wa.getEnd() - end;
					// For example, with a bubble end of 1000, an activity end of 950 and a granule
					// time of 100, the leftover of 50 is too short, so the end moves to 1000.
					if (granTime > bubRemaining) { // if the rest of the bubble is shorter than the time for the granularity, we'll use the whole bubble
						end = wa.getEnd();
					}
				}

				// An activity is added only for a positive quantity. Otherwise an empty list is
				// returned, but the interval is still updated.
				if (Comparators.compare(qty, 0.0, 1e-07) > 0) {
					aChs = Lists.newArrayList(new ActivityChange(new ActionActivity(start, end, wp, action, qty), ActivityChange.ChangeType.ADDED));
				}
				else {
					aChs = Collections.emptyList();
				}
				updateActsInterval(start, end);
			}
			else if (wa instanceof OfflineActivity &&
					gar.getAction().getDivisibility() == Action.Divisibility.DIVISIBLE &&
					!((OfflineActivity) wa).isDividing()) {
				// A non-dividing offline activity is skipped without failure, but only for
				// divisible actions. For other actions it falls to the failure branch.
				aChs = null;
			}
			else {
				// Any other activity kind stops collecting at its start.
				failAt(start);
				aChs = null;
			}

			return aChs;
		}
	}
}
