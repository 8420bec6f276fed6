package cz.dalteza.inplan.plan;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.planning.algorithms.ActivityChangeStack;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreScheduleGroup;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.util.TimeSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Represents production plan of a shop.
 * 
 * <p>Each plan is created from a particular shop configuration
 * ({@link ShopConfiguration}). Plan is basically consists of following parts,
 * which are returned by plan's getters:</p>
 * 
 * <ul>
 * <li>Workplace schedule: collection of parallel threads of operations, which
 * process the production.</li>
 * <li>Store schedule(s): each store is a separated scheduled resource of
 * materials needed for the production. Plans does not contain infinite resources
 * of materials in stores, thus each store's planning has object commitment. The
 * very essential note about these commitments is, that stores does not use any
 * defined access order (priority), the only requirement for store is quantity
 * available from specified material. And thus although workplace schedule is
 * ordered (must be properly ordered collection for commitment purposes), store
 * schedule is never ordered.
 * <li>Activity stack.</li>
 * </ul>
 */
public class Plan {
	
	/**
	 * The configuration stays fixed for the plan's lifetime. It is the source for name lookups in
	 * getMatprodQty(String, long).
	 */
	private final ShopConfiguration shopConf;
	
	private final StoreScheduleGroup store;
	private final Map<Workplace, WorkplaceSchedule> workplaceSchedules;
	
	private final ActivityChangeStack activityChangeStack;

	/**
	 * Constructs new plan according to given shop configuration.
	 * @param configuration configuration.
	 * @throws NullPointerException if the value passed for configuration parameter is null.
	 */
	public Plan(ShopConfiguration configuration) {
		// Rejects null explicitly, before any member of the configuration is read.
		if (configuration == null)
			throw new NullPointerException("Configuration for the plan cannot be null.");
		shopConf = configuration;
		store = new StoreScheduleGroup(configuration.getMatprods());
		// Builds one schedule per configured workplace, so the set of workplaces is fixed once the
		// plan exists.
		HashMap<Workplace, WorkplaceSchedule> wScheds = new HashMap<>();
		for (Workplace wp : configuration.getWorkplaces()) {
			// Only cumulative workplaces get a schedule holding this plan. At this point store is
			// already assigned, but workplaceSchedules is not.
			if (wp.isCumulative()) {
				wScheds.put(wp, new CumulativeWorkplaceSchedule(this, wp));
			} else {
				wScheds.put(wp, new WorkplaceSchedule(wp));
			}
		}
		// Read-only view, so callers of getWorkplaceSchedules() cannot add or drop schedules.
		workplaceSchedules = Collections.unmodifiableMap(wScheds);
		activityChangeStack = new ActivityChangeStack();
	}
	
	public ShopConfiguration getShopConf() {
		return shopConf;
	}

	/**
	 * Retrieves store schedule based on given type.
	 * @param type type of store to be retrieved.
	 * @return store schedule of given type.
	 */
	public StoreSchedule getStoreSchedule(StoreType type) {
		return store.getSchedule(type);
	}
	
	/**
	 * Retrieves workplace schedule based on given workplace.
	 * 
	 * <p>If workplace does not belong to this plans shop configuration, an
	 * exception is thrown ({@link IllegalArgumentException}).</p>
	 * 
	 * @param workplace workplace, for which the scheduler instance should be
	 * 	retrieved. Must belong to this plans shop configuration.
	 * @return workplace's scheduler.
	 */
	public WorkplaceSchedule getWorkplaceSchedule(Workplace workplace) {
		// A workplace from another configuration gives null here, and so does a null workplace.
		// Both end in IllegalArgumentException.
		WorkplaceSchedule ws = workplaceSchedules.get(workplace);
		if (ws == null) {
			throw new IllegalArgumentException(workplace + " not part of current shop configuration.");
		}
		return ws;
	}

	/**
	 * Calculates total "actual" quantity of given material in all store
	 * schedules at given time.
	 * 
	 * <p>The "actual" quantity means, that only items in the stores with actual
	 * quantity 
	 * {@link StoreType#ACTUAL_ESTIMATE_VIEW}
	 * are taken into account for current stores.</p>
	 * 
	 * @param matprod material/product.
	 * @param time time instant to be measured.
	 * @return quantity of the item.
	 */
	public double getMatprodQty(Material matprod, long time) {
		return getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW).getQ(matprod, time, true);
	}
	
	/**
	 * Calculates total "actual" quantity of material stored in different stores.
	 * 
	 * <p>Same functionality as {@link #getMatprodQty(Material, long) alternative}
	 * variant, but uses product name to locate proper product definition in
	 * shop configuration associated with the plan (null values not allowed).</p>
	 * 
	 * @param matprod product name.
	 * @param time instant to be measured.
	 * @return quantity of requested material at given time instant.
	 */
	public double getMatprodQty(String matprod, long time) {
		return getMatprodQty(shopConf.getMatprod(matprod), time);
	}

	/**
	 * Calculates total number of activities (workplace and store activities)
	 * in the plan.
	 * 
	 * <p>Complexity: O(n). The value is calculated based on number of activities
	 * stored in each scheduler.</p>
	 * 
	 * @return total number of activities in the plan.
	 */
	public int getTotalNumOfActivities() {
		int cnt = 0;
		// Sums workplace activities and store primitive activities. The cost grows with the number
		// of schedules.
		for (WorkplaceSchedule ws : workplaceSchedules.values()) {
			cnt += ws.getActivityCount();
		}
		cnt   +=   store.getPrimitiveActivityCount();
		return cnt;
	}
	
	/**
	 * Adds activity to this plan. 
	 * 
	 * <p>This is actually just an informative functionality. Plan is not instance
	 * maintaining the activities. This just registers in each activity, that
	 * they are part of current plan.</p>
	 * 
	 * @param activity activity to be added.
	 * @throws IllegalStateException if activity is already part of any plan 
	 */
	public void addActivity(Activity activity) {
		// Also throws when the activity is already in this same plan, so adding it twice fails.
		if (activity.getPlan() != null) {
			throw new IllegalStateException(activity + " is already part of some plan.");
		}
		activity.setPlan(this);
	}
	
	/**
	 * Removes activity from plan registration, that is series of invokations
	 * to this method eliminates activity from the plan, but actually, the
	 * activities are not maintained by the plan.
	 * @param activity activity to be removed.
	 * @throws IllegalStateException if activity is not part of this plan.
	 */
	public void removeActivity(Activity activity) {
		// Only the owning plan may detach the activity. Removing it from any other plan throws.
		if (activity.getPlan() != this) {
			throw new IllegalStateException(activity + " cannot be removed from plan, because it is not there.");
		}
		activity.setPlan(null);
	}

	/**
	 * Iterates through given activity change list in reversed order, for each
	 * change in the list is called inverse operation unregistering it's effect
	 * from the plan.
	 * @param actChanges specification of changes in the plan.
	 */
	public void unregisterChanges(List<ActivityChange> actChanges) {
		// Walks the list backwards so later changes are undone first. Example: [ADDED a, REMOVED
		// a] is undone as addActivity(a), then removeActivity(a). Walking it forwards would call
		// removeActivity(a) on a detached activity and throw.
		for (ListIterator<ActivityChange> i = actChanges.listIterator(actChanges.size());
				i.hasPrevious();) {
			ActivityChange activityChange = i.previous();
			switch (activityChange.getChangeType()) {
			// Only ADDED and REMOVED act on the plan; any other change type is passed over.
			case ADDED:
				this.removeActivity(activityChange.getActivity());
				break;
				
			case REMOVED:
				this.addActivity(activityChange.getActivity());
				break;
			}
		}
	}

	/**
	 * Iterates through given activity change list in normal (positive) order,
	 * for each change in the list is invoked respective modification in the plan.
	 * @param actChanges specification of changes in the plan.
	 */
	public void registerChanges(List<ActivityChange> actChanges) {
		// Changes are applied before being recorded. If one throws, the earlier ones stay applied
		// and nothing is appended to the stack.
		for (ActivityChange activityChange : actChanges) {
			switch (activityChange.getChangeType()) {
			case ADDED:
				this.addActivity(activityChange.getActivity());
				break;
				
			case REMOVED:
				this.removeActivity(activityChange.getActivity());
				break;
			}
		}
		
		// Outside a transaction the changes still take effect, but they are not recorded and
		// cannot be rolled back.
		if (activityChangeStack.isTransactionInProgress()) {
			activityChangeStack.append(actChanges);
		}
	}

	/**
	 * Indicates, whether there is current "transaction" opened in the plan,
	 * or not. Algorithms should obey following contract:
	 * <ul>
	 * <li>Algorithm enhancing the plan must invoke {@link #beginTransaction()}
	 * 	before they start to enhance the plan.</li>
	 * <li>Algorithm enhancing the plan must immediately register any performed
	 * change in the plan by {@link #registerChanges(List) registration call}
	 * to the given plan, they are enhancing.</li>
	 * <li>If algorithm succeeds in their enhancement, they must call 
	 * {@link #commit()}, which causes the algorithm transaction to commit
	 * all its activity changes into the underlying plan.</li> 
	 * <li>If algorithm fails in their enhancement, they must call
	 * {@link #rollback()}, which restores the plan into very same state, in which
	 * it was before the {@link #beginTransaction()} has been invoked.
	 * </ul>
	 * 
	 * <p>Result from this method is master guide for the algorithm, if they are
	 * allowed, or not, to perform a "lazy exit", that is nothing changed, just
	 * returning. It's allowed, when plan does not contain "open transaction"</p>
	 * 
	 * @return true, if a transaction is in progress.
	 */
	public boolean isTransactionInProgress() {
		return activityChangeStack.isTransactionInProgress();
	}
	
	/**
	 * Instructs the plan to start an algorithm enhancement transaction.
	 * For more info see 
	 * {@link #isTransactionInProgress()}.
	 */
	public void beginTransaction() {
		activityChangeStack.beginTransaction();
	}
	
	/**
	 * Commits current atomic transaction operation. For more info see
	 * {@link #isTransactionInProgress()}.
	 */
	public void commit() {
		activityChangeStack.commit();
		// The recorded changes are cleared only when no transaction is left open after the commit.
		if (!activityChangeStack.isTransactionInProgress())
			activityChangeStack.clear();
	}
	
	/**
	 * Retrieve actual (most current) content of activity change stack in the
	 * plan.
	 * @return activity change list.
	 * @see #beginTransaction()
	 */
	public List<ActivityChange> getActualActivityChangeStack() {
		// Returns a copy, so the caller cannot alter the stack's list.
		return new ArrayList<>(activityChangeStack.getActivityChangeList());
	}

	/**
	 * Unrolls current transaction of the plan. Unrolling is performed by
	 * unregistering all changes in the plan since last
	 * {@link #beginTransaction()} invocation has been called.
	 * For more info see
	 * {@link #isTransactionInProgress()}.
	 * @return unrolled activity change list.
	 */
	public List<ActivityChange> rollback() {
		List<ActivityChange> rollbackList = activityChangeStack.rollback();
		// Undoes the changes through addActivity/removeActivity, not registerChanges, so the undo
		// itself is not recorded on the stack.
		unregisterChanges(rollbackList);
		if (!activityChangeStack.isTransactionInProgress())
			activityChangeStack.clear();
		return rollbackList;
	}
	
	/**
	 * Iterates through all activities in the plan.
	 * 
	 * <p>Note: order of the activities as they are returned by the iterator
	 * is not guaranteed as planer/plan does not guarantee any order of
	 * activities.</p>
	 * @return iterator through all activities in the plan.
	 */
	public Iterable<Activity> activities() {
		// Store activities come first, then the workplace schedules in map order, which is
		// unspecified. Iterables.concat is a lazy view, so activities are read only when the
		// result is iterated.
		List<Iterable<? extends Activity>> iters = Lists.newArrayList();
		iters.add(store.primitiveActivities());
		for (WorkplaceSchedule ws : getWorkplaceSchedules()) {
			iters.add(ws.activities());
		}
		return Iterables.concat(iters);
	}
	
	/**
	 * Retrieves workplace schedules contained in this plan.
	 * @return unmodifiable collection of workplace schedules. Not null.
	 */
	public Collection<WorkplaceSchedule> getWorkplaceSchedules() {
		// Live view of the unmodifiable map's values.
		return workplaceSchedules.values();
	}

	/**
	 * Obtains time bounds for activities in whole plan.
	 * @return time span. Not null.
	 */
	public TimeSpan getTimeBounds() {
		TimeSpan wpsBounds = getWorkplaceTimeBounds();
		TimeSpan ssgBounds = getStoreTimeBounds();
		return TimeSpan.union(wpsBounds, ssgBounds);
	}
	
	/**
	 * Obtains time bounds for all activities in-plan in all workplace schedules.
	 * @return time span. Not null.
	 */
	public TimeSpan getWorkplaceTimeBounds() {
		// Lazy transform: getTimeBounds() of each schedule is called while union iterates it.
		Iterable<TimeSpan> wpsBounds = Iterables.transform(workplaceSchedules.values(), new Function<WorkplaceSchedule, TimeSpan>() {
			@Override
			public TimeSpan apply(WorkplaceSchedule from) {
				return from.getTimeBounds();
			}
		});
		return TimeSpan.union(wpsBounds);
	}
	
	/**
	 * Obtains time bounds for all activities in-plan from all store schedules.
	 * @return time span. Not null.
	 */
	public TimeSpan getStoreTimeBounds() {
		return store.getTimeBounds();
	}
}
