package cz.dalteza.inplan.planning.algorithms;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.WorkplaceActivity;

import java.util.Iterator;

/**
 * Filtering iterator for workplace activities converting iterated
 * filtered activities to bubbles.
 */
public abstract class FilteringWpIterator implements Iterator<WorkplaceActivity> {

	private final Iterator<WorkplaceActivity> waIt;
	private final long cutTime;
	private final Direction dir;

	/**
	 * Constructs an iterator for workplace activities.
	 * @param waIt base activity iterator
	 * @param cutTime time to cut all activities intersecting with the time
	 * @param dir direction of processing
	 */
	public FilteringWpIterator(Iterator<WorkplaceActivity> waIt, long cutTime, Direction dir) {
		Preconditions.checkNotNull(waIt);
		this.waIt = waIt;
		this.cutTime = cutTime;
		this.dir = dir;
	}

	@Override
	public boolean hasNext() {
		return waIt.hasNext();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public WorkplaceActivity next() {
		// When exhausted, this fails with IllegalStateException rather than with the base
		// iterator's own exception.
		Preconditions.checkState(hasNext());
		WorkplaceActivity wa = waIt.next();
		WorkplaceActivity nextWa;
		// Bubbles pass through unchanged, so filterWa never sees them.
		if (!(wa instanceof Bubble) && filterWa(wa)) {
			long bubStart;
			long bubEnd;
			// Forward keeps only the part from cutTime on: an activity 10–20 with cut 15 becomes
			// bubble 15–20. Backward keeps the part up to cutTime.
			if (dir == Direction.FORWARD) {
				bubStart = Math.max(cutTime, wa.getStart());
				bubEnd = wa.getEnd();
			} else {
				bubStart = wa.getStart();
				bubEnd = Math.min(cutTime, wa.getEnd());
			}
			nextWa = new Bubble(bubStart, bubEnd, wa.getWorkplace());
			// The hook runs after the bubble is built and receives the original activity, not the
			// bubble.
			filteringWa(wa);
		} else {
			nextWa = wa;
		}
		return nextWa;
	}

	/**
	 * Called each time an activity is being filtered.
	 * @param wa filtered activity
	 */
	protected void filteringWa(WorkplaceActivity wa) {
		// no implementation by default
	}

	/**
	 * Decides whether to filter given activity.
	 * @param wa activity in question
	 * @return true if the activity should be filtered, false otherwise
	 */
	protected abstract boolean filterWa(WorkplaceActivity wa);

}
