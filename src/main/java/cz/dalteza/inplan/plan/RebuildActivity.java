package cz.dalteza.inplan.plan;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.InPlanRebuildStoreActivity;
import cz.dalteza.inplan.store.StoreActivityFactory;
import cz.dalteza.inplan.store.StoreActivityOwner;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Rebuild activity performs a rebuild procedure of the workplace to which the
 * activity is assigned. Rebuild activity can hold information about requested
 * destination type of rebuild operation, which must be one of rebuild types
 * available at associated workplace ({@link Workplace#getRebuildTypes()}.
 */
public class RebuildActivity extends WorkplaceActivity implements StoreActivityOwner {
	
	private RebuildType to;
	
	/**
	 * Never null after construction: an empty list when there is no target type.
	 */
	private List<InPlanRebuildStoreActivity> storeActivities;

	/**
	 * Constructs new rebuild activity, which has no destination type stored.
	 * @param start start of the activity.
	 * @param end end of the activity.
	 * @param workplace workplace, at which the activity should be performed.
	 */
	public RebuildActivity(long start, long end, Workplace workplace) {
		this(start, end, workplace, null);
	}

	/**
	 * Constructs new rebuild activity.
	 * @param start start of the activity.
	 * @param end end of the activity.
	 * @param workplace workplace, at which the activity should be performed.
	 * @param to destination rebuild type.
	 * @see #setTo(RebuildType)
	 */
	public RebuildActivity(long start, long end, Workplace workplace, RebuildType to) {
		// The superclass sets the times through its private doSetStartEnd, not the overridden
		// setters. So changeStoreActivities does not run while storeActivities is still null.
		super(start, end, workplace);
		// The check is skipped when either value is null. A mismatch throws IllegalStateException.
		if (to != null && workplace != null) {
			Preconditions.checkState(workplace.getRebuildTypes().contains(to),
					"%s is not compatible with %s", to, workplace);
		}
		this.to = to;
		
		// Created before any plan is set. They are registered with a plan only in postSetPlan.
		createStoreActivities();
	}

	/**
	 * Duplication constructor. Content of given activity is duplicated.
	 * @param other activity to be duplicated
	 */
	public RebuildActivity(RebuildActivity other) {
		// The copy gets its own freshly created store activities; none are shared with other.
		this(other.getStart(), other.getEnd(), other.getWorkplace(), other.to);
	}
	
	/**
	 * Modifies requested destination rebuild type for the activity.
	 * 
	 * <p>Requested rebuild type must be one of rebuild types available at 
	 * activity's associated workplace ({@link Workplace#getRebuildTypes()}.</p>
	 * 
	 * @param to new rebuild type. Can be null, what means target rebuild is
	 * 		not specified (semantics of this for plan understanding not given).
	 */
	public void setTo(RebuildType to) {
		if (to != null && getWorkplace() != null) {
			Preconditions.checkState(getWorkplace().getRebuildTypes().contains(to),
					"%s is not compatible with %s", to, getWorkplace());
		}
		
		this.to = to;
		
		// Old store activities must leave the plan before createStoreActivities replaces the list.
		// Otherwise they would stay registered and could no longer be reached.
		changeStoreActivities();
	}
	
	/**
	 * Obtains requested destination rebuild type.
	 * 
	 * <p>While rebuild type is an object, only its name is returned.</p>
	 * 
	 * @return name of the rebuild type, or null, if the destination type is
	 * 	actually not defined.
	 * @see #setTo(RebuildType)
	 */
	public String getTo() {
		if (to == null)
			return null;
		return to.getName();
	}

	@Override
	public Activity duplicate() {
		return new RebuildActivity(this);
	}
	
	@Nullable
	public RebuildType getToType() {
		return to;
	}
	
	@Override
	public void setStart(long start) {
		// If super.setStart throws, the store activities are left unchanged.
		super.setStart(start);
		changeStoreActivities();
	}

	@Override
	public void setEnd(long end) {
		super.setEnd(end);
		changeStoreActivities();
	}
	
	@Override
	public void setStartEnd(long start, long end) {
		super.setStartEnd(start, end);
		changeStoreActivities();
	}

	@Override
	protected void preSetPlan() {
		super.preSetPlan();
		// Runs while getPlan() still returns the plan being left, so the old store activities are
		// removed from it.
		removeActivitiesFromPlan();
	}

	@Override
	protected void postSetPlan() {
		super.postSetPlan();
		// A new set of store activities is built each time the activity joins a plan.
		createStoreActivities();
		addStoreActivitiesToPlan();
	}

	private void changeStoreActivities() {
		removeActivitiesFromPlan();
		createStoreActivities();
		addStoreActivitiesToPlan();
	}
	
	private void removeActivitiesFromPlan() {
		Plan plan = getPlan();
		if (plan != null) {
			for (InPlanRebuildStoreActivity sa : storeActivities) {
				// Throws if a store activity is not registered in this plan.
				plan.removeActivity(sa);
			}
		}
	}
	
	private void addStoreActivitiesToPlan() {
		Plan plan = getPlan();
		if (plan != null) {
			for (InPlanRebuildStoreActivity sa : storeActivities) {
				plan.addActivity(sa);
			}
		}
	}

	private void createStoreActivities() {
		if (to != null) {
			storeActivities = StoreActivityFactory.createStoreActivities(this);
		} else {
			// An empty list means a rebuild without a target has no store effects.
			storeActivities = Collections.emptyList();
		}
	}
	
	@Override
	public List<InPlanRebuildStoreActivity> getStoreActivities() {
		return storeActivities;
	}

	@Override
	void accept(WorkplaceActivityVisitor visitor) {
		visitor.visit(this);
	}
	
}
