/*
 * An in-plan store activity subclass with no extra state, fixed to StoreType.INPLAN_ACTUAL when
 * built from values.
 */
package cz.dalteza.inplan.store;

import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.shop.Material;

public class InPlanRebuildStoreActivity extends InPlanStoreActivity {
	
	public InPlanRebuildStoreActivity(InPlanRebuildStoreActivity other) {
		super(other);
	}
	
	public InPlanRebuildStoreActivity(long time, Material material, double qty,
			StoreActivityOwner owner) {
		super(StoreType.INPLAN_ACTUAL, time, material, qty, owner);
	}
	
	@Override
	public Activity duplicate() {
		return new InPlanRebuildStoreActivity(this);
	}
}
