/*
 * Splits an amount of time into concrete TimeSpans through a tree of spillers. Interval leaves
 * fill from one end of a fixed span. Serial groups fill their children in order until the time
 * runs out. Parallel groups share the time in proportion to each child's capacity. A group's
 * capacity is the sum of its children's capacities, computed once in its constructor. The public
 * spill gathers the leaf spans and merges those that overlap or touch into a sorted, unmodifiable
 * list.
 */
package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Represents single-dimensional splitting of amount of time to elementary, possibly non-contiguous, intervals.
 */
public abstract class TimeSpiller {

	public static TimeSpiller interval(long start, long end) {
		return new IntervalSpiller(start, end, IntervalSpiller.Direction.FORWARD);
	}

	public static TimeSpiller reversedInterval(long start, long end) {
		return new IntervalSpiller(start, end, IntervalSpiller.Direction.BACKWARD);
	}

	public static TimeSpiller serial(TimeSpiller... spillers) {
		return new SerialSpiller(spillers);
	}

	public static TimeSpiller parallel(TimeSpiller... spillers) {
		return new ParallelSpiller(spillers);
	}

	/** Splits time to intervals and returns them */
	public List<TimeSpan> spill(long time) {
		List<TimeSpan> spans = Lists.newArrayList();
		spill(spans, time);
		// Leaves can produce spans that overlap or touch, so intervalUnion merges them into one
		// sorted list.
		return TimeSpan.intervalUnion(spans);
	}

	/** Space out given time into timespans passed to result. */
	protected abstract void spill(List<TimeSpan> result, long time);

	protected abstract long getCapacity();

	private static class IntervalSpiller extends TimeSpiller {

		enum Direction { FORWARD, BACKWARD }

		private final TimeSpan interval;
		private final boolean backward;

		private IntervalSpiller(long start, long end, Direction direction) {
			Preconditions.checkArgument(start <= end);
			// Because start <= end is checked first, this is never EMPTY, so the capacity is
			// exactly end - start.
			this.interval = TimeSpan.fromStartEnd(start, end);
			this.backward = direction == Direction.BACKWARD;
		}

		@Override
		protected void spill(List<TimeSpan> result, long time) {
			Preconditions.checkArgument(time >= 0);
			Preconditions.checkArgument(time <= this.interval.getLength());

			if (backward) {
				// For interval (10,50) and time 15, backward gives (35,50) and forward gives
				// (10,25).
				result.add(TimeSpan.fromStartEnd(this.interval.getEnd() - time, this.interval.getEnd()));
			} else {
				result.add(TimeSpan.fromStartEnd(this.interval.getStart(), this.interval.getStart() + time));
			}
		}

		@Override
		protected long getCapacity() {
			return this.interval.getLength();
		}

	}

	private abstract static class GroupSpiller extends TimeSpiller {

		protected final List<TimeSpiller> spillers;
		private final long max;

		protected GroupSpiller(TimeSpiller... spillers) {
			this.spillers = Arrays.asList(spillers);
			Preconditions.checkArgument(!this.spillers.isEmpty());
			long max = 0;
			for (TimeSpiller spiller : spillers) {
				max += spiller.getCapacity();
			}
			this.max = max;
		}

		@Override
		protected long getCapacity() {
			return this.max;
		}

	}

	public static class SerialSpiller extends GroupSpiller {

		private SerialSpiller(TimeSpiller... spillers) {
			super(spillers);
		}

		@Override
		protected void spill(List<TimeSpan> result, long time) {
			Preconditions.checkArgument(time >= 0);
			Preconditions.checkArgument(time <= getCapacity());

			for (TimeSpiller spiller : spillers) {
				if (time <= 0)
					break;
				// Each child is filled to its capacity before the next one gets anything. With
				// capacities 5 and 10 and time 8, the first child gets 5 and the second gets 3.
				long t = Math.min(spiller.getCapacity(), time);
				time -= t;
				spiller.spill(result, t);
			}
		}

	}

	private static class ParallelSpiller extends GroupSpiller {

		private final double[] ratios;

		private ParallelSpiller(TimeSpiller... spillers) {
			super(spillers);
			this.ratios = new double[spillers.length];
			for (int i = 0; i < spillers.length; ++i) {
				this.ratios[i] = ((double) spillers[i].getCapacity()) / getCapacity();
			}
		}

		@Override
		protected void spill(List<TimeSpan> result, long time) {
			Preconditions.checkArgument(time >= 0);
			Preconditions.checkArgument(time <= getCapacity());

			final int l = this.ratios.length;
			long times[] = new long[l];

			long rem = time;
			int i;

			for (i = 0; i < l; ++i) {
				// Flooring can leave part of the time unassigned. With capacities 1 and 2 and time
				// 2, the ratios 1/3 and 2/3 floor to 0 and 1, so 1 remains.
				times[i] = (long) Math.floor(time * this.ratios[i]);
				times[i] = Math.min(times[i], this.spillers.get(i).getCapacity());
				rem -= times[i];
			}

			// distribute the rounding remainder over spillers with free capacity
			if (rem > 0) {
				// The remainder goes to the earliest children with free capacity. In the example
				// above, the first child takes the leftover 1, giving shares 1 and 1.
				for (i = 0; i < l || rem > 0; ++i) {
					long d = Math.min(this.spillers.get(i).getCapacity() - times[i], rem);
					times[i] += d;
					rem -= d;
				}
			}

			// Children whose share is zero are not called at all.
			for (i = 0; i < l; ++i) {
				if (times[i] > 0) {
					this.spillers.get(i).spill(result, times[i]);
				}
			}
		}

	}
}
