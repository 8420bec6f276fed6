/*
 * Base for per-material quota trackers: it holds the current time and schedule and offers quota
 * lookup and manual decreases. The quota map, time movement and availability search are left to
 * subclasses. getAbsoluteMatHorizon turns a horizon base and a treatment mode into one absolute
 * horizon per material, or the unset date when no base is given.
 */
package cz.dalteza.inplan.store;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.util.Map;

public abstract class MaterialQuotas {
	
	protected long lastTime;
	protected final StoreSchedule storeSchedule;
	
	protected MaterialQuotas(long time, StoreSchedule storeSchedule, long matHorizonBase,
			StoreSchedule.MatHorizonTreatment matHorizonTreatment) {
		
		lastTime = time;
		this.storeSchedule = storeSchedule;
		// A horizon base and a treatment must be given together or both left out; a valid base
		// with a null treatment would fail the switch below.
		Preconditions.checkArgument(
				GeneralizedRequest.isDateValid(matHorizonBase) && matHorizonTreatment != null
						|| !GeneralizedRequest.isDateValid(matHorizonBase) && matHorizonTreatment == null);
	}
	
	/**
	 * Only zero or negative deltas are accepted; an unknown material hands null to the subclass.
	 */
	public void changeQuota(Material material, double delta) {
		if (delta > 0)
			throw new IllegalArgumentException("Only negative store deltas are supported by changeQuota.");
		changeQuota(getQuotas().get(material), delta);
	}
	
	protected abstract void changeQuota(MaterialQuota quota, double delta);
	
	public double getQuota(Material material) {
		final MaterialQuota quota = getQuotas().get(material);
		if (quota == null)
			throw new IllegalArgumentException("Uninitialized material requested " + material);
		return quota.getQuota();
	}
	
	protected abstract Map<Material, ? extends MaterialQuota> getQuotas();
	
	public abstract void setTime(long time);
	
	public abstract Long getMaterialAvailableTime(Material mat, double qty);
	
	@Override
	public String toString() {
		return getQuotas().toString();
	}
	
	protected long getAbsoluteMatHorizon(Material mat, long matHorizonBase,
			StoreSchedule.MatHorizonTreatment matHorizonTreatment) {
		
		// Returning here also keeps a null treatment out of the switch.
		if (!GeneralizedRequest.isDateValid(matHorizonBase))
			return GeneralizedRequest.UNSET_DATE;
		long rawHorizon = mat.getMaterialHorizon();
		long horizon;
		switch (matHorizonTreatment) {
			case NULL_ALL:
				horizon = matHorizonBase;
				break;
			case NO_HORIZONS:
				horizon = GeneralizedRequest.UNSET_DATE;
				break;
			// Example: a raw horizon of 50 with base 1000 gives 1050; an unset raw horizon is
			// returned unchanged.
			case MATERIAL_SPECIFIC:
				if (GeneralizedRequest.isDateValid(rawHorizon))
					horizon = rawHorizon + matHorizonBase;
				else
					horizon = mat.getMaterialHorizon();
				break;
			// Materials with a valid horizon of their own get the base itself; the others keep
			// their raw value.
			case NULL_FINITE:
				if (GeneralizedRequest.isDateValid(rawHorizon))
					horizon = matHorizonBase;
				else
					horizon = mat.getMaterialHorizon();
				break;
			// Products are handled as in MATERIAL_SPECIFIC, and every other material gets the
			// base.
			case NULL_MATERIALS:
				if (mat instanceof Product)
					if (GeneralizedRequest.isDateValid(rawHorizon))
						horizon = rawHorizon + matHorizonBase;
					else
						horizon = mat.getMaterialHorizon();
				else
					horizon = matHorizonBase;
				break;
			default:
				throw new IllegalArgumentException("Unknown material horizon treatment parameter.");
		}
		return horizon;
	}
	
	protected static interface MaterialQuota {
	
		double getQuota();
	}
}
