/*
 * Tracks, per material, a quota equal to the lowest cumulative level the counted activities reach
 * from the current time onwards, and advances that time forwards. The constructor scans each
 * material's activities from latest to earliest and records throttles: time and value pairs,
 * earliest first, at which that lowest level changes. The quota is the first throttle's value plus
 * delta. setTime discards throttles that have been passed, and getMaterialAvailableTime looks
 * ahead through the same throttles.
 */
package cz.dalteza.inplan.store;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.PeekingIterator;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Deque;
import java.util.Map;

class ForwardMaterialQuotas extends MaterialQuotas {
	
	/**
	 * Each throttle value is minus the sum of the counted activities from its time to the end.
	 * delta starts as the total of all counted activities, so their sum is the cumulative level
	 * just before that time.
	 */
	private static class ForwardQuota implements MaterialQuota {
	
		public Deque<Tuple<Long, Double>> throttles;
		public double delta;
		
		@Override
		public double getQuota() {
			return throttles.getFirst().getSecond() + delta;
		}
	}
	
	private final Map<Material, ForwardQuota> quotas = Maps.newIdentityHashMap();
	
	protected ForwardMaterialQuotas(Collection<Material> materials, long time, long matHorizonBase,
			StoreSchedule.MatHorizonTreatment matHorizonTreatment, StoreSchedule storeSchedule,
			Predicate<StoreActivity> saPredicate) {
		
		super(time, storeSchedule, matHorizonBase, matHorizonTreatment);
		
		for (Material material : materials) {
			long absMatHorizon = getAbsoluteMatHorizon(material, matHorizonBase, matHorizonTreatment);
			boolean horizonValid = GeneralizedRequest.isDateValid(absMatHorizon);
			ForwardQuota quo = new ForwardQuota();
			
			quo.throttles = Lists.newLinkedList();
			// Once the horizon has been reached nothing limits the material, so a single infinite
			// throttle is kept.
			if (horizonValid && absMatHorizon <= time) {
				quo.throttles.add(Tuple.create(time, Double.POSITIVE_INFINITY));
			} else {
				double q = 0, minQ = 0;
				// Base throttle of value 0: delta plus 0 is the final total, the quota once no
				// later dip remains.
				if (horizonValid)
					quo.throttles.add(new Tuple<Long, Double>(absMatHorizon, 0.0));
				else
					quo.throttles.add(new Tuple<Long, Double>(Long.MAX_VALUE, 0.0));
				
				PeekingIterator<StoreActivity> iter = Iterators.peekingIterator(
						Lists.reverse(storeSchedule.getActivities(material)).iterator());
				while (iter.hasNext()) {
					StoreActivity sa = iter.next();
					if (!saPredicate.apply(sa))
						continue;
					if (horizonValid && sa.getTime() >= absMatHorizon)
						continue;
					
					q -= sa.getQty();
					// The throttle check is deferred while the next earlier activity has the same
					// time, so activities that share a time are combined.
					if (iter.hasNext() && iter.peek().getTime() == sa.getTime())
						continue;
					// Example with time 0, +10 at 1, -8 at 5, +5 at 9 and no horizon: q runs -5,
					// 3, -7, giving throttles (1,-7), (9,-5), (MAX,0) and delta 7. The quota is
					// then 0, becomes 2 after setTime(1), and 7 after setTime(9).
					if (q < minQ && sa.getTime() > time) {
						quo.throttles.addFirst(new Tuple<>(sa.getTime(), q));
						minQ = q;
					}
				}
				
				quo.delta = -q;
				if (horizonValid)
					quo.throttles.add(Tuple.create(absMatHorizon + 1, Double.POSITIVE_INFINITY));
			}
			
			quotas.put(material, quo);
		}
	}
	
	/**
	 * Shifting delta moves every throttle alike. delta is changed before the check, so it stays
	 * changed when the exception is thrown.
	 */
	@Override
	protected void changeQuota(MaterialQuota quota, double delta) {
		ForwardQuota mq = (ForwardQuota) quota;
		mq.delta += delta;
		if (delta < 0 && mq.getQuota() < -1e-7)
			throw new IllegalArgumentException(
					"Quota cannot be brought below zero by a manual change. Too small delta requested." +
							" delta=" + delta + " quota=" + mq.getQuota());
	}
	
	@Override
	protected Map<Material, ? extends MaterialQuota> getQuotas() {
		return quotas;
	}
	
	/**
	 * Drops each throttle whose time has been reached, always keeping at least one.
	 */
	public void setTime(long time) {
		if (time < lastTime)
			throw new IllegalArgumentException(
					"Successive calls to setTime must be done with non-decreasing times.");
		lastTime = time;
		
		for (ForwardQuota quota : quotas.values())
			while (quota.throttles.size() > 1 && time >= quota.throttles.getFirst().getFirst())
				quota.throttles.removeFirst();
	}
	
	/**
	 * The first throttle always fails the scan, since it matches the quota check above; the
	 * returned time is that of the throttle before the first one covering qty, because passing it
	 * makes the covering one first. In the example, at time 0 a qty of 2 fails at (1,-7), succeeds
	 * at (9,-5) and returns 1. Null means no throttle covers qty, which an infinite horizon
	 * throttle rules out.
	 */
	@Override
	public Long getMaterialAvailableTime(Material mat, double qty) {
		ForwardQuota quota = quotas.get(mat);
		
		if (Comparators.compare(quota.getQuota(), qty, 1e-7) >= 0)
			return lastTime;
		
		Tuple<Long, Double> boundingThrottle = null;
		boolean searchSuccessful = false;
		
		double delta = quota.delta;
		for (Tuple<Long, Double> throttle : quota.throttles) {
			double available = delta + throttle.getSecond();
			if (Comparators.compare(available, qty, 1e-7) >= 0) {
				searchSuccessful = true;
				break;
			}
			boundingThrottle = throttle;
		}
		
		return searchSuccessful ? boundingThrottle.getFirst() : null;
	}
}
