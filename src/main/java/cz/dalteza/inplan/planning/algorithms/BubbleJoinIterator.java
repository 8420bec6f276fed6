/*
 * Wraps a workplace activity iterator and collapses each run of consecutive bubbles into one
 * bubble spanning from the smallest start to the largest end of the run, passing other activities
 * through unchanged. The first non-bubble read after a run is held in storedWa and returned by the
 * following call.
 */
package cz.dalteza.inplan.planning.algorithms;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.WorkplaceActivity;

import java.util.Iterator;

/**
 * Iterator that joins subsequent bubbles to one bubble.
 */
public class BubbleJoinIterator implements Iterator<WorkplaceActivity> {

	private final Iterator<? extends WorkplaceActivity> it;
	private WorkplaceActivity storedWa;

	public BubbleJoinIterator(Iterator<? extends WorkplaceActivity> wpIt) {
		Preconditions.checkNotNull(wpIt);
		it = wpIt;
	}

	@Override
	public boolean hasNext() {
		return it.hasNext() || storedWa != null;
	}

	@Override
	public WorkplaceActivity next() {
		WorkplaceActivity nextWa;
		if (storedWa == null) {
			WorkplaceActivity wa = it.next();
			Bubble nextBubble = null;
			while (wa instanceof Bubble) {
				if (nextBubble == null) {
					nextBubble = (Bubble)wa;
				} else {
					long bubStart = Math.min(nextBubble.getStart(), wa.getStart());
					long bubEnd = Math.max(nextBubble.getEnd(), wa.getEnd());
					// The joined bubble takes the workplace of the latest bubble and covers any
					// gaps, so bubbles [0,5] and [8,12] become [0,12].
					nextBubble = new Bubble(bubStart, bubEnd, wa.getWorkplace());
				}
				if (it.hasNext()) {
					wa = it.next();
				} else {
					break;
				}
			}
			if (nextBubble != null) {
				nextWa = nextBubble;
				// a trailing bubble is already part of the joined one
				storedWa = wa instanceof Bubble ? null : wa;
			} else {
				nextWa = wa;
			}
		} else {
			nextWa = storedWa;
			storedWa = null;
		}
		return nextWa;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
