/*
 * An in-plan store activity subclass that adds no state.
 */
package cz.dalteza.inplan.store;

import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.shop.Material;

public class InPlanPtnStoreActivity extends InPlanStoreActivity {
	
	public InPlanPtnStoreActivity(StoreType type, long time, Material material, double qty,
			StoreActivityOwner owner) {
		
		super(type, time, material, qty, owner);
	}
	
	public InPlanPtnStoreActivity(InPlanPtnStoreActivity other) {
		// Copies through public getters into the main constructor, so only type, time, material,
		// quantity and owner are passed and the owner is null-checked again.
		this(other.getStoreType(), other.getTime(), other.getMaterial(), other.getQty(),
				other.getOwner());
	}
	
	@Override
	public Activity duplicate() {
		return new InPlanPtnStoreActivity(this);
	}
}
