/*
 * Keeps each material's activities in a list created with a start-time comparator and bumps that
 * material's version whenever its activities change. Single adds and removes bump at once. Batch
 * adds and removes change every list first and then bump once for each activity processed.
 */
package cz.dalteza.inplan.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.util.list.SortedLists;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultStoreSchedule extends AbstractStoreSchedule {
	
	private static class SaComparator implements Comparator<StoreActivity> {
	
		@Override
		public int compare(StoreActivity o1, StoreActivity o2) {
			// Compares starts explicitly rather than by subtraction, which could overflow for long
			// values narrowed to int.
			return o1.getStart() < o2.getStart() ? -1 : o1.getStart() == o2.getStart() ? 0 : 1;
		}
	}
	
	public DefaultStoreSchedule(Collection<? extends Material> materials) {
		super(materials);
		activities = new HashMap<Material, List<StoreActivity>>();
		
		SaComparator saComparator = new SaComparator();
		for (Material m : materials)
			activities.put(m, SortedLists.<StoreActivity> create(saComparator));
	}
	
	@Override
	public void addActivity(StoreActivity activity) {
		addActivity(activity, true);
	}
	
	@Override
	public void addActivities(Collection<? extends StoreActivity> activities) {
		List<Material> matList = Lists.newArrayList();
		for (StoreActivity act : activities) {
			matList.add(act.getMaterial());
			addActivity(act, false);
		}
		for (Material mat : matList)
			bumpVersion(mat);
	}
	
	private void addActivity(StoreActivity activity, boolean bumpVersion) {
		List<StoreActivity> matList = getMatActList(activity);
		matList.add(activity);
		if (bumpVersion)
			bumpVersion(activity.getMaterial());
	}
	
	@Override
	public boolean removeActivity(StoreActivity activity) {
		return removeActivity(activity, true);
	}
	
	@Override
	public void removeActivities(Collection<? extends StoreActivity> activities) {
		List<Material> materials = Lists.newArrayList();
		for (StoreActivity activity : activities) {
			removeActivity(activity, false);
			materials.add(activity.getMaterial());
		}
		for (Material material : materials)
			bumpVersion(material);
	}
	
	/**
	 * The version is bumped before the removal, whether or not the activity was in the list.
	 */
	private boolean removeActivity(StoreActivity activity, boolean bumpVersion) {
		List<StoreActivity> matList = getMatActList(activity);
		if (bumpVersion)
			bumpVersion(activity.getMaterial());
		return matList.remove(activity);
	}
	
	@Override
	public void removeAllActivities() {
		for (List<StoreActivity> activityList : activities.values())
			activityList.clear();
		bumpAllVersions();
	}
	
	/**
	 * Builds a schedule with the same materials and adds the same activity objects, so the lists
	 * are separate but the activities are shared.
	 */
	@Override
	public DefaultStoreSchedule copyStoreStructure() {
		Map<Material, List<StoreActivity>> actsCopy = Maps.newHashMap(activities);
		DefaultStoreSchedule copy = new DefaultStoreSchedule(actsCopy.keySet());
		for (List<StoreActivity> saList : actsCopy.values())
			copy.addActivities(saList);
		return copy;
	}
}
