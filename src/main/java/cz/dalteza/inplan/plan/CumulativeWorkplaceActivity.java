package cz.dalteza.inplan.plan;

import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.util.IdentityHashSet;

import java.util.Collections;
import java.util.Set;

/**
 * <p>
 * <code>start</code> and <code>end</code> define period, on which the workplace
 * is busy with the wrapped actionActivities.
 * </p>
 * 
 * <p>
 * Invariant: the start and end of every wrapped action activity must be exactly
 * equal to <code>start</code> and <code>end</code> of this activity.
 * </p>
 * 
 */
public class CumulativeWorkplaceActivity extends WorkplaceActivity {

  private final String type;
  private final String cumulationType;

  private final Set<ActionActivity> actionActivities;

  
  private double consumption = 0.0;

  public CumulativeWorkplaceActivity( long start, long end,
      String type,
      String cumulationType,
      Workplace workplace ) {
    super( start, end, workplace );
    this.type = type;
    this.cumulationType = cumulationType;
    // An identity set compares AAs by reference, not by equals.
    actionActivities = new IdentityHashSet<ActionActivity>();
  }
  
  public CumulativeWorkplaceActivity( CumulativeWorkplaceActivity other ) {
    super( other.getStart(), other.getEnd(), other.getWorkplace() );
    this.type = other.getType();
    this.cumulationType = other.getCumulationType();
    // Consumption is copied, not recomputed. The copied AAs are fresh duplicates, not attached to
    // a parent or plan.
    consumption = other.getConsumption();
    Set<ActionActivity> newAA = new IdentityHashSet<ActionActivity>( other.actionActivities.size() );
    for( ActionActivity aa : other.actionActivities )
      newAA.add( (ActionActivity) aa.duplicate() );
    actionActivities = newAA;
  }

  @Override
  public Activity duplicate() {
    return new CumulativeWorkplaceActivity( this );
  }
  
  
  
  public Set<ActionActivity> getActionActivities() {
    return Collections.unmodifiableSet( actionActivities );
  }

  public double getTotalQty() {
    double res = 0.0;
    for( ActionActivity aa : getActionActivities() )
      res += aa.getQty();
    return res;
  }
  
  /**
   * Add an action activity sharing the workplace and the interval of this activity.
   * @param activity
   *  - must be associated with the same workplace, interval and
   * cumulationType
   * @throws IllegalArgumentException
   */
  public void addActionActivity( ActionActivity activity ) {
    // Workplaces are compared by identity.
    if( activity.getWorkplace() != getWorkplace() ) {
      throw new IllegalArgumentException( activity + " doesn't lay on the same workplace as "
          + this );
    }
    if( activity.getStart() != getStart() ||
        activity.getEnd() != getEnd() ) {
      throw new IllegalArgumentException( activity + " doesn't match the interval ["
          + getStart() + "," + getEnd() + "]" );
    }

    // A non-cumulative action makes this cast throw ClassCastException.
    final CumulativeAction ca = (CumulativeAction) activity.getAction();
    if( !cumulationType.equals( ca.getCumulationType() ) ) { // time*cumulationType must match
      throw new IllegalArgumentException( activity + " is of the different cumulationType: "
          + ca.getCumulationType() + " != " + cumulationType );
    }

    // No capacity check happens here, so consumption may exceed 1.0.
    actionActivities.add( activity );

    updateConsumption();
  }

  /**
   * @see JavaDoc of {@linkplain #addActionActivity(ActionActivity)}
   */
  public void removeActionActivity( ActionActivity activity ) {
    // Removing an absent activity is silently ignored, and consumption is still recomputed.
    actionActivities.remove( activity );
    updateConsumption();
  }
  
  /**
   * Share of the workplace capacity consumed by the given activity,
   * i.e. its quantity divided by the fill of its cumulative action.
   */
  public double getActivityConsumption( ActionActivity activity ) {
    if( activity.getStart() != getStart() ||
        activity.getEnd() != getEnd() ) {
      throw new IllegalArgumentException( activity + " doesn't match the interval ["
          + getStart() + "," + getEnd() + "]" );
    }

    final CumulativeAction ca = (CumulativeAction) activity.getAction();
    if( !cumulationType.equals( ca.getCumulationType() ) ) { // time*cumulationType must match
      throw new IllegalArgumentException( activity + " is of the different canBeTogether: "
          + ca.getCumulationType() + " != " + cumulationType );
    }
    
    // Example: fill 4 and qty 2 consume 0.5 of the capacity.
    return 1.0/ca.getFill() * activity.getQty();
  }
  
  
  public void updateConsumption() {
    double updatedConsumption = 0.0;
    
    // Summed from scratch on every change, so consumption always matches the current set.
    for(ActionActivity activity: actionActivities){
      updatedConsumption += getActivityConsumption(activity);
    }
    
    consumption = updatedConsumption;
  }
  
  public double getConsumption(){
    return consumption;
  }
  
  public double getRemainingCapacity(){
    // Goes negative when the wrapped AAs consume more than the full capacity.
    return 1.0 - consumption;
  }
  
  public double getRemainingCapacity( CumulativeAction ca) {
    // Example: consumption 0.25 and fill 8 leave 0.75 * 8 = 6 units before rounding.
    double qty = getRemainingCapacity() * ca.getFill();
    
    
    // When fill differs from maxFill, the quantity already planned for the same action
    // is subtracted and the result is clamped to [0, maxFill].
    if(ca.getFill() != ca.getMaxFill()){
      for(ActionActivity aa: actionActivities){
        if(aa.getAction()==ca)
          qty -= aa.getQty();
      }

      qty = Math.min(qty, ca.getMaxFill());
      qty = Math.max(qty, 0.0);
    }

    // Rounding is downward, so the returned quantity never exceeds the computed capacity.
    return ca.roundQtyWrtGranularityDown( qty );
  }
  


  public String getType() {
    return type;
  }

  public String getCumulationType() {
    return cumulationType;
  }

  /**
   * Calling raw setStart / setEnd is not an option - all the AAs would desynchronize.
   * Only moving the whole activity with the same length is allowed via setStartEnd.
   */
  @Override
  public void setStart( long start ) {
    throw new IllegalStateException( "Cannot change length of " + CumulativeWorkplaceActivity.class.getSimpleName() + "." );
  }

  @Override
  public void setStartEnd( long start, long end ) {
    // Example: [100,200] may move to [150,250], but [150,260] throws.
    final long duration = getEnd() - getStart();
    if( duration != end - start ) {
      throw new IllegalStateException( "Cannot change length of " +
         CumulativeWorkplaceActivity.class.getSimpleName() + "." );
    }
    // The wrapper moves first, then each AA gets the same interval, keeping the class invariant.
    super.setStartEnd(start, end);
    for(ActionActivity aa: getActionActivities()) {
      aa.setStartEndFromCwa( start, end );
    }
  }

  @Override
  public void setEnd( long end ) {
    throw new IllegalStateException( "Cannot change length of " + CumulativeWorkplaceActivity.class.getSimpleName() + "." );
  }

  @Override
  void accept( WorkplaceActivityVisitor visitor ) {
    visitor.visit( this );
  }
}
