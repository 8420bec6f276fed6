package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Contains small utility methods for planning.
 */
public class Util {
	
	private Util() {
		
	}
	
	/**
	 * Returns the latest WA added during planning operation {@code op}.
	 * 
	 * @param op operation for which the last planned WA should be found
	 * @return the latest WA added during planning operation {@code op} or {@code null} if no WA is planned for {@code op}
	 */
	public static WorkplaceActivity getLastPlannedWa(Operation op) {
		return getBorderActivityChange(op, SearchDirection.BACKWARD, ActivityChange.ChangeType.ADDED,
			WorkplaceActivity.class);
	}

	public static WorkplaceActivity getLastPlannedWa(Operation.OperationPlanning planning) {
		return getBorderActivityChange(planning, SearchDirection.BACKWARD, ActivityChange.ChangeType.ADDED,
				WorkplaceActivity.class);
	}

	public static WorkplaceActivity getFirstPlannedWa(Operation.OperationPlanning planning) {
		return getBorderActivityChange(planning, SearchDirection.FORWARD, ActivityChange.ChangeType.ADDED,
				WorkplaceActivity.class);
	}

	/**
	 * Returns the first WA added during planning operation {@code op}.
	 * 
	 * @param op operation for which the first planned WA should be found
	 * @return the first WA added during planning operation {@code op} or {@code null} if no WA is planned for {@code op}
	 */
	public static WorkplaceActivity getFirstPlannedWa(Operation op) {
		return getBorderActivityChange(op, SearchDirection.FORWARD, ActivityChange.ChangeType.ADDED,
			WorkplaceActivity.class);
	}

	/**
	 * Returns the first AA added during the planning operation {@code op}.
	 *
	 * @param op operation for which the first planned AA should be found
	 * @return the first AA added during the planning operation {@code op} or {@code null} if no AA planned for {@code op}.
	 */
	public static ActionActivity getFirstPlannedAa(Operation op) {
		return getBorderActivityChange(op, SearchDirection.FORWARD, ActivityChange.ChangeType.ADDED,
				ActionActivity.class);
	}

	public static ActionActivity getFirstPlannedAa(Operation.OperationPlanning planning) {
		return getBorderActivityChange(planning, SearchDirection.FORWARD, ActivityChange.ChangeType.ADDED,
			ActionActivity.class);
	}

	public static ActionActivity getLastPlannedAa(Operation op) {
		return getBorderActivityChange(op, SearchDirection.BACKWARD, ActivityChange.ChangeType.ADDED,
				ActionActivity.class);
	}

	/**
	 * The identity set keeps one entry per workplace, however many activities use it.
	 */
	public static Set<Workplace> getUsedWorkplaces(Operation.OperationPlanning planning) {
		Set<Workplace> res = Sets.newIdentityHashSet();
		for (ActivityChange ac : planning.getActivityChanges()) {
			if (ac.getChangeType() == ActivityChange.ChangeType.ADDED &&
					(ac.getActivity() instanceof WorkplaceActivity)) {
				res.add(((WorkplaceActivity) ac.getActivity()).getWorkplace());
			}
		}
		return res;
	}

	public static ActionActivity getLastPlannedAa(Operation.OperationPlanning planning) {
		return getBorderActivityChange(planning, SearchDirection.BACKWARD, ActivityChange.ChangeType.ADDED,
				ActionActivity.class);
	}

	private static enum SearchDirection {
		FORWARD, BACKWARD;
	}

	private static <T extends WorkplaceActivity> T getBorderActivityChange(Operation op, SearchDirection direction,
																	   ActivityChange.ChangeType requestedType, Class<T> actClass) {
		// Only the first planning of a planned operation is searched.
		Preconditions.checkArgument(op.isPlanned(), "Operation is not planned.");
		return getBorderActivityChange(op.getPlannings().get(0), direction, requestedType, actClass);
	}

	/**
	 * The bound still accepts ActionActivity.class, so ActionActivity is a WorkplaceActivity
	 * subtype.
	 */
	private static <T extends WorkplaceActivity> T getBorderActivityChange(Operation.OperationPlanning planning, SearchDirection direction, ActivityChange.ChangeType requestedType, Class<T> actClass) {
		List<ActivityChange> changes = planning.getActivityChanges();
		ListIterator<ActivityChange> iterator = null;
		if (direction == SearchDirection.FORWARD) {
			iterator = changes.listIterator();
		} else {
			iterator = changes.listIterator(changes.size());
		}
		// && binds tighter than ||, so each direction tests only its own iterator.
		while (direction == SearchDirection.FORWARD && iterator.hasNext() || direction == SearchDirection.BACKWARD && iterator.hasPrevious()) {
			ActivityChange change = null;
			if (direction == SearchDirection.FORWARD) {
				change = iterator.next();
			} else {
				change = iterator.previous();
			}
			Activity activity = change.getActivity();
			ActivityChange.ChangeType type = change.getChangeType();

			// we must not throw ClassCastException here
			if ((requestedType == null || type == requestedType) && (actClass == null || actClass.isInstance(activity))) {
				T res = (T)activity;
				return res;
			}
		}

		return null;
	}

	/**
	 * Finds the end time of the previous operation: the earliest end of the planned predecessors
	 * on the operation graph if {@code op} has predecessors, otherwise the end of the previous GAR within the GOR.
	 * 
	 * @param op the operation for which to find the previous operation end
	 * @return finish time of previous operation or {@link Long#MIN_VALUE} if such op
	 * does not exist.
	 */
	public static long getPreviousOperationEnd(Operation op) {
		long res = Long.MIN_VALUE;
		Set<Operation> preds = op.getPredecessors();
		// The GOR order is used only when the operation has no graph predecessors at all.
		if (preds.isEmpty()) {
			GeneralizedOrderRequest gor = (GeneralizedOrderRequest)op.getGar().getParent();
			GeneralizedActionRequest prevGar = null;
			// prevGar ends as the GAR just before op's GAR. It is null when op's GAR comes first,
			// and it is the last GAR if op's GAR is absent.
			for (GeneralizedActionRequest gar : gor.getGars()) {
				if (gar == op.getGar()) {
					break;
				} else {
					prevGar = gar;
				}
			}
			// Skip the previous GAR if its end date is the MIN_VALUE + 100 value.
			if (prevGar != null && prevGar.getEndDate() != GeneralizedRequest.UNSET_DATE) {
				res = prevGar.getEndDate();
			}
		} else {
			// Only planned predecessors count, and the earliest end wins. If none is planned the
			// result is Long.MIN_VALUE, with no fallback to the GOR.
			for (Operation pred : preds) {
				if (pred.isPlanned()) {
					// A planned predecessor must have at least one added WorkplaceActivity.
					long predEnd = getLastPlannedWa(pred).getEnd();
					if (res == Long.MIN_VALUE || predEnd < res) {
						res = predEnd;
					}
				}
			}
		}
		return res;
	}
}
