/*
 * Routes action activities on a cumulative workplace into wrapper activities instead of placing
 * them on the schedule directly. Adding one finds the wrapper at its start, or creates a wrapper
 * and registers it with the plan. Removing one takes it out of its wrapper and drops the wrapper
 * from the plan once it is empty. Other activities go to the ordinary schedule.
 */
package cz.dalteza.inplan.plan;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Workplace;

/**
 * This extension manages feature of mixing cumulative actions in one
 * wrapping CumulativeWorkplaceActivity.
 *
 */
public class CumulativeWorkplaceSchedule extends WorkplaceSchedule {

  private final Plan plan;

  public CumulativeWorkplaceSchedule( Plan plan, Workplace workplace ) {
    super( workplace );
    // Checked at construction, so a schedule of this kind always sits on a cumulative workplace.
    if( !workplace.isCumulative() ){
      throw new IllegalArgumentException( CumulativeWorkplaceSchedule.class.getSimpleName() + 
          " must be created on the cumulative workplace." );
    }
    this.plan = plan;
  }

  @Override
  public void addActivity( WorkplaceActivity activity ) {

    if( activity instanceof ActionActivity ) {
      /*
       * The wrapper is looked up only by the start of the activity; its type and
       * cumulationType are taken from the first action activity put into it.
       */
      
      final WorkplaceActivity wa = super.getActivityStartIncl( activity.getStart() );
      final ActionActivity aa = (ActionActivity) activity;
          
      // With no wrapper yet, one is created with exactly the activity's interval, so the interval
      // check in addActionActivity passes.
      if( wa == null){
        Preconditions.checkState( aa.getAction() instanceof CumulativeAction,
            "Cannot put cumulative action %s on a non-cumulative workplace %s",
            aa.getAction(), getWorkplace() );
        
        final CumulativeWorkplaceActivity cwa = new CumulativeWorkplaceActivity(
            activity.getStart(),
            activity.getEnd(),
            aa.getAction().getRebuildType(),
            ((CumulativeAction) aa.getAction()).getCumulationType(), 
            activity.getWorkplace() );
        // The wrapper goes in through the plan rather than through super.addActivity.
        plan.addActivity( cwa ); // regular workplace plan
            
        // Checks workplace, exact interval and cumulationType against the wrapper and throws
        // IllegalArgumentException on any mismatch.
        cwa.addActionActivity( aa );
      }
      else if( wa instanceof CumulativeWorkplaceActivity ){
  			((CumulativeWorkplaceActivity) wa).addActionActivity( aa );
      } else {
        throw new IllegalStateException( "cannot add ActionActivity into other type than CWA" );
      }
    } else {
      super.addActivity( activity );
    }
  }

  @Override
  public void removeActivity( WorkplaceActivity activity ) {

    if( activity instanceof ActionActivity ) {

      final WorkplaceActivity wa = super.getActivityStartIncl(
          activity.getStart() );
      
      if (wa == null)
        throw new IllegalStateException( activity + " is not part of any wrapper " );
      
			((CumulativeWorkplaceActivity) wa).removeActionActivity( (ActionActivity) activity );
			
      // delete wrapper once it holds no action activities
      if( ((CumulativeWorkplaceActivity) wa).getActionActivities().size() == 0 ) {
        // The empty wrapper is removed through the plan, the same way it was added.
        plan.removeActivity( wa );
      }

    } else {
      super.removeActivity( activity );
    }
  }
}
