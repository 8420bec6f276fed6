/*
 * Base for store activities that belong to a StoreActivityOwner; the owner is required non-null,
 * shared by copies, and reported as the originator and in toString.
 */
package cz.dalteza.inplan.store;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Material;

public abstract class InPlanStoreActivity extends StoreActivity {
	
	private StoreActivityOwner owner;
	
	protected InPlanStoreActivity(StoreType type, long time, Material material, double qty,
			StoreActivityOwner owner) {
		super(type, time, material, qty);
		// checkNotNull throws NullPointerException for a null owner.
		this.owner = Preconditions.checkNotNull(owner);
	}
	
	protected InPlanStoreActivity(InPlanStoreActivity other) {
		super(other);
		this.owner = other.owner;
	}
	
	public StoreActivityOwner getOwner() {
		return owner;
	}
	
	@Override
	protected String toStringAdditional() {
		return ", owner=" + owner;
	}
	
	/**
	 * For InPlan activities, the originator is the owner.
	 */
	@Override
	public Object getOriginator() {
		return owner;
	}
}
