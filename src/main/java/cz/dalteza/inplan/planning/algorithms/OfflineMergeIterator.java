/*
 * Merges offline activities from several sources into non-overlapping ones. Each source is wrapped
 * in SimpleComparableIterator for the joint iteration. prepareNext folds each following activity
 * that starts no later than the current end into the held one. The first activity that starts past
 * that end is kept in reserve for the next call.
 */
package cz.dalteza.inplan.planning.algorithms;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.util.AbstractComparableIterator;
import cz.dalteza.inplan.util.JointIterator;
import cz.dalteza.inplan.util.SimpleComparableIterator;

import java.util.Set;

public class OfflineMergeIterator extends JointIterator<OfflineActivity> {

	private OfflineActivity reserve;

	public OfflineMergeIterator(Set<AbstractComparableIterator<OfflineActivity>> iters) {
		super(transformIterator(iters));
	}

	private static Set<AbstractComparableIterator<OfflineActivity>> transformIterator(Set<AbstractComparableIterator<OfflineActivity>> iters) {
		return Sets.newHashSet(Collections2.transform(iters, new Function<AbstractComparableIterator<OfflineActivity>, AbstractComparableIterator<OfflineActivity>>() {
			@Override
			public AbstractComparableIterator<OfflineActivity> apply(AbstractComparableIterator<OfflineActivity> input) {
				return new SimpleComparableIterator<OfflineActivity>(input);
			}
		}));
	}

	@Override
	protected void prepareNext() {
		OfflineActivity next = null;
		if (reserve != null) {
			next = reserve;
			reserve = null;
		}
		super.prepareNext();
		while (super.hasNext()) {
			OfflineActivity nextRaw = super.getNext();
			if (next == null) {
				next = nextRaw;
			} else {
				if (nextRaw.getStart() > next.getEnd()) {
					reserve = nextRaw;
					break;
				} else {
					// The held activity's end is changed in place, and a start equal to the end
					// still merges, so [0,10], [10,15] and [20,30] yield [0,15] and then [20,30].
					next.setEnd(Math.max(next.getEnd(), nextRaw.getEnd()));
				}
			}
			super.prepareNext();
		}
		setNext(next);
	}

}
