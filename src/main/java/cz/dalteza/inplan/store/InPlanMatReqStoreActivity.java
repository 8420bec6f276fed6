/*
 * An in-plan store activity subclass that adds no state; duplicate returns a copy made through the
 * parent copy constructor, sharing the owner object.
 */
package cz.dalteza.inplan.store;

import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.shop.Material;

public class InPlanMatReqStoreActivity extends InPlanStoreActivity {
	
	public InPlanMatReqStoreActivity(StoreType type, long time, Material material, double qty,
			StoreActivityOwner owner) {
		
		super(type, time, material, qty, owner);
	}
	
	public InPlanMatReqStoreActivity(InPlanMatReqStoreActivity other) {
		super(other);
	}
	
	@Override
	public Activity duplicate() {
		return new InPlanMatReqStoreActivity(this);
	}
}
