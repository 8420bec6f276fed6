package cz.dalteza.inplan.plan;

import cz.dalteza.inplan.util.Duplicatable;

/**
 * Base class for actual scheduler activities - i.e. those that aggregate or are part of a plan.
 * 
 * <p>Each <code>Activity</code> <code>a</code> holds:<pre>
 * a.start <= a.end
 * </pre></p>
 *
 */
public abstract class Activity implements Comparable<Activity>, Duplicatable<Activity> {
  protected long start;
  protected long end;

  private Plan plan;

  /** Usable only for {@link Activity#toString()} and not for Calendar-related operations. */
  public static boolean convertDatesInToString = true;

  public long getStart() {
    return start;
  }

  /**
   * Change starting time of this activity. Checks invariant, that activity must hold: <br>
   * <code>start <= end.</code>
   * 
   * @param start
   * @throws IllegalStateException if not <code>start <= end</code>
   */
  public void setStart( long start ) {
    // The new start is checked against the current end, so moving [10,20] to [30,40] fails on
    // setStart(30); use setStartEnd.
    if( start <= end ) {
      this.start = start;
    } else
      throw new IllegalStateException( "Activity must hold: start <= end." );
  }

  public long getEnd() {
    return end;
  }

  /**
   * Change ending time of this activity. Checks invariant, that activity must hold: <br>
   * <code>start <= end.</code>
   * 
   * @param end
   * @throws IllegalStateException
   *           if not <code>start <= end</code>
   */
  public void setEnd( long end ) {
    if( start <= end ) {
      this.end = end;
    } else
      throw new IllegalStateException( "Activity must hold: start <= end." );
  }

  /**
   * Change start and end of the activity atomically.
   */
  public void setStartEnd( long start, long end ) {
    if( start <= end ) {
      this.start = start;
      this.end = end;
    } else
      throw new IllegalStateException( "Activity must hold: start <= end." );
  }

  public long getDuration() {
    // Overflows for unbounded times such as Long.MIN_VALUE; Bubble overrides this.
    return end - start;
  }

  /**
   * Get duration of an activity within a given fence. <br>
   * In analogy to Javascript's slice, the fence holds side inclusive - side exclusive time
   * interval, i.e. time is in miliseconds: <br>
   * <code>periodStart <= time < periodEnd.</code>
   * 
   * TODO tests
   * 
   * @param periodStart
   * @param periodEnd
   * @return
   */
  public long getDurationIn( long periodStart, long periodEnd ) {
    // Example: activity [10,30] within fence [20,50] gives min(30,50) - max(10,20) = 10; a
    // disjoint fence gives a negative value, clamped to 0.
    return Math.max( 0, Math.min( end, periodEnd ) - Math.max( start, periodStart ) );
  }

  /**
   * Return plan containing this activity;
   */
  public Plan getPlan() {
    return plan;
  }

  /**
   * Set the plan containing this activity, surrounded by the
   * {@link #preSetPlan()} and {@link #postSetPlan()} hooks.
   * @param plan
   */
  public void setPlan( Plan plan ) {
   // The hooks always run, even when the plan is unchanged; preSetPlan sees the old plan,
   // postSetPlan the new one.
   preSetPlan();
   this.plan = plan;
   postSetPlan();
  }

  protected void preSetPlan() { }

  protected void postSetPlan() { }

  /**
   * Compare start times of activities
   */
  @Override
  public int compareTo( Activity o ) {
    // Explicit comparison avoids casting a long difference to int. Only starts are compared, so
    // equal starts give 0 whatever the ends.
    return getStart() < o.getStart() ?
      -1 : getStart() == o.getStart() ?
        0 : 1;
  }
}
