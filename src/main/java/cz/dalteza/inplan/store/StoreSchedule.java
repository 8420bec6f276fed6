/*
 * Declares a time-ordered store of activities grouped by material. Callers add or remove
 * activities, then query a material's quantity at a time, walk activities unsorted or sorted, and
 * derive backward or forward quotas.
 */
package cz.dalteza.inplan.store;

import com.google.common.base.Predicate;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Represents an ordered list of store activities with the purpose of aggregating the contained information.
 * 
 * @apiviz.landmark
 */
public interface StoreSchedule {

	public void addActivity(StoreActivity activity);

	public void addActivities(Collection<? extends StoreActivity> activities);

	public boolean removeActivity(StoreActivity activity);

	public void removeActivities(Collection<? extends StoreActivity> activities);

	public void removeAllActivities();

	/**
	 * Returns one material's quantity at a point in time; the inclusive flag chooses how
	 * activities at exactly that time are treated.
	 */
	public double getQ(Material material, long time, boolean inclusive);

	public List<StoreActivity> getActivities(Material material);

	public int getActivityCount();

	public TimeSpan getTimeBounds();

	public Set<Material> getMaterials();

	/**
	 * The three backward and three forward quota overloads differ only in what they add: first a
	 * filter on which activities count, then a horizon with its MatHorizonTreatment.
	 */
	public MaterialQuotas getInitialBackwardQuotas(Collection<Material> materials, long time);

	public MaterialQuotas getInitialBackwardQuotas(Collection<Material> materials, long time, Predicate<StoreActivity> filter);

	/**
	 * The horizon value is paired with a MatHorizonTreatment constant that decides how that
	 * horizon applies across the given materials.
	 */
	public MaterialQuotas getInitialBackwardQuotas(Collection<Material> materials, long time, long horizon,
			MatHorizonTreatment matHorizonTreatment, Predicate<StoreActivity> filter);

	public MaterialQuotas getInitialForwardQuotas(Collection<Material> materials, long time);

	public MaterialQuotas getInitialForwardQuotas(Collection<Material> materials, long time, Predicate<StoreActivity> filter);

	public MaterialQuotas getInitialForwardQuotas(Collection<Material> materials, long time, long horizon,
			MatHorizonTreatment matHorizonTreatment, Predicate<StoreActivity> filter);

	/**
	 * The plain variants take no order; the From variants also take a start time and, in one
	 * overload, a single material.
	 */
	public Iterable<StoreActivity> activities();

	public Iterable<StoreActivity> activities(Set<Material> materials);

	public Iterator<StoreActivity> activitiesIterator();

	public Iterable<StoreActivity> sortedActivities();

	public Iterator<StoreActivity> sortedActivitiesIterator();

	public Iterator<StoreActivity> sortedActivitiesIteratorFrom(long time);

	public Iterator<StoreActivity> sortedActivitiesIteratorFrom(final Material m, long time);

	/**
	 * Each Tuple pairs a time (Long) with a quantity (Double). The overloads add the inclusive
	 * flag, a time, or both.
	 */
	public Iterable<Tuple<Long, Double>> quantities(Material material);

	public Iterable<Tuple<Long, Double>> quantities(Material material, boolean inclusive);

	public Iterable<Tuple<Long, Double>> quantities(Material material, long time);

	public Iterable<Tuple<Long, Double>> quantities(Material material, boolean inclusive, long time);

	public Iterator<Tuple<Long, Double>> quantityIterator(Material material);

	public Iterator<Tuple<Long, Double>> quantityIterator(Material material, boolean inclusive);

	public Iterator<Tuple<Long, Double>> quantityIterator(Material material, long time);

	public Iterator<Tuple<Long, Double>> quantityIterator(Material material, boolean inclusive, long time);

	public boolean isBelow(Material material, double Q, long time);

	public boolean isBelowInfTime(Material m, double qty);

	public boolean isNegative(Material material);

	public boolean isNegativeInfTime(Material m);

	public boolean containsActivity(StoreActivity activity);

	/**
	 * Returns a new StoreSchedule; how much of this one it holds depends on the implementation.
	 */
	public StoreSchedule copyStoreStructure();

	public double getInfTimeQty(final Material m);

	/**
	 * Takes a start time and a map from material to required quantity, and answers with a time as
	 * a long.
	 */
	long findAvailabilityTime(long start, @Nonnull Map<Material, Double> requirements);

	/**
	 * Five ways a horizon may be handled by the horizon-taking quota overloads.
	 */
	public enum MatHorizonTreatment {
		NO_HORIZONS, MATERIAL_SPECIFIC, NULL_FINITE, NULL_MATERIALS, NULL_ALL;
	}
}
