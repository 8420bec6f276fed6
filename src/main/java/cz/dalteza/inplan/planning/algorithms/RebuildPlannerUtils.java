/*
 * Repairs the rebuild activities in every workplace schedule of a plan. For each schedule, a
 * deletor scans forward and marks runs of adjacent same-type rebuilds for removal unless an action
 * needing that type follows and the preceding action needed another type. A creator then rescans
 * the schedule, showing those removed rebuilds as bubbles, and positions a new rebuild before each
 * action whose needed type differs from the current one. Removals and additions are returned
 * separately, either as Rebuild groups or as flat activity changes.
 */
package cz.dalteza.inplan.planning.algorithms;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.planning.mokos.AbstractPositioner;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class RebuildPlannerUtils {

	private RebuildPlannerUtils() {
		// static
	}

	/**
	 * Everything is computed by fix before the plan is touched; all removals are then registered
	 * before any addition, and both are returned in that same order.
	 */
	public static List<ActivityChange> fixAndRegister(Plan plan) {
		Tuple<List<ActivityChange>,List<ActivityChange>> sepChanges = fix(plan);
		plan.registerChanges(sepChanges.getFirst());
		plan.registerChanges(sepChanges.getSecond());

		List<ActivityChange> changes = Lists.newArrayList();
		changes.addAll(sepChanges.getFirst());
		changes.addAll(sepChanges.getSecond());
		return changes;
	}

	public static Tuple<List<ActivityChange>,List<ActivityChange>> fix(Plan plan) {
		Tuple<List<Rebuild>,List<Rebuild>> sepChanges = fix2(plan);
		// Each Rebuild group is flattened into one change per rebuild activity, keeping the group
		// order.
		List<ActivityChange> deletions = extractChanges(sepChanges.getFirst(), ActivityChange.ChangeType.REMOVED);
		List<ActivityChange> additions = extractChanges(sepChanges.getSecond(), ActivityChange.ChangeType.ADDED);
		return Tuple.create(deletions, additions);
	}

	public static Tuple<List<Rebuild>,List<Rebuild>> fix2(Plan plan) {
		List<Rebuild> deletions = Lists.newArrayList();
		List<Rebuild> additions = Lists.newArrayList();
		StoreSchedule ss = plan.getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
		for (WorkplaceSchedule wps : plan.getWorkplaceSchedules()) {
			// A fresh deletor and creator for each schedule keeps run state and current-type state
			// from carrying over between workplaces.
			RebuidlDeletor rebuidlDeletor = new RebuidlDeletor();
			List<Rebuild> removedRebs = rebuidlDeletor.removeBadRebuilds(wps);

			// The deletor must run first, because the creator receives the removed activities,
			// sees them as bubbles, and plans as if they were gone.
			Set<RebuildActivity> remRebSet = Sets.newHashSet(extractActivities(removedRebs));
			RebuildsCreator rebuildsCreator = new RebuildsCreator();
			List<Rebuild> addedRebs = rebuildsCreator.addMissingRebuilds(wps, ss, remRebSet);

			deletions.addAll(removedRebs);
			additions.addAll(addedRebs);
		}
		return Tuple.create(deletions, additions);
	}

	private static List<RebuildActivity> extractActivities(List<Rebuild> rebuildChs) {
		List<RebuildActivity> ras = Lists.newArrayList();
		for (Rebuild reb : rebuildChs) {
			ras.addAll(reb);
		}
		return ras;
	}

	private static List<ActivityChange> extractChanges(List<Rebuild> rebuildChs, ActivityChange.ChangeType chtype) {
		List<RebuildActivity> ras = extractActivities(rebuildChs);
		List<ActivityChange> chs = Lists.newArrayList();
		for (RebuildActivity ra : ras) {
			chs.add(new ActivityChange(ra, chtype));
		}
		return chs;
	}

	/**
	 * Groups rebuilds that follow each other without a gap into one Rebuild and decides at the end
	 * of the run whether to keep it. connectTime is the end of the run so far, and currentRt is
	 * the type needed by the last action seen.
	 */
	private static class RebuidlDeletor {
		private final List<Rebuild> changes;
		private Rebuild lastReb;
		private long connectTime;
		private RebuildType currentRt;

		public RebuidlDeletor() {
			this.changes = new ArrayList<>();
			this.lastReb = null;
			this.connectTime = Long.MIN_VALUE;
			currentRt = null;
		}

		public List<Rebuild> removeBadRebuilds(WorkplaceSchedule wps) {
			Workplace wp = wps.getWorkplace();
			Iterator<WorkplaceActivity> it = wps.forwardIterator();
			while (it.hasNext()) {
				WorkplaceActivity wa = it.next();
				if (lastReb != null) {
					// A gap before the next activity ends the run, which is then removed; the
					// activity is still handled below, so a rebuild there starts a new run.
					if (connectTime != wa.getStart()) {
						flush(false);
					} else if (wa instanceof RebuildActivity) {
						RebuildType lastRt = lastReb.getRt();
						RebuildType rt = ((RebuildActivity)wa).getToType();
						if (lastRt != rt) {
							flush(false);
						}
					} else if (wa instanceof OfflineActivity) {
						// An offline directly after the run extends connectTime without joining
						// the run, so the run can continue across it.
						connectTime = wa.getEnd();
						continue;
					} else if (wa instanceof ActionActivity || wa instanceof CumulativeWorkplaceActivity) {
						String rtName = getRebType(wa);
						RebuildType rt = lastReb.getRt();
						// When both names are absent they also count as a match. Example: after an
						// action needing A, a run to A followed by another action needing A is
						// removed, because needed is false.
						boolean sameRt = (rt == null || rt.getName() == null) && rtName == null || rt != null && rt.getName().equals(rtName);
						// the rebuild is kept only if the following action needs its type
						// and that type differs from the current one
						boolean needed = rt != currentRt;
						flush(sameRt && needed);
					} else {
						// Any other kind of activity following an open run is rejected.
						throw new IllegalArgumentException();
					}
				}
				if (wa instanceof RebuildActivity) {
					if (lastReb == null) {
						lastReb = new Rebuild(wp, wa.getStart());
					}
					lastReb.add((RebuildActivity) wa);
					connectTime = wa.getEnd();
				} else if (wa instanceof ActionActivity || wa instanceof CumulativeWorkplaceActivity) {
					String rtName = getRebType(wa);
					// Only actions and cumulative activities update currentRt; a kept rebuild does
					// not.
					currentRt = rtName != null ? wps.getWorkplace().getRebuildType(rtName) : null;
				}
			}
			// A run that reaches the end of the schedule has no action after it and is removed.
			if (lastReb != null) {
				flush(false);
			}
			return changes;
		}

		private void flush(boolean ok) {
			if (!ok) {
				changes.add(lastReb);
			}
			lastReb = null;
			connectTime = Long.MIN_VALUE;
		}
	}

	/**
	 * Returns the rebuild type name of the action, or of whichever action a cumulative activity's
	 * set yields first. Returns null when there is no action or it has no name.
	 */
	private static String getRebType(WorkplaceActivity wa) {
		Action act = null;
		if (wa instanceof ActionActivity) {
			act = ((ActionActivity)wa).getAction();
		} else if (wa instanceof CumulativeWorkplaceActivity) {
			Set<ActionActivity> aas = ((CumulativeWorkplaceActivity)wa).getActionActivities();
			if (!aas.isEmpty()) {
				act = aas.iterator().next().getAction();
			}
		}
		String rt = null;
		if (act != null) {
			rt = act.getRebuildType();
		}
		return rt;
	}

	private static class RebuildsCreator {

		private final List<Rebuild> changes;
		private RebuildType currentRt;

		public RebuildsCreator() {
			changes = Lists.newArrayList();
			currentRt = null;
		}

		/**
		 * Removed rebuilds become bubbles over their full span, because the Long.MIN_VALUE cut
		 * time leaves their starts unchanged; adjacent bubbles are then joined.
		 */
		public List<Rebuild> addMissingRebuilds(WorkplaceSchedule wps, StoreSchedule ss, Set<RebuildActivity> removedRebs) {
			Workplace wp = wps.getWorkplace();
			Iterator<WorkplaceActivity> it = new BubbleJoinIterator(
					new RmFilteredWpIterator(
							removedRebs,
							wps.forwardIteratorWithBubbles(Long.MIN_VALUE, true),
							Long.MIN_VALUE,
							Direction.FORWARD));
			while (it.hasNext()) {
				WorkplaceActivity wa = it.next();
				if (wa instanceof ActionActivity || wa instanceof CumulativeWorkplaceActivity) {
					String rtName = getRebType(wa);
					RebuildType rt = wp.getRebuildType(rtName);
					// An action whose type is already current needs nothing. Otherwise, the
					// positioner derives a start from the action's start and places the rebuild
					// there. The type then becomes current, so later actions of that type add no
					// further rebuild.
					if (rt != null && rt != currentRt) {
						long raStart = AbstractPositioner.findRaStart(wps, removedRebs, wa.getStart(), Long.MIN_VALUE, rt, rt.getTime());
						AbstractPositioner.PositioningReport report = AbstractPositioner.positionRaFrom(wps, removedRebs, ss, raStart, rt, rt.getTime(), false);
						Rebuild newReb = new Rebuild(wp, raStart);
						for (ActivityChange ac : report.getActChanges()) {
							// Each change in the report is cast to RebuildActivity, so the report
							// must hold only rebuild activities.
							newReb.add((RebuildActivity)ac.getActivity());
						}
						changes.add(newReb);
						currentRt = rt;
					}
				} else if (wa instanceof RebuildActivity) {
					// An existing, kept rebuild sets the current type just as an added one does.
					currentRt = ((RebuildActivity)wa).getToType();
				} else if (wa instanceof OfflineActivity || wa instanceof Bubble) {
					// ignore
				} else {
					throw new IllegalArgumentException();
				}
			}
			return changes;
		}

	}

	/**
	 * Group of rebuild activities of one target type on one workplace; it only grows, and remove,
	 * removeAll, retainAll and clear throw UnsupportedOperationException.
	 */
	public static class Rebuild implements Collection<RebuildActivity> {

		private final Workplace wp;
		private final long expectedStart;
		private final List<RebuildActivity> ras;

		/**
		 * rt stays null and end stays Long.MIN_VALUE until the first add; rebLength sums the
		 * durations of all added activities.
		 */
		private RebuildType rt;
		private long rebLength;
		private long end;

		public Rebuild(Workplace wp, long expectedStart) {
			this.wp = wp;
			end = Long.MIN_VALUE;
			rebLength = 0;
			ras = Lists.newArrayList();
			this.expectedStart = expectedStart;
		}

		public Workplace getWp() {
			return wp;
		}

		public RebuildType getRt() {
			return rt;
		}

		public long getExpectedStart() {
			return expectedStart;
		}

		public long getEnd() {
			return end;
		}

		public long getRebLength() {
			return rebLength;
		}

		@Override
		public boolean isEmpty() {
			return ras.isEmpty();
		}

		public int raCount() {
			return ras.size();
		}

		@Override
		public boolean add(RebuildActivity ra) {
			RebuildType rt = ra.getToType();
			if (this.rt != null) {
				// An activity with a different target type fails with IllegalArgumentException
				// before anything is stored.
				Preconditions.checkArgument(rt == this.rt);
			} else {
				this.rt = rt;
			}

			ras.add(ra);
			rebLength += ra.getDuration();

			if (ra.getEnd() > end) {
				end = ra.getEnd();
			}

			return true;
		}

		@Override
		public Iterator<RebuildActivity> iterator() {
			return ras.iterator();
		}

		@Override
		public int size() {
			return ras.size();
		}

		@Override
		public boolean contains(Object o) {
			return ras.contains(o);
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			return ras.containsAll(c);
		}

		@Override
		public boolean addAll(Collection<? extends RebuildActivity> c) {
			for (RebuildActivity ra : c) {
				add(ra);
			}
			// Reports a change whenever the input was non-empty, since add always succeeds.
			return !c.isEmpty();
		}

		@Override
		public Object[] toArray() {
			return ras.toArray();
		}

		@Override
		public <T> T[] toArray(T[] a) {
			return ras.toArray(a);
		}

		@Override
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void clear() {
			throw new UnsupportedOperationException();
		}

	}

}
