package cz.dalteza.inplan.superplan;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.store.InPlanPtnStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreActivityFactory;
import cz.dalteza.inplan.store.StoreActivityOwner;
import cz.dalteza.inplan.store.TransactionStoreActivityTarget;
import cz.dalteza.inplan.util.Identifiable;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.UserSelectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Generalized order request - request to make {@link #getRequestedQty()} amount of the
 * {@link #getProduct()} (product) according to its selected actiongram or its
 * {@link Product#getDefaultActiongram() default actiongram}.
 * The generalized order request has several states (see {@link State}).
 * "Actually planned" qty for GOR means the qty of the last GAR divided by the action's
 * qty coef of the last GAR.
 *
 * @see Actiongram
 * @see State
 */
public class GeneralizedOrderRequest extends GeneralizedRequest
	implements UserSelectable, StoreActivityOwner, TransactionStoreActivityTarget,
				Identifiable {


	public enum State {
		/**
		 * GOR is proposed to be added by the user.
		 */
		PROPOSED,
		/**
		 * The process is planned, can be rolled back.
		 */
		PLANNING,
		/**
		 * GOR is released and the activities cannot be moved.
		 */
		RELEASED,
		/**
		 * GOR is running at the moment.
		 */
		RUNNING,
		/**
		 * GOR is in PLANNING state, but it cannot roll back anymore - it has already started.
		 * The state transition occurs when the planning reaches this request and its start date
		 * is before the fixation date. This state is very similar to RELEASED and RUNNING,
		 * but it can be rolled back.
		 */
		WILL_BE_RELEASED,
		/**
		 * GOR with the quantity of inventory, not related to a GOR by a real time slot.
		 * Generalized action requests of this GOR should be always out of plan and they must
		 * be always removed from the plan proposed by the optimalization algorithms.
		 */
		VIRTUAL,
		/**
		 * GOR not planned for now. It won't be taken into account
		 * in the proposed plan.
		 */
		PAUSED;

		public String getLabel() {
			// The key is built from the lowercased constant name, for example
			// "gor.state.will_be_released".
			return Localizer.getString("gor.state." + name().toLowerCase());
		}
	}

	private String id;
	private Plan plan;
	private final List<GeneralizedActionRequest> gars;
	private List<InPlanPtnStoreActivity> storeActivities;

	private boolean userSelected;
	private int priority = 10;
	private final Product product;
	private State state;
	private Actiongram actiongram;
	private boolean actiongramLocked;

	public GeneralizedOrderRequest(String id, Product product, double requestedQty, long releaseDate, long dueDate) {
		this(id, product, requestedQty, releaseDate, dueDate, State.PLANNING);
	}

	/**
	 * Construct a new {@link GeneralizedOrderRequest} for the specified {@link Product},
	 * quantity, and dates.
	 */
	public GeneralizedOrderRequest(String id, Product product, double requestedQty,
								   long releaseDate, long dueDate, State state) {
		super(requestedQty, releaseDate, dueDate);
		this.id = id;
		this.product = product;
		this.userSelected = false;
		this.gars = new ArrayList<>();
		this.userSelected = true;
		this.state = state;
		this.actiongram = null;
		// At this point storeActivities is still null and no actiongram is set, so only the zero
		// branch runs and no store activities are rebuilt.
		this.updateSummaryData();
		this.storeActivities = Lists.newArrayList();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param child must be an instance of {@link GeneralizedActionRequest}
	 * @throws UnsupportedOperationException if the specified child is not a GAR
	 */
	@Override
	public void unsafeAddChild(ProductionTreeNode child) {
		// Only GARs can be children of a GOR.
		if (child instanceof GeneralizedActionRequest) {
			unsafeAddGar((GeneralizedActionRequest) child);
		} else {
			throw new UnsupportedOperationException("Invalid type of PTN passed: "
					+ String.valueOf(child.getClass()));
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param child cannot be anything - an error is always thrown
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public boolean unsafeRemoveChild(ProductionTreeNode child) {
		throw new UnsupportedOperationException("Not implemented yet.");
	}

	/**
	 * @return the time required to produce the request's total quantity according
	 * 			to the selected actiongram.
	 * 			If the GOR does not have a selected actiongram, zero is returned.
	 */
	public long getTimeToMake() {
		if (!hasSelectedActiongram()) {
			return 0;
		}
		// Uses only the selected actiongram. Unlike getMaterialQty, there is no fallback to the
		// product default.
		return getSelectedActiongram().getTimeToMake(getRequestedQty());
	}

	public long getRemainingTimeToMake() {
		return getRemainingTimeToMake(false);
	}

	public long getRemainingTimeToMake(boolean includePrepareTime) {
		long rttm = 0;
		for (final GeneralizedActionRequest gar : gars) {
			final double qty = Math.max(0, gar.getRequestedQty() - gar.getOutOfPlanQty());
			// GARs with a negligible remaining qty are skipped, so they add neither make time nor
			// prepare time.
			if (qty > 1e-07) {
				rttm += gar.getAction().timeToMake(qty);
				if (includePrepareTime) {
					rttm += gar.getAction().getMinTimeToPrepare();
				}
			}
		}
		return rttm;
	}

	/**
	 * @return the time required to produce the request's total quantity according
	 * 			to the selected actiongram and normtimes.
	 * 			If the GOR does not have a selected actiongram, zero is returned.
	 */
	public long getNormtime() {
		if (!hasSelectedActiongram()) {
			return 0;
		}
		return getSelectedActiongram().getNormtime(getRequestedQty());
	}

	public long getRemainingNormtime() {
		long normtime = 0;
		for (GeneralizedActionRequest gar : gars) {
			double qty = Math.max(0, gar.getRequestedQty() - gar.getOutOfPlanQty());
			// Unlike getRemainingTimeToMake, there is no threshold here: every GAR contributes,
			// even with zero remaining qty.
			normtime += gar.getAction().normtime(qty);
		}
		return normtime;
	}

	@Override
	public void accept(ProductionTreeVisitor visitor, boolean childrenFirst) {
		// With childrenFirst set, the GOR is visited after its GARs; otherwise it is visited
		// before them.
		if (!childrenFirst) {
			visitor.visit(this);
		}
		for (GeneralizedActionRequest gar : gars) {
			gar.accept(visitor, childrenFirst);
		}
		if (childrenFirst) {
			visitor.visit(this);
		}
	}

	@Nonnull
	@Override
	public String getId() {
		return id;
	}

	/**
	 * This method changes also the ID in the parent superplan, if this GOR has one.
	 * This method should be safe to use by the user.
	 * @param id the new id
	 */
	public void setId(String id) {
		if (getSuperplan() == null) {
			this.id = id;
		} else {
			// The id changes only if the superplan accepted the rename under the old id.
			if (getSuperplan().unsafeRenameGor(this, this.id, id)) {
				this.id = id;
			} else {
				throw new IllegalStateException("GOR " + this + " has a parent superplan "
						+ "but that does not contain this GOR.");
			}
		}
	}

	/**
	 * @return true means this element was generated as the result of user action using GUI,
	 * 			false means it was automatically created as the result of heavy algorithm work
	 * 			done in background and without explicit user permission
	 */
	@Override
	public boolean isUserSelected() {
		return userSelected;
	}

	/**
	 * Sets the user selected property.
	 * @param selected true if generated by the user
	 */
	@Override
	public void setUserSelected(boolean selected) {
		userSelected = selected;
	}

	/**
	 * @return the priority, 10 by default
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * Sets the priority.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public void updateSummaryData() {
		if (!hasSelectedActiongram()) {
			// Without a selected actiongram, all plan quantities are zero and the requested total
			// is the GOR's own requested qty.
			unsafeSetOutOfPlanQty(0);
			unsafeSetInPlanQty(0);
			unsafeSetTotalPlannedQty(0 + getOutOfPlanQty());
			unsafeSetTotalRequestedQty(getRequestedQty());
			unsafeSetTotalCompletedQty(getTotalCompletedQty());
		} else {
			// The GOR's in-plan and out-of-plan quantities come from the last GAR only, scaled
			// back by its action's qty coef. For example, an out-of-plan qty of 20 with a coef of
			// 2 gives 10 for the GOR.
			final GeneralizedActionRequest lastGar = gars.get(gars.size() - 1);
			unsafeSetOutOfPlanQty(lastGar.getOutOfPlanQty() / lastGar.getAction().getQtyCoef());
			unsafeSetInPlanQty(lastGar.getInPlanQty() / lastGar.getAction().getQtyCoef());
			double totalR = 0.0, totalP = 0.0, totalC = 0.0;
			for (final GeneralizedActionRequest gar : gars) {
				// Each GAR's planned qty is capped at its requested qty, so overplanning one GAR
				// never inflates the total. For example, requested 5 and planned 8 counts as 5.
				double totalPlanned = gar.getTotalPlannedQty();
				if (totalPlanned > gar.getTotalRequestedQty()) {
					totalPlanned = gar.getTotalRequestedQty();
				}
				totalR += gar.getTotalRequestedQty();
				totalP += totalPlanned;
				totalC += gar.getTotalCompletedQty();
			}
			unsafeSetTotalPlannedQty(totalP);
			unsafeSetTotalRequestedQty(totalR);
			unsafeSetTotalCompletedQty(totalC);
		}
		// Store activities are rebuilt from the new quantities every time the summary is
		// recalculated.
		changeStoreActQties();
	}

	@Override
	public void updateStartEnd() {
		// Invalid dates are skipped. If no GAR has a valid date, start stays Long.MAX_VALUE and
		// end stays Long.MIN_VALUE.
		long endDate = Long.MIN_VALUE, startDate = Long.MAX_VALUE, plannedDuration = 0;
		for (final GeneralizedActionRequest gar : gars) {
			if (gar.getEndDate() > endDate && GeneralizedRequest.isDateValid(gar.getEndDate())) {
				endDate = gar.getEndDate();
			}
			if (gar.getStartDate() < startDate && GeneralizedRequest.isDateValid(gar.getStartDate())) {
				startDate = gar.getStartDate();
			}
			// Durations are summed over all GARs, not taken from the start-to-end span.
			plannedDuration += gar.getPlannedDuration();
		}
		unsafeSetStartDate(startDate);
		unsafeSetEndDate(endDate);
		unsafeSetPlannedDuration(plannedDuration);
	}

	/**
	 * @return the parent superplan if this GOR is a part of some superplan hierarchy
	 * 			and null otherwise (if there are no parent production tree nodes)
	 */
	@Override
	public Superplan getSuperplan() {
		return ProductionTreeAlgorithms.getSuperplan(this);
	}

	/**
	 * Removes all related activities (infrastructure) from the parent plan.
	 * @return the removed elements (activities, markers...)
	 */
	public List<? extends ProductionTreeNode> removeRelatedActivities() {
		return ProductionTreeAlgorithms.removeRelatedActivities(this);
	}

	@Override
	public String toString() {
		return String.format("GOR(%s, %f, %f)", id, getRequestedQty(), getPlannedQty());
	}

	public Product getProduct() {
		return product;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public boolean isFixed() {
		final Superplan superplan = getSuperplan();

		if (superplan == null) {
			return false;
		}
		// TODO this can also freeze GARs inside AAs, the date comparison should then be
		// TODO "complicated" - the AAs can start before the fixation date but still be
		// TODO frozen when the fixation date is smaller than the end date.
		// TODO Or there is the state WILL_BE_RELEASED.
		return getState() == State.RUNNING
				|| getStartDate() < superplan.getFixationDate()
				|| getState() == State.WILL_BE_RELEASED;
	}

	/**
	 * @return the maximal difference (DD - rd) of all child GARs.
	 */
	public long getMaxDdRdDiff() {
		if (gars.isEmpty()) {
			return 0;
		}
		// The maximum is returned even when it is negative; only an empty GAR list yields 0.
		long max = Long.MIN_VALUE;
		for (final GeneralizedActionRequest gar : gars) {
			final long diff = gar.getDueDate() - gar.getReleaseDate();
			if (diff > max) {
				max = diff;
			}
		}
		return max;
	}

	@Override
	protected void unsafeSetStartDate(long startDate) {
		// The superclass setter runs first so the state check below sees the new start date.
		super.unsafeSetStartDate(startDate);
		// update state if required
		final Superplan superplan = getSuperplan();
		// False when there is no superplan or the start date is invalid. A WILL_BE_RELEASED GOR
		// then falls back to PLANNING.
		final boolean startBeforeFixation = superplan != null
				&& isDateValid(getStartDate())
				&& superplan.getFixationDate() > getStartDate();

		// Only PLANNING and WILL_BE_RELEASED move between each other here; every other state is
		// left untouched.
		switch (state) {
			case PLANNING:
				if (startBeforeFixation) {
					setState(State.WILL_BE_RELEASED);
				}
				break;
			case WILL_BE_RELEASED:
				if (!startBeforeFixation) {
					setState(State.PLANNING);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public double getTotalPlannedQty() {
		return super.getTotalPlannedQty();
	}

	@Override
	public double getTotalRequestedQty() {
		return super.getTotalRequestedQty();
	}

	@Override
	public long getStartDate() {
		return super.getStartDate();
	}

	@Override
	public long getEndDate() {
		return super.getEndDate();
	}

	@Override
	public long getPlannedDuration() {
		return super.getPlannedDuration();
	}

	public Plan getPlan() {
		return plan;
	}

	/**
	 * This method is not intended to be called by the user.
	 * @param plan the plan
	 */
	@Override
	public void setPlan(Plan plan) {
		// Moving to another plan needs a null first. Detaching and then attaching is allowed.
		if (plan != null && this.plan != null) {
			throw new IllegalStateException("GOR cannot be assigned to two plans"
					+ " at the same time.");
		}
		// Store activities leave the old plan before the field changes and join the new one after
		// it, so none stay behind in the old plan.
		removeStoreActivitiesFromPlan();
		this.plan = plan;
		addStoreActivitiesToPlan();
		for (final GeneralizedActionRequest gar : gars) {
			gar.setPlan(plan);
		}
		if (this.plan != null) {
			setProperties(null, this.plan.getShopConf().getPropertyDefinitionsInfoFor(GeneralizedOrderRequest.class));
		}
	}

	@Override
	public List<InPlanPtnStoreActivity> getStoreActivities() {
		return storeActivities;
	}

	/**
	 * Actiongram, either the chosen one or the default product's actiongram.
	 * @return the chosen actiongram, or the default actiongram of the product if none is chosen
	 */
	private Actiongram getActiongram() {
		if (this.actiongram == null) {
			return product.getDefaultActiongram();
		} else {
			return actiongram;
		}
	}

	public Actiongram getSelectedActiongram() {
		return actiongram;
	}

	/**
	 * Method proxy to {@link Actiongram#getMaterialQty(Material)}.
	 * @see Actiongram
	 */
	public double getMaterialQty(Material material) {
		final double qty = getActiongram().getMaterialQty(material);
		// Constant materials are not scaled by the requested qty. For example, a per-unit qty of
		// 0.5 for 10 units gives 5, while a constant 0.5 stays 0.5.
		return material.isConstant() ? qty : qty * getRequestedQty();
	}

	public double getProducingQty(Material material) {
		final double qty = getActiongram().getProducingQty(material);
		return material.isConstant() ? qty : qty * getRequestedQty();
	}

	public boolean hasSelectedActiongram() {
		return actiongram != null;
	}

	/**
	 * This method creates {@link GeneralizedActionRequest}s from the new actions.
	 * It also creates {@link StoreActivity}es.
	 * Note that the user of the Superplan class should call
	 * {@link Superplan#updateTailOfSemiLeg(Collection)} with tail nodes (GARs
	 * that have no children) of this gor to formalize the chosen alternative and
	 * call {@link GeneralizedOrderRequest#updateSummaryData()} like this:
	 * {@code
	 * 	gor.unsafeSetActiongram(alternative);
		Collection<? extends ProductionTreeNode> nodes = gor.getGars();
		gor.getSuperplan().updateTailOfSemiLeg(nodes);
		gor.updateStartEnd();
		gor.updateSummaryData();
	}
	 * @param actiongram the new actiongram, must not be null
	 */
	public void unsafeSetActiongram(Actiongram actiongram) {
		if (hasSelectedActiongram()) {
			throw new IllegalStateException("The GOR has already one actiongram chosen,"
					+ " delete it first.");
		}
		// A null actiongram never equals a product actiongram, so it fails here with
		// IllegalArgumentException.
		if (!isFeasible(actiongram)) {
			throw new IllegalArgumentException(
					String.format("Alternative actiongram %s not feasible for Product %s",
							actiongram, product));
		}
		this.actiongram = actiongram;
		// create GARs
		if (actiongram != null) {
			for (final Action action : actiongram.getActions()) {
				// Each GAR starts with the GOR's full requested qty and its release and due dates.
				unsafeAddGar(new GeneralizedActionRequest(action, getRequestedQty(),
						getReleaseDate(), getDueDate()));
			}
			// This must come after the field is set, because createStoreActivities does nothing
			// while the actiongram is null.
			createStoreActivities();
			addStoreActivitiesToPlan();
		}
	}

	@Deprecated
	public void unsafeChooseActiongram(Actiongram actiongram) {
		unsafeSetActiongram(actiongram);
	}

	/**
	 * This method removes all child GARs and all related activities.
	 * The actiongram is set to null and this means that there is no selected actiongram now.
	 * @throws IllegalStateException if the related actvities are not empty
	 */
	public void unsafeCancelActiongram() {
		if (!RelatedActivitiesCollector.collectFrom(this).isEmpty()) {
			throw new IllegalStateException("Actiongram not empty, delete the AAs first.");
		}
		// GARs are detached from the plan before the list is cleared, otherwise they would stay in
		// the plan.
		for (final GeneralizedActionRequest gar : gars) {
			gar.setPlan(null);
		}
		this.actiongram = null;
		gars.clear();
		destroyStoreActivites();
	}

	/**
	 * If this GOR does not have a selected actiongram, then an empty collection
	 * is returned.
	 * @return child gars, unmodifiable collection
	 */
	public List<GeneralizedActionRequest> getGars() {
		// GARs added through unsafeAddChild without a selected actiongram are hidden here.
		if (hasSelectedActiongram()) {
			return Collections.unmodifiableList(gars);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Adds the GAR as a child of this GOR.
	 * @see #getGars()
	 */
	public void unsafeAddGar(GeneralizedActionRequest gar) {
		gars.add(gar);
		gar.unsafeSetParent(GeneralizedOrderRequest.this);
	}

	public boolean isFeasible(Actiongram actiongram) {
		for (final Actiongram feasibleAg : product.getActiongrams()) {
			if (feasibleAg.equals(actiongram)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param actionName
	 * @return a GAR with the specified action name or null if no such GAR exists
	 */
	public GeneralizedActionRequest getGar(String actionName) {
		if (getSelectedActiongram() == null) {
			return null;
		}
		for (GeneralizedActionRequest gar : gars) {
			if (gar.getAction().getName().equals(actionName)) {
				return gar;
			}
		}
		return null;
	}

	public void setActiongramLocked(boolean actiongramLocked) {
		this.actiongramLocked = actiongramLocked;
	}

	public boolean isActiongramLocked() {
		return actiongramLocked;
	}

	/**
	 * Cancel ans deselect the actiongram. This operation removes all AAs, GARs,
	 * and all Related activities!
	 */
	public void cancelActiongram() {
		// A locked actiongram is never cancelled; cancelActiongramNoCheck skips this check.
		if (isActiongramLocked()) {
			throw new IllegalArgumentException("Actiongram is locked.");
		} else {
			cancelActiongramNoCheck();
		}
	}

	protected void cancelActiongramNoCheck() {
		ProductionTreeAlgorithms.cancelGorActiongram(this);
	}

	/**
	 * PUBLIC method, change the actiongram.
	 * @param actiongram the new actiongram
	 */
	public void setActiongram(Actiongram actiongram) {
		ProductionTreeAlgorithms.chooseGorActiongram(this, actiongram);

	}

	@Deprecated
	public void chooseActiongram(Actiongram actiongram) {
		setActiongram(actiongram);
	}

	private void destroyStoreActivites() {
		removeStoreActivitiesFromPlan();
		storeActivities.clear();
	}

	private void createStoreActivities() {
		// Without an actiongram or with an unset date, the current list is kept as it is.
		// changeStoreActQties has already cleared it.
		if (actiongram == null
				|| this.getReleaseDate() == GeneralizedRequest.UNSET_DATE
				|| this.getDueDate() == GeneralizedRequest.UNSET_DATE) {
			return;
		}

		storeActivities = StoreActivityFactory.createStoreActivities(this);
	}

	private void addStoreActivitiesToPlan() {
		// The in-plan check prevents adding the same activities twice.
		if (plan != null && !isStoreActivitiesInPlan()) {
			for (final StoreActivity sa : storeActivities) {
				plan.addActivity(sa);
			}
		}
	}

	private void removeStoreActivitiesFromPlan() {
		if (plan != null && isStoreActivitiesInPlan()) {
			for (final StoreActivity sa : storeActivities) {
				plan.removeActivity(sa);
			}
		}
	}

	private void moveStoreActivities() {
		if (isStoreActivitiesAligned()) {
			return;
		}
		for (final StoreActivity sa : storeActivities) {
			// Activities with a negative qty sit at the release date; all others, including zero,
			// sit at the due date.
			if (sa.getQty() < 0.0) {
				sa.setTime(this.getReleaseDate());
			} else {
				sa.setTime(this.getDueDate());
			}
		}
	}

	private boolean isStoreActivitiesAligned() {
		if (storeActivities == null) {
			return true;
		}
		final long start = this.getReleaseDate();
		final long end = this.getDueDate();
		for (StoreActivity sa : storeActivities) {
			if (sa.getQty() < 0.0 && sa.getTime() != start) {
				return false;
			}
			if (sa.getQty() >= 0.0 && sa.getTime() != end) {
				return false;
			}
		}
		return true;
	}

	private boolean isStoreActivitiesInPlan() {
		// An empty or null list counts as in plan, so add does nothing and remove loops over
		// nothing.
		if (storeActivities == null || storeActivities.isEmpty()) {
			return true;
		}
		Plan saPlan = storeActivities.get(0).getPlan();
		for (final StoreActivity sa : storeActivities) {
			// All store activities must share one plan; a mixed state throws.
			if (sa.getPlan() != saPlan) {
				throw new IllegalArgumentException("Illegal state of GOR store "
						+ "activities: some are in a plan and some are not.");
			}
		}
		return saPlan != null;
	}

	private void changeStoreActQties() {
		// A null list means nothing has been set up yet, as during construction.
		if (storeActivities == null) {
			return;
		}
		removeStoreActivitiesFromPlan();
		storeActivities.clear();
		createStoreActivities();
		addStoreActivitiesToPlan();
	}

	// CHECKSTYLE:OFF

	@Override
	public void unsafeSetDueDate(long dueDate) {
		// Activities are pulled out before the date changes. They go back only if the new date is
		// set, so unsetting a date leaves them out of the plan.
		if (this.getDueDate() != GeneralizedRequest.UNSET_DATE) {
			removeStoreActivitiesFromPlan();
		}
		super.unsafeSetDueDate(dueDate);
		moveStoreActivities();
		if (dueDate != GeneralizedRequest.UNSET_DATE) {
			addStoreActivitiesToPlan();
		}
	}

	@Override
	public void unsafeSetReleaseDate(long releaseDate) {
		if (this.getReleaseDate() != GeneralizedRequest.UNSET_DATE) {
			removeStoreActivitiesFromPlan();
		}
		super.unsafeSetReleaseDate(releaseDate);
		moveStoreActivities();
		if (releaseDate != GeneralizedRequest.UNSET_DATE) {
			addStoreActivitiesToPlan();
		}
	}

	@Override
	public void unsafeSetRequestedQty(double requestedQty) {
		super.unsafeSetRequestedQty(requestedQty);
		changeStoreActQties();
	}

	public void setReleaseDate(long releaseDate, boolean updateGars) {
		// The GOR is updated first; the GARs then receive exactly the same date.
		unsafeSetReleaseDate(releaseDate);
		if (updateGars) {
			for (final GeneralizedActionRequest gar : gars) {
				gar.unsafeSetReleaseDate(releaseDate);
			}
		}
	}

	public void setReleaseDate(long releaseDate) {
		setReleaseDate(releaseDate, true);
	}

	public void setDueDate(long dueDate, boolean updateGars) {
		unsafeSetDueDate(dueDate);
		if (updateGars) {
			for (final GeneralizedActionRequest gar : gars) {
				gar.unsafeSetDueDate(dueDate);
			}
		}
	}

	public void setDueDate(long dueDate) {
		setDueDate(dueDate, true);
	}

	@Override
	protected void unsafeSetTotalRequestedQty(double totalRequestedQty) {
		super.unsafeSetTotalRequestedQty(totalRequestedQty);
	}

	public static final class Limits {
		/**
		 * 10 years
		 */
		public static final long MAX_GOR_PROD_TIME = 315360000000L;

		/**
		 * Keyed by identity and held per Limits instance. It stores the last qty that passed for
		 * each actiongram.
		 */
		private final Map<Actiongram, Double> okQties = new IdentityHashMap<>();

		/**
		 * Is the quantity ok to make?
		 * @param qty
		 * @return true if at least one actiongram of the product can make the qty.
		 */
		public boolean isProductQtyValid(double qty, @Nonnull Product product) {
			Preconditions.checkNotNull(product, "Product cannot be null.");
			// A product with no actiongrams is never valid.
			for (final Actiongram ag : product.getActiongrams()) {
				if (isActiongramQtyValid(qty, ag)) {
					return true;
				}
			}
			return false;
		}

		public boolean isActiongramQtyValid(double qty, @Nonnull Actiongram ag) {
			Preconditions.checkNotNull(ag, "Actiongram cannot be null.");
			final Double cachedOkQty = okQties.get(ag);
			// Any qty at or below a cached passing qty is accepted without recomputing.
			if (cachedOkQty != null && qty <= cachedOkQty) {
				return true;
			}
			try {
				if (ag.getTimeToMake(qty, true) > MAX_GOR_PROD_TIME) {
					return false;
				}
				// check children
				for (final Action a : ag.getActions()) {
					// Every product in any action's BOM needs at least one of its own actiongrams
					// able to make its share. A product with no actiongrams fails.
					for (final MaterialQuantity mq : a.getBom()) {
						if (mq.getMaterial() instanceof Product) {
						 final Product product = (Product) mq.getMaterial();
							boolean subprodOk = false;
							for (final Actiongram subAg : product.getActiongrams()) {
								// The sub-product is checked for qty times the BOM qty. For
								// example, 10 units with a BOM qty of 3 checks 30. Once one
								// sub-actiongram passes, the rest are not evaluated.
								subprodOk = subprodOk || isActiongramQtyValid(
										qty * mq.getQty(), subAg);
							}
							if (!subprodOk) {
								return false;
							}
						}
					}
				}
				okQties.put(ag, qty);
				return true;
			} catch (ArithmeticException ex) {
				return false;
			}
		}
	}

	// CHECKSTYLE:ON
}
