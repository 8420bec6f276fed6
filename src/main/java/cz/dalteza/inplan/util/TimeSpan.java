package cz.dalteza.inplan.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.PriorityQueue;

import javax.annotation.Nonnull;

/**
 * An object defining an arbitrary time interval.
 */
public class TimeSpan implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * EMPTY is the only span allowed to have start > end. Its inverted bounds leave min/max-based
	 * unions unchanged, so union(x, EMPTY) equals x.
	 */
	public static final TimeSpan EMPTY = new TimeSpan(Long.MAX_VALUE, Long.MIN_VALUE);

	private static final Comparator<TimeSpan> START_END_COMPARATOR = new Comparator<TimeSpan>() {

		@Override
		public int compare(TimeSpan o1, TimeSpan o2) {
			// EMPTY sorts after every other span, so after sorting it can only sit at the tail of
			// a list.
			if ((o1.equals(TimeSpan.EMPTY) && !o2.equals(TimeSpan.EMPTY)))
				return 1;
			if ((o2.equals(TimeSpan.EMPTY) && !o1.equals(TimeSpan.EMPTY)))
				return -1;

			int cmp = Longs.compare(o1.getStart(), o2.getStart());
			return (cmp == 0) ? Longs.compare(o1.getEnd(), o2.getEnd()) : cmp;
		}
	};

	private final long start;
	private final long end;

	public TimeSpan(long start, long end) {
		// Only the exact EMPTY pair is exempt from start <= end; any other inverted pair throws.
		if (end < start && !(start == Long.MAX_VALUE && end == Long.MIN_VALUE))
			throw new IllegalArgumentException("TimeSpan must hold start <= end.");

		this.end = end;
		this.start = start;
	}

	public long getStart() {
		return this.start;
	}

	public long getEnd() {
		return this.end;
	}

	public long getLength() {
		// EMPTY must be special-cased, because end - start on its bounds would wrap around instead
		// of giving zero.
		if (this.equals(EMPTY))
			return 0;
		return this.end - this.start;
	}

	/**
	 * Returns true if given time is inside underlying interval.
	 */
	public boolean isInside(long time, boolean startInclusive, boolean endInclusive) {
		if (this.equals(EMPTY))
			return false;

		// Each boundary counts only when its flag is set, while the open interior always counts.
		// For (10,20), time 20 is inside only with endInclusive.
		return (startInclusive && this.start == time) || (endInclusive && this.end == time)
				|| (this.start < time && time < this.end);
	}

	public boolean isInside(long time, boolean startInclusive) {
		return isInside(time, startInclusive, false);
	}

	/**
	 * Default is the half-open interval [start, end).
	 */
	public boolean isInside(long time) {
		return isInside(time, true, false);
	}

	/**
	 * Returns true if this span starts after given time, applying inclusive policy when start and time are
	 * equal.
	 */
	public boolean isBefore(long time, boolean inclusive) {
		if (this.equals(EMPTY))
			return false;
		// With inclusive the start itself belongs to the span, so for (10,20) isBefore(10, true)
		// is false and isBefore(10, false) is true.
		if (inclusive)
			return time < this.start;
		return time <= this.start;
	}

	/**
	 * Returns true if this span ends before given time. Policy which side is closed is given by inclusive.
	 */
	public boolean isAfter(long time, boolean inclusive) {
		if (this.equals(EMPTY))
			return false;
		if (inclusive)
			return time > this.end;
		return time >= this.end;
	}

	/**
	 * True both for EMPTY and for any zero-length span such as (5,5), so this is not the same test
	 * as equals(EMPTY).
	 */
	public boolean isEmpty() {
		return this.getLength() == 0;
	}

	@Override
	public String toString() {
		return String.format("(%s,%s)", this.getStart(), this.getEnd());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (this.end ^ (this.end >>> 32));
		result = prime * result + (int) (this.start ^ (this.start >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof TimeSpan))
			return false;
		TimeSpan other = (TimeSpan) obj;
		if (this.end != other.end)
			return false;
		if (this.start != other.start)
			return false;
		return true;
	}

	/**
	 * Protects against start > end by returning {@link TimeSpan#EMPTY}
	 */
	static public TimeSpan fromStartEnd(long start, long end) {
		if (start > end)
			return EMPTY;
		return new TimeSpan(start, end);
	}

	/**
	 * The result is the bounding span, gaps included: (0,2) and (5,7) give (0,7).
	 */
	public static TimeSpan union(TimeSpan ts1, TimeSpan ts2) {
		return TimeSpan.fromStartEnd(Math.min(ts1.start, ts2.start), Math.max(ts1.end, ts2.end));
	}

	public static TimeSpan union(Iterable<TimeSpan> timeBounds) {
		// An empty iterable leaves these bounds inverted, so fromStartEnd returns EMPTY.
		long newStart = Long.MAX_VALUE;
		long newEnd = Long.MIN_VALUE;
		for (TimeSpan ts : timeBounds) {
			if (newStart > ts.getStart())
				newStart = ts.getStart();
			if (newEnd < ts.getEnd())
				newEnd = ts.getEnd();
		}

		return TimeSpan.fromStartEnd(newStart, newEnd);
	}

	public static TimeSpan union(TimeSpan... spans) {
		return union(Arrays.asList(spans));
	}

	/**
	 * Returns a union of given time spans, the returned list is immutable and sorted according
	 * {@link TimeSpan#startEndComparator()}
	 */
	public static List<TimeSpan> intervalUnion(Iterable<TimeSpan> timeSpans) {
		// A null input gives an empty list instead of throwing.
		if (timeSpans == null)
			return Collections.emptyList();
		List<TimeSpan> ts = Lists.newArrayList(timeSpans);
		Collections.sort(ts, START_END_COMPARATOR);
		List<TimeSpan> ts2 = Lists.newArrayList();

		for (TimeSpan t : ts) {
			if (ts2.isEmpty()) {
				ts2.add(t);
			} else if (ts2.get(ts2.size() - 1).getEnd() >= t.getStart()) {
				ts2.add(TimeSpan.union(ts2.remove(ts2.size() - 1), t));
			} else {
				ts2.add(t);
			}
		}

		return Collections.unmodifiableList(ts2);
	}

	/**
	 * Returns a inverse of given time spans, i.e. a list of gaps in given spans, running from from to to. This
	 * function assumes that timeSpans are non-overlapping.
	 * 
	 * @param timeSpans - can be empty
	 */
	public static List<TimeSpan> inverse(List<TimeSpan> timeSpans, long from, long to) {
		// Returns no gaps when from >= to. Example: spans (2,4),(6,8) over 0..10 give
		// (0,2),(4,6),(8,10).
		if (timeSpans == null || from >= to)
			return Collections.emptyList();

		List<TimeSpan> ts = Lists.newArrayList(timeSpans);
		Collections.sort(ts, START_END_COMPARATOR);

		ImmutableList.Builder<TimeSpan> ts2 = ImmutableList.builder();

		long start = from;

		for (TimeSpan t : ts) {
			// Spans are sorted, so once one starts at or after to, no later span can reach into
			// the range.
			if (t.getStart() >= to)
				break;
			if (start < t.getStart()) {
				ts2.add(TimeSpan.fromStartEnd(start, t.getStart()));
			}
			// max keeps the cursor from moving back when a span ends before it, for example a span
			// lying wholly before from.
			start = Math.max(start, t.getEnd());
		}

		if (start < to)
			ts2.add(TimeSpan.fromStartEnd(start, to));

		return ts2.build();
	}

	/**
	 * Each step advances whichever current span ends first, so every overlap is found only when
	 * each list is sorted and non-overlapping. Stops as soon as either list runs out.
	 */
	public static List<TimeSpan> intersection(List<TimeSpan> a, List<TimeSpan> b) {

		ListIterator<TimeSpan> aIt = a.listIterator();
		ListIterator<TimeSpan> bIt = b.listIterator();
		List<TimeSpan> res = Lists.newArrayList();

		// tsA and tsB are current spans until they are processed
		TimeSpan tsA = null;
		TimeSpan tsB = null;

		while (aIt.hasNext() || bIt.hasNext()) {

			if (tsA == null) {
				if (aIt.hasNext()) {
					tsA = aIt.next();
				} else {
					return res;
				}
			}

			if (tsB == null) {
				if (bIt.hasNext()) {
					tsB = bIt.next();
				} else {
					return res;
				}
			}

			TimeSpan intersection = intersection(tsA, tsB);
			if (!intersection.isEmpty())
				res.add(intersection);

			// On equal ends the span from b is advanced and the span from a is kept.
			if (tsA.getEnd() < tsB.getEnd()) {
				tsA = null; // set to read next one
			} else {
				tsB = null;
			}
		}

		return res;
	}

	/**
	 * Returns the intersection of two time intervals
	 * 
	 * @throws NullPointerException if any input is null
	 */
	public static TimeSpan intersection(TimeSpan a, TimeSpan b) {
		TimeSpan first = (a.getStart() < b.getStart()) ? a : b;
		TimeSpan second = (a.getStart() < b.getStart()) ? b : a;

		// Touching spans pass this check and yield a zero-length span, e.g. (0,5) and (5,8) give
		// (5,5); the list version drops such results through isEmpty.
		if (first.getEnd() < second.getStart())
			return TimeSpan.EMPTY;

		return TimeSpan.fromStartEnd(Math.max(first.getStart(), second.getStart()),
				Math.min(first.getEnd(), second.getEnd()));
	}

	/**
	 * Returns a difference of two time intervals, a-b
	 * 
	 * @throws NullPointerException if any input is null
	 */
	public static List<TimeSpan> difference(List<TimeSpan> a, List<TimeSpan> b) {
		// This shortcut returns a copy of a as given, neither sorted nor filtered, unlike the main
		// path below.
		if (b.isEmpty())
			return Lists.newArrayList(a);

		// subtract each element of b from all remaining pieces of a
		List<TimeSpan> preres = Lists.newLinkedList(a);
		for (TimeSpan tsB : b) {
			List<TimeSpan> preres2 = Lists.newLinkedList();
			for (TimeSpan tsA : preres) {
				// four cases
				if (tsB.getStart() <= tsA.getStart() && tsA.getStart() < tsB.getEnd()) { // overlap
																														// at
																														// beginning
					preres2.add(fromStartEnd(tsB.getEnd(), tsA.getEnd()));
				} else if (tsA.getStart() < tsB.getStart() && tsB.getEnd() < tsA.getEnd()) { // overlap
																														// in
																														// the
																														// middle
					preres2.add(fromStartEnd(tsA.getStart(), tsB.getStart()));
					// Middle cut splits tsA in two: (0,10) minus (3,5) gives (0,3) and (5,10).
					preres2.add(fromStartEnd(tsB.getEnd(), tsA.getEnd()));
				} else if (tsB.getStart() < tsA.getEnd() && tsA.getEnd() <= tsB.getEnd()) { // overlap
																														// at
																														// end
					preres2.add(fromStartEnd(tsA.getStart(), tsB.getStart()));
				} else { // no overlap, just add tsA
					preres2.add(tsA);
				}
			}
			preres = preres2;
		}

		// just make sure we only get proper non-empty elements in result
		ArrayList<TimeSpan> res = Lists.newArrayListWithCapacity(preres.size());
		// Removes EMPTY and zero-length leftovers from the cuts.
		for (TimeSpan ts : preres) {
			if (!ts.isEmpty())
				res.add(ts);
		}
		Collections.sort(res, startEndComparator());
		return res;
	}

	/**
	 * Accumulates lengths of given spans. This does not do any union of them and assumes they are non-overlapping.
	 */
	public static long length(Iterable<TimeSpan> timeSpans) {
		long length = 0;
		for (TimeSpan timeSpan : timeSpans) {
			// Overlapping spans are counted once for each span that covers a point.
			length += timeSpan.getLength();
		}

		return length;
	}

	/**
	 * Returns a time span covering time t from given list. The list must be sorted including start times.
	 */
	public static <T extends TimeSpan> T find(List<? extends T> spans, long t) {
		int a = 0;
		int b = spans.size() - 1;
		while (a <= b) {
			int c = (a + b) / 2;
			T s = spans.get(c);
			// A span matches when t lies in [start, end), or when t equals its start, which covers
			// zero-length spans. Returns null if no span matches.
			if (s.getStart() > t) {
				b = c - 1;
			} else if (s.getStart() == t || s.getEnd() > t) {
				return s;
			} else {
				a = c + 1;
			}
		}
		return null;
	}

	/**
	 * Returns a time span covering the end-time t from given list. The list must be sorted including start times.
	 */
	public static <T extends TimeSpan> T findEndInclusive(List<? extends T> spans, long t) {
		int a = 0;
		int b = spans.size() - 1;
		while (a <= b) {
			int c = (a + b) / 2;
			T s = spans.get(c);
			// A t equal to a span's end matches that span, but a t equal only to a start does not.
			// At a shared boundary the earlier span is returned.
			if (s.getStart() >= t && s.getEnd() != t) {
				b = c - 1;
			} else if (s.getEnd() >= t) {
				return s;
			} else {
				a = c + 1;
			}
		}
		return null;
	}

	/**
	 * Assumes given timespans sorted and non-overlapping. Any spans in range [from, to) are removed and instead
	 * replacement placed there.
	 * 
	 * @throws NullPointerException if any input is null
	 */
	public static void replace(List<TimeSpan> spans, long from, long to, List<TimeSpan> replacement) {
		// Modifies spans in place, so the list must be mutable. Spans in the replacement that
		// touch their neighbours are merged with them.
		Preconditions.checkNotNull(spans, "spans");
		Preconditions.checkNotNull(replacement, "replacement");
		Preconditions.checkArgument(from <= to, "swapped span boundaries");
		if (from == to)
			return;

		if (spans.isEmpty()) {
			spans.addAll(replacement);
			return;
		}

		// Position of from
		int a = pos(spans, from);
		// Position of to
		int b = pos(spans, to);

		// does the left side span of position a touch our from?
		boolean touchingFrom = false;

		if (a > 0) { // has nth left from a
			TimeSpan prevSpan = spans.get(a - 1);
			// The left span covers the whole range, so it is split into (start, from) and (to,
			// end). Setting b to a leaves nothing to delete between them. Example: (0,10) with
			// [3,5) gives (0,3),(5,10).
			if (prevSpan.end > to) {
				// The left span overlaps both to and from: cut.
				spans.set(a - 1, TimeSpan.fromStartEnd(prevSpan.start, from));
				spans.add(a, TimeSpan.fromStartEnd(to, prevSpan.end));
				b = a;
			} else if (prevSpan.end > from) {
				// Cut the left span so that it ends with from
				spans.set(a - 1, TimeSpan.fromStartEnd(prevSpan.start, from));
			}
			// Checked after cutting, so a left span that was cut back to from also counts as
			// touching.
			touchingFrom = spans.get(a - 1).end == from;
		}

		// The span just before b starts before to and runs past it. Its tail from to is kept, and
		// b-- excludes it from deletion.
		if (b > 0 && spans.get(b - 1).end > to) {
			// cut the right span begining if needed
			spans.set(b - 1, TimeSpan.fromStartEnd(to, spans.get(b - 1).end));
			b--;
		}

		// does the right side span of position b touch our to?
		boolean touchingTo = b < spans.size() && spans.get(b).start == to;

		// Now all existing spans between from and to should be deleted
		List<TimeSpan> x = spans.subList(a, b);
		// Clearing the subList view removes indices [a, b) from spans itself.
		x.clear();

		if (replacement.isEmpty())
			return;

		// Special case where we completely replace one span by one scpan
		if (touchingFrom && touchingTo && replacement.size() == 1 && from == replacement.get(0).start
				&& to == replacement.get(0).end) {
			// Merge the left and right spans into one
			spans.set(a - 1, TimeSpan.fromStartEnd(spans.get(a - 1).start, spans.get(a).end));
			spans.remove(a);
			return;
		}

		// If the left is touching, swap the beginning of the replacement
		if (touchingFrom && replacement.get(0).start == from) {
			// The left neighbour absorbs the first replacement span instead of a separate touching
			// span being inserted.
			spans.set(a - 1, TimeSpan.fromStartEnd(spans.get(a - 1).start, replacement.get(0).end));
			replacement = replacement.subList(1, replacement.size());
			if (replacement.isEmpty())
				return;
		}

		TimeSpan last = replacement.get(replacement.size() - 1);
		// After the deletion, the right neighbour sits at index a.
		if (touchingTo && last.end == to) {
			// Expand right span to the left
			spans.set(a, TimeSpan.fromStartEnd(last.start, spans.get(a).end));
			replacement = replacement.subList(0, replacement.size() - 1);
		}

		// Now we could have touched to on the left
		spans.addAll(a, replacement);
	}

	/**
	 * Returns the position p such that spans(x).start < t for all x < p and spans(p).start >= t.
	 * 
	 * @param spans - needs to be sorted (restriction due to non-overlap is not enforced)
	 */
	@VisibleForTesting
	protected static int pos(List<TimeSpan> spans, long t) {
		// Lower-bound search: for starts 0,5,9, t=7 gives 2 and t=10 gives 3. An empty list gives
		// 0.
		int n = spans.size();
		int a = 0;
		int b = n - 1;
		while (a < b) {
			int c = (a + b) / 2;
			TimeSpan s = spans.get(c);
			if (s.getStart() < t) {
				a = c + 1;
			} else {
				b = c;
			}
		}
		// The search never goes past the last index, so the one-past-end position is set here when
		// even the last start is below t.
		if (a == n - 1 && spans.get(a).start < t)
			a = n;
		return a;
	}

	/**
	 * @return a comparator comparing timeSpans first by start and then by end dates. Comparing TimeSpan.EMPTY gives 1
	 *         unless the other is also EMPTY
	 */
	public static Comparator<TimeSpan> startEndComparator() {
		return START_END_COMPARATOR;
	}

	/** Count the number of spans covering each point in time. */
	public static List<Tuple<Integer, TimeSpan>> cardinalityUnion(@Nonnull List<TimeSpan> spans) {
		// A sweep over spans in list order, so the input is expected to be sorted by start. Points
		// covered by no span are not reported.
		Preconditions.checkNotNull(spans);
		PriorityQueue<Long> ends = new PriorityQueue<Long>();
		List<Tuple<Integer, TimeSpan>> res = Lists.newArrayList();

		int c = 0;
		int oldC = 0;
		long t = Long.MIN_VALUE;

		for (TimeSpan span : spans) {
			if (span.isEmpty())
				continue;

			long spanStart = span.getStart();

			// An end equal to the next start closes before that span opens. With equal counts the
			// two pieces are not split: (0,5),(5,8) give a single (1, (0,8)).
			while (!ends.isEmpty() && ends.peek() <= spanStart) {
				long end = ends.poll();

				if (t < end && end < spanStart) {
					res.add(Tuple.<Integer, TimeSpan> create(c, fromStartEnd(t, end)));
					t = end;
					oldC = c - 1; // prepare it for c to be set later on
				}

				c--;
			}

			c++;

			if (t < spanStart) {
				if (c != oldC) {
					if (oldC > 0)
						res.add(Tuple.<Integer, TimeSpan> create(oldC, fromStartEnd(t, spanStart)));

					t = spanStart;
				}

				oldC = c;
			}

			ends.add(span.getEnd());
		}

		while (!ends.isEmpty()) {
			long end = ends.poll();

			if (t < end) {
				res.add(Tuple.<Integer, TimeSpan> create(c, fromStartEnd(t, end)));
				t = end;
			}

			c--;
		}

		// Every pushed end is polled once and decremented once, so the counter must come back to
		// zero.
		Preconditions.checkState(c == 0, "Did not end with 0 cardinality.");

		return res;
	}

	@Override
	public Object clone() {
		// Builds a new instance through the constructor rather than through Object.clone.
		return new TimeSpan(this.start, this.end);
	}

}
