/*
 * Stores bounds in three parallel raw arrays of owner, specifier and time, kept in ascending time
 * order, with simple bounds marked by the ABS_SPEC sentinel. Each update that changes a stored
 * time rebuilds the refined arrays, which hold every specifier once with its latest raw time, also
 * in ascending order, and bumps a write counter. getBound recomputes the shared BoundDefinition
 * only when the write counter differs from the read counter. Arrays grow by one slot for each new
 * owner and specifier pair.
 */
package cz.dalteza.inplan.planning.mokos;

import java.util.Date;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class MinimalTimeBoundLowLevel implements MinimalTimeBound {

	/**
	 * Sentinel specifier for simple bounds; getSpecifier reports it as null and toString prints it
	 * as SIMPLE.
	 */
	private static final Object ABS_SPEC = new Object() {
		@Override
		public String toString() {
			return "SIMPLE";
		}
	};

	private Object[] ownersRaw = new Object[0];
	private Object[] specifiersRaw = new Object[0];
	private long[] timesRaw = new long[0];

	private Object[] specifiersRefined = new Object[0];
	private long[] timesRefined = new long[0];
	private BoundDefinition boundDef = new BoundDefinition(Long.MIN_VALUE);

	/**
	 * Write counter, bumped only when an update changes the raw arrays; rModCnt holds its value at
	 * the last recompute.
	 */
	private int wModCnt;
	private int rModCnt;

	@Override
	public BoundDefinition getBound() {
		// Before any update both counters are zero, so the refined arrays are never read and the
		// initial Long.MIN_VALUE bound with no specifiers is returned.
		updateForReading();
		return boundDef;
	}

	@Override
	public void updateSimpleBound(Object owner, long time) {
		actualizeBounds(owner, ABS_SPEC, time);
	}

	@Override
	public void updateCompositeBound(Object owner, Object specifier, long time) {
		actualizeBounds(owner, specifier, time);
	}

	private class LowLevelBoundInformation implements BoundInformation {
		final int i;

		private LowLevelBoundInformation(int i) {
			this.i = i;
		}

		@Override
		@Nonnull
		public Object getOwner() {
			// Reads the outer arrays by index on each call, so it reports whatever entry is
			// currently at that position, which moves as later updates reorder the arrays.
			return ownersRaw[i];
		}

		@Override
		@Nullable
		public Object getSpecifier() {
			return specifiersRaw[i] == ABS_SPEC ? null : specifiersRaw[i];
		}

		@Override
		public long getTime() {
			return timesRaw[i];
		}

		@Override
		public boolean isComposite() {
			return specifiersRaw[i] != ABS_SPEC;
		}
	}

	@Override
	@Nonnull
	public Iterable<BoundInformation> getBoundInformation() {
		return new Iterable<MinimalTimeBound.BoundInformation>() {
			@Override
			public Iterator<BoundInformation> iterator() {
				return new Iterator<BoundInformation>() {

					private int i = 0;

					@Override
					public boolean hasNext() {
						return i < ownersRaw.length;
					}

					@Override
					public BoundInformation next() {
						return new LowLevelBoundInformation(i++);
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}

	private void updateForReading() {
		if (rModCnt != wModCnt) {
			actualizeBoundDef();
			rModCnt = wModCnt;
		}
	}

	private void actualizeBounds(Object owner, Object specifier, long time) {
		if (actualizeRawArrays(owner, specifier, time)) {
			actualizeRefinedArrays(specifier);
			wModCnt++;
		}
	}

	/**
	 * Returns whether the <code>raw</code> arrays were actually modified.
	 */
	private boolean actualizeRawArrays(Object owner, Object specifier, long time) {
		// An existing pair with the same time is left as is and reports no change; otherwise the
		// old entry is removed, or a slot is added, before the entry is reinserted at its sorted
		// place.
		int i = indexOf(owner, specifier);
		if (i >= 0) {
			if (timesRaw[i] == time) {
				return false;
			}
			removeRawAtIdx(i);
		} else {
			expandRawArrays();
		}
		int timePosition = timePosition(time);
		addRawAtIdx(owner, specifier, time, timePosition);
		return true;
	}

	private void actualizeRefinedArrays(Object specifier) {
		if (indexOf(specifiersRefined, specifier) < 0) {
			expandRefinedArrays();
			specifiersRefined[specifiersRefined.length - 1] = specifier;
		}
		sortSpecifiers();
	}

	private void actualizeBoundDef() {
		boundDef.specifiers.clear();
		// For refined entries ABS_SPEC at 3, A at 7, B at 7 and C at 9 this branch gives time 7
		// with A and B; with ABS_SPEC alone the time is its own and there are no specifiers.
		boolean absFirst = specifiersRefined[0] == ABS_SPEC;
		if (absFirst || indexOf(specifiersRefined, ABS_SPEC) < 0) {
			/*
			 * ABS_SPEC is missing or first, the bound is the first set of specifiers
			 * sharing the lowest time after it.
			 */
			if (absFirst && specifiersRefined.length == 1) {
				boundDef.time = timesRefined[0];
			} else {
				int firstIdx = absFirst ? 1 : 0;
				boundDef.time = timesRefined[firstIdx];
				for (int i = firstIdx; i < specifiersRefined.length; ++i) {
					if (timesRefined[i] == boundDef.time) {
						boundDef.specifiers.add(specifiersRefined[i]);
					} else {
						break;
					}
				}
			}
		} else {
			/*
			 * There's ABS_SPEC but not first, the bound is the absolute value
			 * together with all specifiers not later than it.
			 */
			for (int i = 0; i < specifiersRefined.length; ++i) {
				if (specifiersRefined[i] == ABS_SPEC) {
					boundDef.time = timesRefined[i];
					break;
				}
			}
			for (int i = 0; i < specifiersRefined.length; ++i) {
				if (timesRefined[i] <= boundDef.time) {
					if (specifiersRefined[i] != ABS_SPEC) {
						boundDef.specifiers.add(specifiersRefined[i]);
					}
				} else {
					break;
				}
			}
		}
	}

	private void sortSpecifiers() {
		int sortedIdx = specifiersRefined.length;
		// Scans raw entries from the latest time down, filling refined slots from the end and
		// skipping specifiers already placed, so each specifier keeps its latest time and the
		// refined arrays come out ascending. Every raw specifier also appears in the refined
		// array, so every slot gets filled.
		for (int i = specifiersRaw.length - 1; i >= 0; --i) {
			Object specifier = specifiersRaw[i];
			long time = timesRaw[i];
			if (indexOf(specifiersRefined, specifier, sortedIdx) < 0) {
				--sortedIdx;
				specifiersRefined[sortedIdx] = specifier;
				timesRefined[sortedIdx] = time;
			}
		}
	}

	private int timePosition(long time) {
		int position = timesRaw.length - 1;
		// Runs after a removal or an added slot, so the last raw slot is spare and is left out of
		// the scan; the new time goes before the first time at least as large, or else last. Times
		// 3 and 7 plus a spare slot with a new time of 5 give position 1.
		for (int i = 0; i < timesRaw.length - 1; ++i) {
			if (timesRaw[i] >= time) {
				position = i;
				break;
			}
		}
		return position;
	}

	private void expandRefinedArrays() {
		timesRefined = expandArray(timesRefined);
		specifiersRefined = expandArray(specifiersRefined);
	}

	private void expandRawArrays() {
		timesRaw = expandArray(timesRaw);
		ownersRaw = expandArray(ownersRaw);
		specifiersRaw = expandArray(specifiersRaw);
	}

	private int indexOf(Object owner, Object specifier) {
		for (int i = 0; i < ownersRaw.length; ++i) {
			if (Objects.equals(ownersRaw[i], owner) && Objects.equals(specifiersRaw[i], specifier)) {
				return i;
			}
		}
		return -1;
	}

	private void removeRawAtIdx(int idx) {
		System.arraycopy(timesRaw, idx + 1, timesRaw, idx, timesRaw.length - (idx + 1));
		removeAtIdx(ownersRaw, idx);
		removeAtIdx(specifiersRaw, idx);
	}

	private void addRawAtIdx(Object owner, Object specifier, long time, int idx) {
		// Shifts right from idx, overwriting the spare last slot.
		System.arraycopy(timesRaw, idx, timesRaw, idx + 1, timesRaw.length - (idx + 1));
		timesRaw[idx] = time;
		addAtIdx(ownersRaw, owner, idx);
		addAtIdx(specifiersRaw, specifier, idx);
	}

	private static Object[] expandArray(Object[] orig) {
		final Object[] expanded = new Object[orig.length + 1];
		System.arraycopy(orig, 0, expanded, 0, orig.length);
		return expanded;
	}

	private static long[] expandArray(long[] orig) {
		final long[] expanded = new long[orig.length + 1];
		System.arraycopy(orig, 0, expanded, 0, orig.length);
		return expanded;
	}

	private static void removeAtIdx(Object[] array, int idx) {
		System.arraycopy(array, idx + 1, array, idx, array.length - (idx + 1));
	}

	private static void addAtIdx(Object[] array, Object obj, int idx) {
		System.arraycopy(array, idx, array, idx + 1, array.length - (idx + 1));
		array[idx] = obj;
	}

	private static int indexOf(Object[] array, Object obj) {
		return indexOf(array, obj, 0);
	}

	private static int indexOf(Object[] array, Object obj, int idx) {
		for (int i = idx; i < array.length; ++i) {
			if (Objects.equals(array[i], obj)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < timesRaw.length; ++i) {
			b.append(timesRaw[i]).append(' ').append(new Date(timesRaw[i])).append(' ').append(specifiersRaw[i]).append(' ').append(ownersRaw[i]).append('\n');
		}
		return b.toString();
	}
}
