/*
 * Supplies AbstractPositioner with the pieces it needs for cumulative workplaces. A collector
 * turns free gaps, and existing cumulative activities that can accept another action, into added
 * ActionActivity entries. A seeker marks where such space begins. A rebuild-type lookup rounds out
 * the set. The collector and the seeker share one admission test, smtFitsInCumWa, so both accept
 * the same cumulative activities. The collector keeps a running collected quantity for one request
 * and reports completion once that quantity reaches the request's amount within a 1e-07 tolerance.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.planning.algorithms.Direction;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Bom;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.util.Comparators;

import java.util.List;
import java.util.Set;

/**
 * Planner for cumulative workplaces.
 */
public class CumulativePositioner extends AbstractPositioner {

	@Override
	protected ActSpaceCollector getActionActCollector(GeneralizedActionRequest gar, Action action,
			WorkplaceSchedule wps, Set<RebuildActivity> removedRebs, StoreSchedule ss, Bom bom, long time, boolean useTools) {
		return new CumASpaceCollector(gar, action, wps, removedRebs, ss, bom, time, useTools);
	}

	@Override
	protected RebuildType getRebuildTypeOf(WorkplaceActivity wa, Workplace wp) {
		// A rebuild activity yields the type it switches to. A cumulative activity takes the
		// rebuild type name from the action of its first member and resolves it on the workplace.
		// Any other activity yields null.
		if (wa instanceof RebuildActivity) {
			return ((RebuildActivity) wa).getToType();
		}
		else if (wa instanceof CumulativeWorkplaceActivity) {
			CumulativeWorkplaceActivity cuma = (CumulativeWorkplaceActivity) wa;
			// Requires at least one member, because next() on an empty set throws
			// NoSuchElementException.
			ActionActivity aa = cuma.getActionActivities().iterator().next();
			Action action = aa.getAction();
			String rtName = action.getRebuildType();
			return wp.getRebuildType(rtName);
		}
		else {
			return null;
		}
	}

	@Override
	protected BubbleSeeker getFreeSpaceSeeker(WorkplaceSchedule wps, StoreSchedule ss, Bom bom, long time, Action act, boolean useTools) {
		Preconditions.checkNotNull(act);
		// Rejects non-cumulative actions with IllegalArgumentException, so the cast below cannot
		// fail.
		Preconditions.checkArgument(act instanceof CumulativeAction);

		return new CumFreeSpaceSeeker(wps, ss, bom, time, (CumulativeAction) act, useTools);
	}

	/**
	 * Whether the given action fits to the given cumulative WorkplaceActivity.
	 */
	private static boolean smtFitsInCumWa(CumulativeWorkplaceActivity cwa, CumulativeAction act, long start) {
		// Every condition is evaluated through &=, and any single false result leaves the whole
		// test false.
		boolean fits = true;
		fits &= cwa.getCumulationType().equals(act.getCumulationType()); // fits the type
		// The comparison uses a 1e-07 tolerance, so a remaining capacity of 4.99999995 still
		// admits a granularity of 5.
		fits &= Comparators.compare(cwa.getRemainingCapacity(act), act.getGranularity(), 1e-07) >= 0; // there is capacity in the activity
		fits &= cwa.getDuration() == act.getProductionTime(); // the production time is the same
		// Only the start is checked against the requested time. Other constraints are left to the
		// caller.
		fits &= cwa.getStart() >= start; // is possible to be realized (from available time, other constraints must be check elsewhere)

		Set<ActionActivity> aas = cwa.getActionActivities();
		// An activity with no members skips the rebuild-type match and passes on the other
		// conditions alone.
		if (!aas.isEmpty()) {
			ActionActivity aa = aas.iterator().next();
			String rt = aa.getAction().getRebuildType();
			fits &= rt.equals(act.getRebuildType()); // the same rebuild type
		}
		return fits;
	}

	/**
	 * Keeps collectedQty across successive process calls for one request, and caches the
	 * schedule's workplace for the activities it creates.
	 */
	protected static class CumASpaceCollector extends ActSpaceCollector {
		private Workplace wp;
		private double collectedQty;

		public CumASpaceCollector(GeneralizedActionRequest gar, Action action, WorkplaceSchedule wps,
				Set<RebuildActivity> removedRebs, StoreSchedule ss, Bom bom, long time, boolean useTools) {
			super(gar, action, wps, removedRebs, ss, bom, time, Direction.FORWARD, useTools);
			this.wp = wps.getWorkplace();
			this.collectedQty = 0.0;
		}

		@Override
		public boolean isCollectingComplete() {
			GeneralizedActionRequest gar = getGar();
			return Comparators.compare(collectedQty, gar.getAmount(), 1e-07) >= 0;
		}

		@Override
		protected List<ActivityChange> process(WorkplaceActivity wa) {
			GeneralizedActionRequest gar = getGar();
			CumulativeAction action = (CumulativeAction) getAction();
			// This is what is still missing from the request's amount. Each slot filled below
			// shrinks it.
			double remainingQty = gar.getAmount() - collectedQty;
			List<ActivityChange> aChs;

			if (wa instanceof Bubble) {
				Bubble bub = (Bubble) wa;
				long prodTime = action.getProductionTime();
				int slotNo;
				// In the last bubble the slot count comes from the whole amount: amount 25 with
				// max fill 10 gives ceil(2.5) = 3 slots. In any other bubble it is the truncated
				// number of production times that fit: a duration of 250 with a production time of
				// 100 gives 2 slots.
				if (bub.isLast()) {
					slotNo = (int) Math.ceil(gar.getAmount() / action.getMaxFill());
				}
				else {
					slotNo = (int) (bub.getDuration() / prodTime);
				}
				if (slotNo != 0) {
					aChs = Lists.newArrayList();
					for (int i = 0; i < slotNo; i++) {
						// Each slot takes up to the max fill of what remains, so 25 with a max
						// fill of 10 splits into 10, 10 and 5.
						double qty = Math.min(remainingQty, action.getMaxFill());
						// Slots are laid back to back from the bubble start, each lasting exactly
						// one production time.
						long start = bub.getStart() + i * prodTime;
						long end = start + prodTime;							

						aChs.add(new ActivityChange(new ActionActivity(start, end, wp, action, qty), ActivityChange.ChangeType.ADDED));
						updateActsInterval(start, end);
						// A quantity at or below 1e-07 still produces an activity but is not
						// counted toward collectedQty.
						if (qty > 1e-07) {
							collectedQty += qty;
						}
						// Returns as soon as the amount is reached, so no further slots are
						// created in this bubble.
						if (Comparators.compare(collectedQty, gar.getAmount(), 1e-07) >= 0) {
							return aChs;
						}
						remainingQty -= qty;
					}					
				}
				else { // the duration of the bubble is shorter than the production time
					// The bubble cannot hold even one slot, so collecting fails at the bubble's
					// end.
					failAt(bub.getEnd());
					aChs = Lists.newArrayList();
				}
			}
			else if (wa instanceof CumulativeWorkplaceActivity) {
				CumulativeWorkplaceActivity cwa = (CumulativeWorkplaceActivity) wa;
				double cwaCap = cwa.getRemainingCapacity(action);

				if (smtFitsInCumWa(cwa, action, getTime())) {
					// The quantity is bounded by the activity's free capacity, the remainder and
					// the max fill. For example, capacity 3, remainder 8 and max fill 10 give 3.
					// The new activity takes the existing activity's exact start and end.
					double qty = Math.min(cwaCap, Math.min(remainingQty, action.getMaxFill()));
					collectedQty += qty;
					long start = cwa.getStart();					
					long end = cwa.getEnd();
					aChs = Lists.newArrayList(new ActivityChange(new ActionActivity(start, end, wp, action, qty), ActivityChange.ChangeType.ADDED));
					updateActsInterval(start, end);
				}
				else {
					// Fails at the activity start, or at the requested time if that is later.
					failAt(Math.max(wa.getStart(), getTime()));
					aChs = null;
				}
			}
			else if (wa instanceof OfflineActivity && !((OfflineActivity) wa).isDividing()) {
				// A non-dividing offline activity is passed over with no changes and no failure.
				aChs = null;
			}
			else {
				// Any other activity kind blocks collecting at its start.
				failAt(wa.getStart());
				aChs = null;
			}
			return aChs;
		}
	}

	/**
	 * Marks as the next space each bubble and each cumulative activity that passes smtFitsInCumWa.
	 * It fails at the start of an offline activity whose end is Long.MAX_VALUE, and otherwise
	 * ignores activities. process always returns null.
	 */
	protected static class CumFreeSpaceSeeker extends BubbleSeeker {
		private final CumulativeAction act;

		public CumFreeSpaceSeeker(WorkplaceSchedule wps, StoreSchedule ss, Bom bom, long time, CumulativeAction act, boolean useTools) {
			super(wps, ss, bom, time, useTools);
			this.act = act;
		}

		@Override
		protected List<ActivityChange> process(WorkplaceActivity wa) {
			if (wa instanceof Bubble) {
				setNextSpace(wa);
			}
			else if (wa instanceof CumulativeWorkplaceActivity) {
				CumulativeWorkplaceActivity cwa = (CumulativeWorkplaceActivity) wa;
				if (smtFitsInCumWa(cwa, act, getTime())) {
					setNextSpace(wa);
				}
			}
			else if (wa instanceof OfflineActivity && wa.getEnd() == Long.MAX_VALUE) { // is it the offline activity after the last action?
				failAt(wa.getStart());
			}
			return null;
		}
	}

}
