package cz.dalteza.inplan.plan;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.util.BiPeekingIterator;
import cz.dalteza.inplan.util.Iterators2;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.list.SortedList;
import cz.dalteza.inplan.util.list.SortedLists;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.NotImplementedException;

public class WorkplaceSchedule {

	private final Workplace workplace;
	private final SortedList<WorkplaceActivity> activities;

	/**
	 * List of RebuildActivity instances in this schedule, sorted temporally. Synchronized with activities field.
	 */
	private final SortedList<WorkplaceActivity> rebuilds;

	private static class WaComparator implements Comparator<WorkplaceActivity> {
		@Override
		public int compare(WorkplaceActivity wa1, WorkplaceActivity wa2) {
			// Orders by start only; activities with equal starts compare as equal, and the search
			// key relies on this.
			return wa1.getStart() < wa2.getStart() ? -1 : wa1.getStart() == wa2.getStart() ? 0 : 1;
		}
	}

	private final static WaComparator WA_COMPARATOR = new WaComparator();

	public WorkplaceSchedule(Workplace workplace) {
		super();
		this.workplace = workplace;
		this.activities = SortedLists.create(WA_COMPARATOR);
		this.rebuilds = SortedLists.create(WA_COMPARATOR);
	}

	public Workplace getWorkplace() {
		return workplace;
	}

	public void addActivity(WorkplaceActivity activity) {
		if (activity.getWorkplace() != workplace) throw new IllegalStateException(activity + " cannot be assigned to other workplace than " + workplace);

		activities.add(activity);
		if (activity instanceof RebuildActivity) {
			rebuilds.add(activity);
		}
	}

	public void removeActivity(WorkplaceActivity activity) {
		if (activity.getWorkplace() != workplace) throw new IllegalStateException(activity + " is not part of " + workplace);

		activities.remove(activity);
		if (activity instanceof RebuildActivity) {
			rebuilds.remove(activity);
		}
	}

	/**
	 * Get the activity that covers given time exclusively. If time is at activity's boundary, no activity will be returned.
	 */
	public WorkplaceActivity getActivity(long time) {
		return getActivity(time, ActivityMatch.EXCLUSIVE);
	}

	public enum ActivityMatch {
		START_INCLUSIVE, END_INCLUSIVE, EXCLUSIVE
	}

	/**
	 * Get the activity that covers given time with respect to mode
	 */
	public WorkplaceActivity getActivity(long time, ActivityMatch mode) {
		boolean startInclusive = mode == ActivityMatch.START_INCLUSIVE;
		boolean endInclusive = mode == ActivityMatch.END_INCLUSIVE;

		WorkplaceActivity res = null;
		// Inclusive positioning includes an activity spanning time in the next slot; otherwise
		// time is checked against the activity ending before it.
		BiPeekingIterator<WorkplaceActivity> iter = (BiPeekingIterator<WorkplaceActivity>) forwardIterator(time, true);

		// Next activity
		if (iter.hasNext()) {
			WorkplaceActivity wa = iter.next();
			// Not starting strictly before time puts it back so the previous activity can be
			// tested.
			if (startInclusive && wa.getStart() <= time || (!startInclusive) && wa.getStart() < time) res = wa;
			else iter.previous();
		}

		// Previous activity
		if (res == null) {
			if (iter.hasPrevious()) {
				WorkplaceActivity wa = iter.previous();
				if (endInclusive && wa.getEnd() >= time || (!endInclusive) && wa.getEnd() > time) res = wa;
			}
		}

		return res;
	}

	/**
	 * Like {@link #getActivity(long)}, but an activity starting exactly at {@code time} is also returned.
	 */
	public WorkplaceActivity getActivityStartIncl(long time) {
		return getActivity(time, ActivityMatch.START_INCLUSIVE);
	}

	/**
	 * Like {@link #getActivity(long)}, but an activity ending exactly at {@code time} is also returned.
	 */
	public WorkplaceActivity getActivityEndIncl(long time) {
		return getActivity(time, ActivityMatch.END_INCLUSIVE);
	}

	/**
	 * Iterates activities which end before time, <em>starting from the nearest left activity.</em>
	 */
	public Iterator<WorkplaceActivity> backwardIterator(long time) {
		return backwardIterator(time, false);
	}

	/**
	 * Iterates activities which end before time (if inclusive, an activity spanning time is included as well). Iterator is decreasing in time.
	 */
	public Iterator<WorkplaceActivity> backwardIterator(long time, boolean inclusive) {
		BiPeekingIterator<WorkplaceActivity> iter = activities.iterator(new DummyActivity(time));
		// Step back over an activity spanning time so it is excluded in non-inclusive mode.
		if (!inclusive && iter.hasPrevious() && iter.peekPrevious().getEnd() > time) iter.previous();
		return Iterators2.reverse(iter);
	}

	private class BackwardIteratorWithBubbles implements Iterator<WorkplaceActivity> {
		private final BiPeekingIterator<WorkplaceActivity> it;
		private WorkplaceActivity wa;
		private long bubbleEnd;
		private boolean isOver = false;

		/**
		 * Constructor
		 *
		 * @param inclusive If true, an activity spanning time is also accepted.
		 * @param cutFirstBubble If true, the first bubble is cut so that it ends at time.
		 */
		public BackwardIteratorWithBubbles(long time, boolean inclusive, boolean cutFirstBubble) {
			// Only inclusive mode can produce a first bubble that reaches past time, so cutting is
			// rejected otherwise.
			if (!inclusive && cutFirstBubble) throw new IllegalArgumentException("cutFirstBubble possible only in inclusive mode.");

			// The cast relies on backwardIterator returning a BiPeekingIterator; here next() moves
			// earlier in time and previous() moves later.
			it = (BiPeekingIterator<WorkplaceActivity>) backwardIterator(time, inclusive);
			if (it.hasNext()) {
				wa = it.next();
				WorkplaceActivity wa2 = null;

				// Check previous activity
				it.previous();
				if (it.hasPrevious()) {
					wa2 = it.previous();
					it.next();
				}

				it.next();
				if (inclusive) {
					// A gap between wa's end and time is reported first, as a bubble up to wa2's
					// start (or unbounded). It may end after time, which cutFirstBubble clamps.
					// it.previous() puts wa back so next() returns it after the bubble.
					if (wa.getEnd() < time) {
						bubbleEnd = wa2 != null ? wa2.getStart() : Long.MAX_VALUE;
						wa = null;
						it.previous();
					}
				} else {
					// A leading bubble is emitted only if it ends at the start of an activity that
					// covers or starts at time; a gap reaching past time is not reported.
					if (wa2 != null && wa2.getStart() <= time && wa.getEnd() < wa2.getStart()) {
						bubbleEnd = wa2.getStart();
						wa = null;
						it.previous();
					}
				}

			} else {
				if (inclusive) {
					if (it.hasPrevious()) {
						wa = it.previous();
						bubbleEnd = wa.getStart();
						it.next();
					} else {
						bubbleEnd = Long.MAX_VALUE;
					}
				} else {
					// Nothing ends before time, so the iterator is empty unless a later activity
					// starts by time, leaving one bubble before it.
					isOver = true;
					if (it.hasPrevious()) {
						wa = it.previous();
						if (wa.getStart() <= time) {
							bubbleEnd = wa.getStart();
							isOver = false;
						}
						it.next();
					}
				}

				wa = null;
			}

			if (cutFirstBubble && wa == null && bubbleEnd > time) {
				bubbleEnd = time;
			}
		}

		@Override
		public boolean hasNext() {
			return !isOver;
		}

		@Override
		public WorkplaceActivity next() {
			WorkplaceActivity res = null;
			if (wa == null) {
				if (it.hasNext()) {
					wa = it.next();

					long bubbleStart = wa.getEnd();
					// Touching or overlapping neighbours produce no bubble.
					if (bubbleStart < bubbleEnd) {
						res = new Bubble(bubbleStart, bubbleEnd, workplace);
					}
				} else {
					if (isOver) throw new NoSuchElementException();

					// An open bubble down to Long.MIN_VALUE is always the last element; hasNext
					// stays true until it is returned.
					res = new Bubble(Long.MIN_VALUE, bubbleEnd, workplace);
					isOver = true;
				}
			}
			if (res == null) {
				res = wa;
				// bubbleEnd follows the start of the last returned activity, so the next gap ends
				// there.
				bubbleEnd = wa.getStart();
				wa = null;
			}
			return res;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public Iterator<WorkplaceActivity> backwardIteratorWithBubbles(long time, boolean inclusive) {
		return new BackwardIteratorWithBubbles(time, inclusive, false);
	}

	/**
	 * Works like {@link #backwardIteratorWithBubbles(long, boolean)} with {@code inclusive} set to true, but cuts the first bubble so that it ends at {@code time}.
	 */
	public Iterator<WorkplaceActivity> backwardIteratorWithBubblesCut(long time) {
		return new BackwardIteratorWithBubbles(time, true, true);
	}

	private class ForwardIteratorWithBubbles implements Iterator<WorkplaceActivity> {
		private final BiPeekingIterator<WorkplaceActivity> it;
		private WorkplaceActivity wa;
		private long bubbleStart;
		private boolean isOver = false;

		/**
		 * Constructor.
		 *
		 * @param inclusive If true, an activity spanning time is also accepted.
		 * @param cutFirstBubble If true, the first bubble is cut so that it starts at time.
		 */
		public ForwardIteratorWithBubbles(long time, boolean inclusive, boolean cutFirstBubble) {
			// Long.MAX_VALUE stands for unbounded time here, as the end of the trailing bubble.
			Preconditions.checkArgument(time != Long.MAX_VALUE, "time must be finite");

			it = (BiPeekingIterator<WorkplaceActivity>) forwardIterator(time, inclusive);
			if (it.hasNext()) {
				wa = it.next();
				WorkplaceActivity wa2 = null;

				// Check previous activity
				it.previous();
				if (it.hasPrevious()) {
					wa2 = it.previous();
					it.next();
				}

				it.next();
				if (inclusive) {
					// Mirrors the backward case: a gap before wa's start is reported first, from
					// wa2's end (or unbounded); it may start before time.
					if (time < wa.getStart()) {
						bubbleStart = wa2 != null ? wa2.getEnd() : Long.MIN_VALUE;
						wa = null;
						it.previous();
					}
				} else {
					// Only a gap starting at or after time is reported first in non-inclusive
					// mode.
					if (wa2 != null && wa2.getEnd() >= time && wa2.getEnd() < wa.getStart()) {
						bubbleStart = wa2.getEnd();
						wa = null;
						it.previous();
					}
				}

			} else {
				if (inclusive) {
					if (it.hasPrevious()) {
						wa = it.previous();
						bubbleStart = wa.getEnd();
						it.next();
					} else {
						bubbleStart = Long.MIN_VALUE;
					}
				} else {
					// Empty unless the last activity ends at or after time, which leaves one
					// trailing bubble.
					isOver = true;
					if (it.hasPrevious()) {
						wa = it.previous();
						if (wa.getEnd() >= time) {
							bubbleStart = wa.getEnd();
							isOver = false;
						}
						it.next();
					}
				}

				wa = null;
			}

			if (cutFirstBubble && wa == null && bubbleStart < time) {
				bubbleStart = time;
			}
		}

		@Override
		public boolean hasNext() {
			return !isOver;
		}

		@Override
		public WorkplaceActivity next() {
			WorkplaceActivity res = null;
			if (wa == null) {
				if (it.hasNext()) {
					wa = it.next();

					long bubbleEnd = wa.getStart();
					if (bubbleStart < bubbleEnd) {
						res = new Bubble(bubbleStart, bubbleEnd, workplace);
					}
				} else {
					if (isOver) throw new NoSuchElementException();

					// Always ends with an open bubble up to Long.MAX_VALUE.
					res = new Bubble(bubbleStart, Long.MAX_VALUE, workplace);
					isOver = true;
				}
			}
			if (res == null) {
				res = wa;
				bubbleStart = wa.getEnd();
				wa = null;
			}
			return res;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public Iterator<WorkplaceActivity> forwardIteratorWithBubbles(long time, boolean inclusive) {
		return new ForwardIteratorWithBubbles(time, inclusive, false);
	}

	/**
	 * Works like {@link #forwardIteratorWithBubbles(long, boolean)} with {@code inclusive} set to true, but cuts the first bubble so that it starts at {@code time}.
	 */
	public Iterator<WorkplaceActivity> forwardIteratorWithBubblesCut(long time) {
		return new ForwardIteratorWithBubbles(time, true, true);
	}

	/**
	 * Iterates in both directions starting at time, reporting gaps between activities as bubbles.<br>
	 * If no activity exists, a single bubble covering all time is returned.
	 * <b>Activities cannot be updated during iteration.</b>
	 */
	public BiPeekingIterator<WorkplaceActivity> iteratorWithBubbles(long time) {
		return new IteratorWithBubbles(time, activities.iterator(new DummyActivity(time)), workplace);
	}

	private static class IteratorWithBubbles implements BiPeekingIterator<WorkplaceActivity> {

		private WorkplaceActivity prev;
		private WorkplaceActivity next;
		private final BiPeekingIterator<WorkplaceActivity> iter;
		private final Workplace workplace;

		public IteratorWithBubbles(long time, BiPeekingIterator<WorkplaceActivity> biPeekingIterator, Workplace workplace) {
			super();
			this.iter = biPeekingIterator;
			this.workplace = workplace;

			if (iter.hasNext()) next = iter.peekNext();
			if (iter.hasPrevious()) {
				prev = iter.peekPrevious();
				// The previous activity covers time, so it becomes next and the underlying
				// iterator steps back before it.
				if (prev.getEnd() > time) {
					next = prev;
					iter.previous();
					if (iter.hasPrevious()) {
						prev = iter.peekPrevious();
					} else {
						prev = null;
					}
				}
			}

			if (next == null && prev == null) {
				next = new Bubble(Long.MIN_VALUE, Long.MAX_VALUE, workplace);
			} else if (next == null) {
				next = new Bubble(prev.getEnd(), Long.MAX_VALUE, workplace);
			} else if (prev == null) {
				// If next starts at or before time, time lies inside it and the leading bubble
				// goes behind the cursor; the underlying iterator moves past next. Example: next
				// [5,9], time 7 gives prev bubble [MIN,5].
				if (next.getStart() > time) {
					next = new Bubble(Long.MIN_VALUE, next.getStart(), workplace);
				} else {
					prev = new Bubble(Long.MIN_VALUE, next.getStart(), workplace);
					iter.next();
				}
			} else if (prev.getEnd() != next.getStart()) {
				if (next.getStart() > time) {
					next = new Bubble(prev.getEnd(), next.getStart(), workplace);
				} else {
					prev = new Bubble(prev.getEnd(), next.getStart(), workplace);
					iter.next();
				}
			}
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public boolean hasPrevious() {
			return prev != null;
		}

		@Override
		public WorkplaceActivity next() {
			if (next == null) throw new NoSuchElementException();

			//Sync positions
			while (iter.hasNext() && iter.peekNext().getStart() <= next.getStart()) {
				iter.next();
			}

			prev = next;
			if (iter.hasNext()) {
				long nextStart = iter.peekNext().getStart();
				if (nextStart == prev.getEnd()) {
					next = iter.next();
				} else {
					next = new Bubble(prev.getEnd(), nextStart, workplace);
				}
			} else {
				// After the last activity comes one trailing bubble; after that bubble, the end.
				if (prev instanceof Bubble) next = null;
				else next = new Bubble(prev.getEnd(), Long.MAX_VALUE, workplace);
			}
			return prev;
		}

		@Override
		public WorkplaceActivity previous() {
			if (prev == null) throw new NoSuchElementException();

			//Sync positions
			while (iter.hasPrevious() && iter.peekPrevious().getEnd() >= prev.getEnd()) {
				iter.previous();
			}

			next = prev;
			if (iter.hasPrevious()) {
				long prevEnd = iter.peekPrevious().getEnd();
				if (prevEnd == next.getStart()) {
					prev = iter.previous();
				} else {
					prev = new Bubble(prevEnd, next.getStart(), workplace);
				}
			} else {
				if (next instanceof Bubble) prev = null;
				else prev = new Bubble(Long.MIN_VALUE, next.getStart(), workplace);
			}
			return next;
		}

		@Override
		public WorkplaceActivity peekNext() {
			if (next != null) return next;
			throw new NoSuchElementException();
		}

		@Override
		public WorkplaceActivity peekPrevious() {
			if (prev != null) return prev;
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			throw new NotImplementedException();
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("prev", prev).add("next", next).toString();
		}

	}

	public Iterable<WorkplaceActivity> activities() {
		return new Iterable<WorkplaceActivity>() {

			@Override
			public Iterator<WorkplaceActivity> iterator() {
				return forwardIterator();
			}
		};
	}

	/**
	 * @return List of activities in the schedule, sorted from earliest to latest.
	 */
	public List<WorkplaceActivity> getActivities() {
		// The field itself is returned; changes made through it do not reach rebuilds.
		return activities;
	}

	/**
	 * Iterates increasing in time.
	 */
	public Iterator<WorkplaceActivity> forwardIterator() {
		return forwardIterator(Long.MIN_VALUE, false);
	}

	/**
	 * Iterates starting from first next activity.<br>
	 * <b>Activities cannot be updated during iteration.</b>
	 */
	public Iterator<WorkplaceActivity> forwardIterator(long time) {
		return forwardIterator(time, false);
	}

	/**
	 * Iterates starting from first next activity (if inclusive, activity at time is included)
	 * <b>Activities cannot be updated during iteration.</b>
	 */
	public Iterator<WorkplaceActivity> forwardIterator(long time, boolean inclusive) {
		BiPeekingIterator<WorkplaceActivity> iter = activities.iterator(new DummyActivity(time));
		// Step back so an activity spanning time is returned first.
		if (inclusive && iter.hasPrevious() && iter.peekPrevious().getEnd() > time) iter.previous();
		return iter;
	}

	/**
	 * @return Activity following given time (that is in this machine). If activity starts at given time, it will be included.
	 */
	public WorkplaceActivity getNextActivity(long time) {
		Iterator<WorkplaceActivity> it = forwardIterator(time);
		if (it.hasNext()) return it.next();

		return null;
	}

	/**
	 * @return Activity preceding given time (that is in this machine). If activity ends at given time, it will be included.
	 */
	public WorkplaceActivity getPrevActivity(long time) {
		Iterator<WorkplaceActivity> it = backwardIterator(time);
		if (it.hasNext()) return it.next();

		return null;
	}

	public int getActivityCount() {
		return activities.size();
	}

	/**
	 * Only a search key positioning iterators at a time in the start-ordered lists.
	 */
	private static final class DummyActivity extends WorkplaceActivity {

		public DummyActivity(long time) {
			super(time);
		}

		@Override
		public Activity duplicate() {
			throw new IllegalStateException();
		}

		@Override
		void accept(WorkplaceActivityVisitor visitor) {}

	}

	protected void preUpdateActivity(WorkplaceActivity activity) {
		// The lists are ordered by start, so an activity is taken out before its times change and
		// re-added after, via postUpdateActivity.
		if (!activities.remove(activity)) throw new IllegalArgumentException("Activity whose udpate was requested is not in the schedule.");
		if (activity instanceof RebuildActivity) {
			rebuilds.remove(activity);
		}
	}

	protected void postUpdateActivity(WorkplaceActivity activity) {
		activities.add(activity);
		if (activity instanceof RebuildActivity) {
			rebuilds.add(activity);
		}
	}

	public TimeSpan getTimeBounds() {
		if (getActivityCount() > 0) {
			long firstStart = activities.get(0).getStart();
			// Uses the end of the latest-starting activity.
			long lastEnd = activities.get(activities.size() - 1).getEnd();
			return TimeSpan.fromStartEnd(firstStart, lastEnd);
		} else {
			return TimeSpan.EMPTY;
		}
	}

	/**
	 * @return Name of rebuild type at {@code time}, or {@code null} if time is before any rebuilds.
	 */
	public String getRebuildTypeNameAt(long time) {
		String type = null;

		BiPeekingIterator<WorkplaceActivity> it = rebuilds.iterator(new DummyActivity(time));
		while (it.hasPrevious()) {
			WorkplaceActivity prevReb = it.previous();
			// A rebuild still running at time is skipped, giving the type set by the rebuild
			// before it.
			if (prevReb.getEnd() <= time) {
				type = ((RebuildActivity) prevReb).getTo();
				break;
			}
		}

		return type;
	}

	/**
	 * @return Rebuild type at {@code time}, or {@code null} if time is before any rebuilds.
	 */
	public RebuildType getRebuildTypeAt(long time) {
		String rname = getRebuildTypeNameAt(time);
		if (rname == null) return null;
		return workplace.getRebuildType(rname);
	}

	/**
	 * @return End of the activity preceding {@code time}, ignoring {@code omitActivity}; {@link Long#MIN_VALUE} if there is none,
	 *         or {@link Long#MAX_VALUE} if another activity covers {@code time}.
	 */
	public long getMinActivityStart(long time, WorkplaceActivity omitActivity) {
		// Exclusive match: an activity ending or starting exactly at time does not count as
		// covering it.
		WorkplaceActivity currentAct = getActivity(time);
		if (currentAct != null && currentAct != omitActivity) {
			return Long.MAX_VALUE;
		}

		// Consider previous activity
		WorkplaceActivity prevActivity = getPrevActivity(time);
		// Look before the omitted activity, so its own end is never returned.
		while (prevActivity == omitActivity) {
			prevActivity = getPrevActivity(omitActivity.getStart());
		}

		final long minStart;
		if (prevActivity == null) {
			minStart = Long.MIN_VALUE;
		} else {
			minStart = prevActivity.getEnd();
		}
		return minStart;
	}

	/**
	 * @return Start of the activity following {@code time}, ignoring {@code omitActivity}; {@link Long#MAX_VALUE} if there is none,
	 *         or {@link Long#MIN_VALUE} if another activity covers {@code time}.
	 */
	public long getMaxActivityEnd(long time, WorkplaceActivity omitActivity) {
		WorkplaceActivity currentAct = getActivity(time);
		if (currentAct != null && currentAct != omitActivity) {
			return Long.MIN_VALUE;
		}

		// Consider next activity
		WorkplaceActivity nextActivity = getNextActivity(time);
		// Look after the omitted activity, so its own start is never returned.
		while (nextActivity == omitActivity) {
			nextActivity = getNextActivity(omitActivity.getEnd());
		}

		final long maxEnd;
		if (nextActivity == null) {
			maxEnd = Long.MAX_VALUE;
		} else {
			maxEnd = nextActivity.getStart();
		}
		return maxEnd;
	}

	/**
	 * Calls the visitor for activities and bubbles in this schedule in given time interval.<br>
	 * If no activity in interval, visitor will receive a spanning bubble.
	 * <p>
	 * Overlapping activities cause the visitor to report overlapping time for such activities; individual visitors must handle that.
	 *
	 * @see WorkplaceActivityVisitor
	 */
	public void visitActivities(long from, long to, WorkplaceActivityVisitor visitor) {
		if (to < from) return;

		// Inclusive, so an activity spanning from is visited; bubbles may start before from or run
		// to Long.MAX_VALUE and are clipped by the visitor.
		Iterator<WorkplaceActivity> iter = forwardIteratorWithBubbles(from, true);
		while (iter.hasNext()) {
			WorkplaceActivity wa = iter.next();
			// Elements starting at or after to lie outside the interval.
			if (wa.getStart() >= to) break;
			wa.accept(visitor);
		}
	}

}
