/*
 * Represents an external store activity whose effective start, end and quantity are base values
 * plus adjustable offsets. Its type records whether any offset is in effect. Offset setters
 * recompute the type through updateChanged, while setTime and setQty reset their own offset to
 * zero without recomputing it. A VIRTUAL type is never replaced by offset changes, only by
 * setType.
 */
package cz.dalteza.inplan.store;

import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.UserSelectable;

public class ExternalStoreActivity extends StoreActivity implements UserSelectable {
	
	public static enum Type {
		
		STANDARD, VIRTUAL, CHANGED;
		
		@Override
		public String toString() {
			switch (this) {
				case STANDARD:	    return Localizer.getString("external_store_activity.type.standard");
				case VIRTUAL:	    return Localizer.getString("external_store_activity.type.virtual");
				case CHANGED:	    return Localizer.getString("external_store_activity.type.changed");
				// Needed so that every path returns or throws; none of the three constants reaches
				// it.
				default:			throw new IllegalArgumentException();
			}
		}
	}
	
	private Type type = Type.STANDARD;
	private String description = "";
	
	public ExternalStoreActivity(long time, Material material, double qty) {
		super(StoreType.EXTERNAL, time, material, qty);
	}
	
	public ExternalStoreActivity(long time, Material material, double qty, String description) {
		this(time, material, qty);
		this.description = description;
	}
	
	public ExternalStoreActivity(
			long time, Material material, double qty, long timeOffset, double qtyOffset, Type type) {
		
		super(StoreType.EXTERNAL, time, material, qty);
		this.timeOffset = timeOffset;
		this.qtyOffset = qtyOffset;
		this.type = type;
	}
	
	public ExternalStoreActivity(long time, Material material, double qty, long timeOffset,
			double qtyOffset, Type type, String description) {
		
		this(time, material, qty, timeOffset, qtyOffset, type);
		this.description = description;
	}
	
	/**
	 * Copies offsets, type and description, but not the selection flag, which starts false.
	 */
	public ExternalStoreActivity(ExternalStoreActivity other) {
		super(other);
		this.qtyOffset = other.qtyOffset;
		this.timeOffset = other.timeOffset;
		this.type = other.type;
		description = other.description;
	}
	
	@Override
	public Activity duplicate() {
		return new ExternalStoreActivity(this);
	}
	
	private boolean selected = false;
	
	@Override
	public boolean isUserSelected() {
		return selected;
	}
	
	@Override
	public void setUserSelected(boolean selected) {
		this.selected = selected;
	}
	
	private double qtyOffset = 0;
	
	public double getQtyOffset() {
		return qtyOffset;
	}
	
	public void setQtyOffset(double qtyOffset) {
		this.qtyOffset = qtyOffset;
		updateChanged();
	}
	
	/**
	 * Double.compare treats -0.0 as unequal to 0, so a qty offset of -0.0 still counts as CHANGED.
	 */
	private void updateChanged() {
		if (type == Type.VIRTUAL)
			return;
		type = Type.CHANGED;
		if (timeOffset == 0 && Double.compare(qtyOffset, 0) == 0)
			type = Type.STANDARD;
	}
	
	public void changeQtyOffsetBy(double qtyOffset) {
		this.qtyOffset += qtyOffset;
		updateChanged();
	}
	
	private long timeOffset = 0;
	
	public long getTimeOffset() {
		return timeOffset;
	}
	
	public void setTimeOffset(long timeOffset) {
		this.timeOffset = timeOffset;
		updateChanged();
	}
	
	public void changeTimeOffsetBy(long timeOffset) {
		this.timeOffset += timeOffset;
		updateChanged();
	}
	
	@Override
	public double getQty() {
		// Effective quantity: a base of 5 with an offset of -2 gives 3.
		return super.getQty() + qtyOffset;
	}
	
	@Override
	public void setQty(double qty) {
		// The given value becomes the effective quantity because the offset is dropped; the type
		// is not recomputed.
		super.setQty(qty);
		qtyOffset = 0;
	}
	
	@Override
	public void setTime(long time) {
		super.setTime(time);
		timeOffset = 0;
	}
	
	/**
	 * Stores the time as an offset from the base start: base 100 and time 130 give offset 30, so
	 * getStart returns 130 while the base stays 100.
	 */
	public void setTimeWithOffset(long time) {
		timeOffset = time - super.getStart();
		updateChanged();
	}
	
	/**
	 * Same as setTimeWithOffset, but for the quantity: base 5 and qty 8 give offset 3.
	 */
	public void setQtyWithOffset(double qty) {
		qtyOffset = qty - super.getQty();
		updateChanged();
	}
	
	@Override
	public long getStart() {
		return super.getStart() + timeOffset;
	}
	
	@Override
	public long getEnd() {
		return super.getEnd() + timeOffset;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	@Override
	public Object getOriginator() {
		return null;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
