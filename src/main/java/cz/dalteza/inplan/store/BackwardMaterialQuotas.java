/*
 * Computes, per material, a quota equal to the lowest cumulative stock level from a given moment
 * onwards, together with the cumulative stock at that moment, and lets the moment move back in
 * time. The constructor builds each material's filtered activity list and records both values.
 * setTime then walks stored list iterators backwards, undoing later activities through changeQty.
 * Successive setTime calls must use non-increasing times, and getMaterialAvailableTime is not
 * supported.
 */
package cz.dalteza.inplan.store;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

class BackwardMaterialQuotas extends MaterialQuotas {
	
	/**
	 * Per material, qty is the cumulative stock at lastTime and quota the lowest cumulative level
	 * from then on; the quota can start negative but is floored at zero by every later change.
	 */
	protected HashMap<Material, BackwardQuota> quotas = Maps.newHashMap();
	/**
	 * Each iterator sits just after the last activity at or before lastTime; materials with no
	 * such activity left are absent.
	 */
	protected HashMap<Material, ListIterator<StoreActivity>> iters = Maps.newHashMap();
	
	protected BackwardMaterialQuotas(
			Collection<Material> materials, long time, long matHorizonBase,
			StoreSchedule.MatHorizonTreatment matHorizonTreatment,
			StoreSchedule storeSchedule, Predicate<StoreActivity> saPredicate) {
		
		super(time, storeSchedule, matHorizonBase, matHorizonTreatment);
		
		for (Material material: materials) {
			long absMatHorizon = getAbsoluteMatHorizon(material, matHorizonBase, matHorizonTreatment);
			// Only activities that pass the caller's predicate and lie strictly before the
			// material horizon are counted.
			Predicate<StoreActivity> matPredicate = Predicates.and(saPredicate, new IsBeforeMatHorizon(absMatHorizon));
			
			List<StoreActivity> matList = Lists.newArrayList(Iterables.filter(
					storeSchedule.getActivities(material), matPredicate));
			
			// An infinite receipt at a valid horizon lifts every later cumulative level to
			// infinity, so nothing beyond the horizon limits the quota.
			if (GeneralizedRequest.isDateValid(absMatHorizon))
				matList.add(new ExternalStoreActivity(absMatHorizon, material, Double.POSITIVE_INFINITY));
			
			double q = 0;
			double minq = 0;
			int timePos = 0; 
			double timeQ = 0;
			
			// With a time-ordered list, each activity at or before time resets minq and timeQ to
			// the running total, and later ones can only lower minq. Example with time 3 and +10
			// at 1, -4 at 5, +3 at 7: totals 10, 6, 9 give quota 6 and qty 10.
			ListIterator<StoreActivity> it = matList.listIterator();
			while (it.hasNext()) {
				StoreActivity a = it.next();
				q += a.getQty();
				if (a.getTime() > time) {
					if (minq > q)
						minq = q;
				} else {
					++timePos;
					minq = q;
					timeQ = q;
				}
			}
			
			quotas.put(material, new BackwardQuota(minq, timeQ));
			// timePos counts the activities at or before time, so the iterator starts right after
			// them.
			if (timePos > 0)
				iters.put(material, matList.listIterator(timePos));
		}
	}
	
	protected static class BackwardQuota implements MaterialQuota {
		
		public double qty, quota;
		
		public BackwardQuota(double quota, double qty) {
			this.quota = quota;
			this.qty = qty;
		}
		
		@Override
		public double getQuota() {
			return quota;
		}
		
		public String toString() {
			return String.format("(quota=%f qty=%f)", quota, qty);
		}
	}

	/**
	 * Undoing the +10 in the example above takes qty to 0 and pulls the quota from 6 down to 0.
	 */
	protected void changeQty(MaterialQuota quota, double delta) {
		BackwardQuota mq = (BackwardQuota) quota;
		mq.qty += delta;
		if (mq.qty < mq.quota)
			mq.quota = mq.qty;
		if (mq.quota < 0) {
			mq.quota = 0;
		}
	}

	@Override
	protected void changeQuota(MaterialQuota quota, double delta) {
		BackwardQuota mq = (BackwardQuota) quota;
		mq.quota += delta;
		if (mq.quota < 0) {
			mq.quota = 0;
		}
	}
	
	@Override
	protected Map<Material, ? extends MaterialQuota> getQuotas() {
		return quotas;
	}
	
	/**
	 * Times must not increase, because each iterator can only move backwards from where the
	 * previous call left it.
	 */
	public void setTime(long time) {
		if (time > lastTime)
			throw new IllegalArgumentException(
					"Successive calls to setTime must be done with non-increasing times.");
		lastTime = time;
		
		if (iters.isEmpty())
			return;
		
		Iterator<Map.Entry<Material, ListIterator<StoreActivity>>> entryIter = iters.entrySet().iterator();
		while (entryIter.hasNext()) {
			Map.Entry<Material, ListIterator<StoreActivity>> entry = entryIter.next();
			Material material = entry.getKey();
			ListIterator<StoreActivity> iter = entry.getValue();
			StoreActivity a = null;
			
			while (iter.hasPrevious() && (a = iter.previous()).getTime() > time)
				changeQty(quotas.get(material), -a.getQty());
			
			// Stopping on an activity at or before time leaves the iterator one step too far back,
			// so next() restores it; reaching the list start drops the material from later
			// rewinds.
			if (a != null && a.getTime() <= time)
				iter.next();
			else
				entryIter.remove();
		}
	}

	@Override
	public Long getMaterialAvailableTime(Material mat, double qty) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Accepts every activity when the horizon is unset, otherwise only those strictly earlier than
	 * it.
	 */
	protected static class IsBeforeMatHorizon implements Predicate<StoreActivity> {
	
		long absoluteMatHorizon;
		
		protected IsBeforeMatHorizon(long absoluteMatHorizon) {
			this.absoluteMatHorizon = absoluteMatHorizon;
		}
		
		@Override
		public boolean apply(StoreActivity input) {
			return !GeneralizedRequest.isDateValid(absoluteMatHorizon)
					|| input.getTime() < absoluteMatHorizon;
		}
	}
}
