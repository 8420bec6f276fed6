package cz.dalteza.inplan.plan;

import cz.dalteza.inplan.shop.Workplace;

import java.util.Date;

/**
 * Abstract primitive activity performed by some workplace.
 */
public abstract class WorkplaceActivity extends Activity {
	
	private final Workplace workplace;
	
	/**
	 * Default constructor.
	 * @param start activity start time.
	 * @param end activity end time.
	 * @param workplace {@link Workplace} to which the activity should be assigned.
	 * @throws IllegalStateException if given date range does not meet start < end constraint.   
	 */
	protected WorkplaceActivity(long start, long end, Workplace workplace) {
		// Assigned first, because doSetStartEnd looks up the schedule by this workplace when the
		// activity is in a plan.
		this.workplace = workplace;
		doSetStartEnd(start, end);
	}
	
	/**
	 * Constructs activity with start = end at given time.
	 * @param time start and end time of the activity.
	 */
	protected WorkplaceActivity(long time) {
		// Calls the superclass directly and skips the start < end rule, so this zero-length
		// activity is allowed. It has no workplace.
		super.setStartEnd(time, time);
		workplace = null;
	}
	
	/**
	 * Get assigned workplace to which the activity is belongs.
	 * @return assigned workplace, may be null.
	 */
	public Workplace getWorkplace() {
		return workplace;
	}

	/**
	 * Update activity's start. Note, {@link #setStartEnd} may better suit
	 * your needs as single method call invoked instead of two calls.
	 * @param start start time
	 */
	@Override
	public void setStart(long start) {
		// Checked against the current end. Example: with end 100, setStart(100) throws.
		doSetStartEnd(start, end);
	}
	
	/**
	 * Update activity's end. Note, {@link #setStartEnd} may better suit
	 * your needs as single method call invoked instead of two calls.
	 * @param end end time
	 */
	@Override
	public void setEnd(long end) {
		doSetStartEnd(start, end);
	}
	
	/**
	 * Change start and end times for activity.
	 * @param start start time
	 * @param end end time
	 * @throws IllegalStateException if given date range does not meet start < end constraint.
	 */
	@Override
	public void setStartEnd(long start, long end) {
		doSetStartEnd(start, end);
	}
	
	private void doSetStartEnd(long start, long end) {
		// Unchanged times do nothing: no schedule notification and no range check.
		if (this.start != start || this.end != end) {
			
			// Fails with IllegalArgumentException if the workplace is not in the plan's
			// configuration.
			WorkplaceSchedule wps = isStoredInWorkplaceSchedule() ? 
					getPlan().getWorkplaceSchedule(getWorkplace()) : null;
			
			if (wps != null) 
				wps.preUpdateActivity(this);
			
			try {
				// The check sits inside the try, so postUpdateActivity runs even when it throws.
				// The schedule is then re-notified with the old times.
				if (start >= end)
					throw new IllegalStateException("WorkplaceActivity must hold: start < end.");
				super.setStartEnd(start, end);
			
			} finally {
				if (wps != null)
					wps.postUpdateActivity(this);
			}
		}
	}

	/**
	 * Test, if this activity is right now stored in it's assigned workplace
	 * scheduler. Implementation is simply based on information from 
	 * {@link #getPlan()} method, where plan != null indicates, that the
	 * activity is part of the plan (simplification of schedule hierarchy:
	 * {@link Plan} -&gt; {@link WorkplaceSchedule}).
	 * @return true, if the activity is part of a plan and therefore it is contained
	 * in some {@link WorkplaceSchedule} (using hierarchy: Plan -&gt; Workplace -
	 * &gt; WorkplaceSchedule).
	 * @see WorkplaceSchedule#preUpdateActivity(WorkplaceActivity)
	 * @see WorkplaceSchedule#postUpdateActivity(WorkplaceActivity)
	 */
	protected boolean isStoredInWorkplaceSchedule() {
		return getPlan() != null;
	}

	@Override
	protected void preSetPlan() {
		// Removes the activity from the schedule of the plan being left, while getPlan() still
		// returns it.
		Plan origPlan = getPlan();
		if (origPlan != null) {
			WorkplaceSchedule ws = origPlan.getWorkplaceSchedule(getWorkplace()); 
			ws.removeActivity(this);
		}
	}
	
	@Override
	protected void postSetPlan() {
		Plan plan = getPlan();
		if (plan != null) {
			WorkplaceSchedule ws = plan.getWorkplaceSchedule(getWorkplace());
			ws.addActivity(this);
		}
	}
	
	/**
	 * Double-dispatch implementor.
	 * @param visitor visitor instance to be executed.
	 */
	abstract void accept(WorkplaceActivityVisitor visitor);
	
	@Override
	public String toString() {
		Object ostart;
		Object oend;
		if (convertDatesInToString) {
			ostart = new Date(getStart());
			oend   = new Date(getEnd());
		} else {
			ostart = getStart();
			oend   = getEnd();
		}
		if (workplace != null) {
			// The identity hash tells apart activities with equal times and workplace.
			return String.format("%s(start=%s, end=%s, at=%s, @%x)",
					getClass().getSimpleName(), ostart, oend,
					getWorkplace().toString(), System.identityHashCode(this));
		} else {
			return String.format("%s(start=%s, end=%s, at=?)",
					getClass().getSimpleName(), ostart, oend);
		}
	}
	
}
