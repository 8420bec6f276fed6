/*
 * Models a request to produce a quantity of one action, fulfilled by ActionActivity children that
 * it sums into in-plan quantity, start, end and planned duration. Its parent must be a
 * GeneralizedOrderRequest, whose plan it adopts when it has none. Many changes (plan, dates,
 * out-of-plan values, action, activity removal) discard the current store activities and rebuild
 * them from StoreActivityFactory while a plan is set. The action can be swapped only for one of
 * its local alternatives, and only while unlocked and without activities.
 */
package cz.dalteza.inplan.superplan;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.store.InPlanPtnStoreActivity;
import cz.dalteza.inplan.store.InPlanStoreActivity;
import cz.dalteza.inplan.store.StoreActivityFactory;
import cz.dalteza.inplan.store.StoreActivityOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * GeneralizedActionRequest i.e. GAR
 */
public class GeneralizedActionRequest extends GeneralizedRequest implements StoreActivityOwner{

	/**
	 * Leaves release date, due date and latest possible start all at UNSET_DATE.
	 */
	public GeneralizedActionRequest(@Nonnull Action action, double requestedQty) {
		this(action, requestedQty, GeneralizedRequest.UNSET_DATE, GeneralizedRequest.UNSET_DATE);
	}

	/**
	 * @param action what you want to create
	 * @param requestedQty how much you want
	 * @param releaseDate when you can start doing it
	 * @param dueDate by when you need it
	 */
	public GeneralizedActionRequest(@Nonnull Action action, double requestedQty,
			long releaseDate, long dueDate) {
		this(action, requestedQty, releaseDate, dueDate, GeneralizedRequest.UNSET_DATE);
	}
	
	public GeneralizedActionRequest(@Nonnull Action action, double requestedQty,
			long releaseDate, long dueDate, long latestPossibleStart) {
		// The stored requested quantity is what the action's computeRequestedQty returns, not the
		// raw argument; a null action fails here, inside the super call, before any field is
		// assigned.
		super(computeRealRequestedQty(action, requestedQty), releaseDate,
				dueDate);
		this.latestPossibleStart = latestPossibleStart;
		this.action = action;
		this.actionLocked = false;
		// Both lists must exist before updateSummaryData, which sums over activities; with none,
		// in-plan quantity starts at 0.0.
		activities = new ArrayList<ActionActivity>();
		storeActs = Lists.newArrayList();
		updateSummaryData();
	}
	
	private static double computeRealRequestedQty(Action action , double requestedQty) {
		Preconditions.checkNotNull(action , "GAR's action cannot be null.");
		return action.computeRequestedQty(requestedQty);
	}
	
	@Override
	@Nonnull
	public String getId() {
		throw new UnsupportedOperationException("GARs do not have unique ids (yet).");
	}
	
	/**
	 * Returns the live list, so edits through it skip parent linking and store-activity
	 * rebuilding.
	 */
	public List<ActionActivity> getActivities() { return activities; }	
	
	@Override
	public void unsafeSetParent(ProductionTreeNode parent) {
		super.unsafeSetParent(parent);
		if(parent==null) {
			return;
		}
		// A non-GOR parent fails this cast with ClassCastException. A GAR without a plan takes the
		// parent's; one with a plan only conflicts when the parent's plan is non-null and a
		// different instance.
		GeneralizedOrderRequest gor =  (GeneralizedOrderRequest)parent;
		if(getPlan()==null) {
			this.setPlan(gor.getPlan());
		}else{
			if(gor.getPlan() != null && getPlan()!=gor.getPlan()) {
				throw new IllegalArgumentException("GAR cannot be added to a GOR with different plan.");
			}
		}
	}

	@Override
	public void unsafeAddChild(ProductionTreeNode child) {
		// Only ActionActivity children are accepted; any other type throws, naming its class.
		if(child instanceof ActionActivity) {
			unsafeAddActivity((ActionActivity)child);
		}else{
			throw new UnsupportedOperationException("Invalid type of PTN passed: " + child.getClass());
		}
	}
	
	public void unsafeAddActivity(ActionActivity aa) {
		// Store activities are not rebuilt on add, unlike on removal.
		activities.add(aa);
		aa.unsafeSetParent(this);
	}
	
	
	@Override
	public boolean unsafeRemoveChild(ProductionTreeNode child) {
		if(child instanceof ActionActivity) {
			return unsafeRemoveActivity((ActionActivity)child);
		}else{
			throw new UnsupportedOperationException("Invalid type of PTN passed: " + child.getClass());
		}
	}
	
	public boolean unsafeRemoveActivity(ActionActivity aa) {
		// Only an activity actually in the list is detached and triggers a rebuild; an unknown one
		// returns false and changes nothing.
		boolean res = activities.remove(aa);
		if(res) {
			aa.unsafeSetParent(null);
			updateStoreActs();
		}
		return res;
	}
	
	@Nonnull
	public Action getAction() {
		return action;
	}
	
	public void setAction(@Nonnull Action action) { 
		Preconditions.checkNotNull(action, "Action cannot be null.");
		// check if action is a local alternative of this.action
		boolean isAlt = false;
		// Matches by identity: the new action must be the same instance as one of the current
		// action's local alternatives.
		for(Action alt : this.action.getLocalAlts()) {
			if(alt==action) {
				isAlt=true;
			}
		}
		Preconditions.checkArgument(isAlt, "%s is not LA of %s" , action , this.action);
		// The alternative check runs first, so a non-alternative fails with
		// IllegalArgumentException even when the action is locked.
		Preconditions.checkState(!actionLocked, "The action (local alternative) is locked.");
		Preconditions.checkState(activities.isEmpty(), "Cannot change action of GAR when there are activities.");
		this.action = action;
		updateStoreActs();
	}
	
	public boolean canChangeAction() {
		// Mirrors the two state checks of setAction but not the local-alternative check.
		return !actionLocked && activities.isEmpty();
	}
	
	public boolean isActionLocked() { return actionLocked; }
	
	public void setActionLocked(boolean actionLocked) {
		this.actionLocked = actionLocked;
	}

	private double calculateInPlanQty() {
		double res = 0.0;
		for (ActionActivity aa : activities) {
			res += aa.getQty();
		}
		return res;
	}
	
	@Override
	public void updateSummaryData() {
		// In-plan quantity is recomputed from activities; the totals copy this node's own planned,
		// requested and completed quantities.
		unsafeSetInPlanQty(calculateInPlanQty());
		unsafeSetTotalPlannedQty(getPlannedQty());
		unsafeSetTotalRequestedQty(getRequestedQty());
		unsafeSetTotalCompletedQty(getCompletedQty());
	}

	@Override
	public void updateStartEnd() {
		// With no activities, start stays Long.MAX_VALUE, end Long.MIN_VALUE and duration 0.
		// Activities over 10..20 and 15..40 with durations 10 and 25 give start 10, end 40 and
		// plannedDuration 35, above the 30-unit span because work is summed.
		long endDate = Long.MIN_VALUE;
		long startDate = Long.MAX_VALUE;
		long plannedDuration = 0;
		if (!activities.isEmpty()) {
			// plannedDuration = work i.e. sum of activity durations
			for (ActionActivity aa : activities) {
				if (aa.getEnd() > endDate)
					endDate = aa.getEnd();
				if (aa.getStart() < startDate)
					startDate = aa.getStart();
				plannedDuration += aa.getDuration();
			}
		}
		unsafeSetStartDate(startDate);
		// unsafeSetEndDate is overridden to rebuild store activities, so this call rebuilds them.
		unsafeSetEndDate(endDate);
		unsafeSetPlannedDuration(plannedDuration);
	}

	@Override
	public String toString() {
		return String.format("GAR(%s, %f, %f)", action.getName(),
				getRequestedQty(), getPlannedQty());
	}

	@Override
	public void accept(ProductionTreeVisitor visitor, boolean childrenFirst) {
		// Visits this node before its activities when childrenFirst is false, after them when
		// true.
		if (!childrenFirst)
			visitor.visit(this);
		for (ActionActivity aa : activities) {
			aa.accept(visitor, childrenFirst);
		}
		if (childrenFirst)
			visitor.visit(this);
	}

	@Override
	public Superplan getSuperplan() {
		return ProductionTreeAlgorithms.getSuperplan(this);
	}

	public void addAa(ActionActivity aa) {
		ProductionTreeAlgorithms.addAa(aa, this);
	}

	public void removeAa(ActionActivity aa) {
		ProductionTreeAlgorithms.removeAa(aa, this);
	}

	public List<? extends ProductionTreeNode> removeRelatedActivities() {
		return ProductionTreeAlgorithms.removeRelatedActivities(this);
	}

	public void notifyAaChanged() {
		updateStoreActs();
	}

	private void updateStoreActs() {
		// Old store activities are detached from the plan before the list is cleared; without a
		// plan none are rebuilt and the list stays empty.
		for (InPlanStoreActivity sa : storeActs) {
			sa.setPlan(null);
		}
		storeActs.clear();

		if (plan == null)
			return;

		// The factory reads this GAR's current state, so dependent fields must be set before this
		// runs.
		storeActs = StoreActivityFactory.createStoreActivities(this);
		for (InPlanStoreActivity sa : storeActs) {
			sa.setPlan(plan);
		}
	}

	@Override
	public List<InPlanPtnStoreActivity> getStoreActivities() {
		// A view taken earlier wraps the old list, which the next rebuild clears, so it becomes
		// empty rather than showing the new activities.
		return Collections.unmodifiableList(storeActs);
	}
	
	private final List<ActionActivity> activities;

	private List<InPlanPtnStoreActivity> storeActs;

	@Nonnull
	private Action action;

	private boolean actionLocked;
	
	private double outOfPlanMat; //material out of plan
	
	private double completedMat; //completed material

	private long latestPossibleStart;

	private Plan plan;

	private boolean blocked;

	@Override
	public void setPlan(Plan plan) {
		// The plan is assigned before the rebuild so new store activities attach to it; a null
		// plan detaches all and skips loading property definitions.
		this.plan = plan;
		updateStoreActs();
		if(this.plan!=null){
			setProperties(null, this.plan.getShopConf().getPropertyDefinitionsInfoFor(GeneralizedActionRequest.class));
		}
		
	}

	public Plan getPlan() {
		return plan;
	}

	@Override
	protected void unsafeSetEndDate(long endDate) {
		super.unsafeSetEndDate(endDate);
		updateStoreActs();
	}	
	
	@Override
	public void unsafeSetDueDate(long dueDate) {
		super.unsafeSetDueDate(dueDate);
		updateStoreActs();
	}

	@Override
	public void unsafeSetReleaseDate(long releaseDate) {
		super.unsafeSetReleaseDate(releaseDate);
		updateStoreActs();
	}

	public void setReleaseDate(long releaseDate) {
		// Delegates to the rebuilding variant without notifying the parent, unlike setOutOfPlanMat
		// and setLatestPossibleStart.
		unsafeSetReleaseDate(releaseDate);
	}

	public void setDueDate(long dueDate) {
		unsafeSetDueDate(dueDate);
	}

	@Override
	public void unsafeSetOutOfPlanQty(double outOfPlanQty) {
		super.unsafeSetOutOfPlanQty(outOfPlanQty);
		updateStoreActs();
	}
	
	public void unsafeSetOutOfPlanMat(double outOfPlanMat) {
		this.outOfPlanMat = outOfPlanMat;
		updateStoreActs();
	}
	
	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
	
	public boolean isBlocked() {
		return blocked;
	}

	public double getOutOfPlanMat() {
		return outOfPlanMat;
	}

	public void setOutOfPlanMat(double outOfPlanMat) {
		unsafeSetOutOfPlanMat(outOfPlanMat);
		// The parent is told only after the value and store activities are updated, so it sees the
		// new state.
		if(getParent()!=null) getParent().childChanged(this);
	}

	public double getCompletedMat() {
		return completedMat;
	}

	public void setCompletedMat(double completedMat) {
		// Only stores the value: no rebuild and no parent notification.
		this.completedMat = completedMat;
	}

	public long getLatestPossibleStart() {
		return latestPossibleStart;
	}

	public void setLatestPossibleStart(long latestPossibleStart) {
		// No store-activity rebuild here, only parent notification.
		this.latestPossibleStart = latestPossibleStart;
		if(getParent()!=null) getParent().childChanged(this);
	}
	
	
}
