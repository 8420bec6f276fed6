/*
 * Models one planned run of an action on a workplace as a leaf of the production tree. It keeps
 * three things in step: its own times and quantity, the store activities generated from it, and
 * its parent action request. Each change of start, end or quantity goes through an unsafe variant,
 * which regenerates the store activities, swaps them in the plan and calls the GAR's
 * notifyAaChanged; the public setter then also reports the change through childChanged. Plan
 * changes are bracketed by hooks that pull the store activities out of the old plan and put them
 * into the new one.
 */
package cz.dalteza.inplan.plan;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.InPlanPtnStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreActivityFactory;
import cz.dalteza.inplan.store.StoreActivityOwner;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeNode;
import cz.dalteza.inplan.superplan.ProductionTreeVisitor;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.List;

/**
 * Workplace activity performing an {@link Action} in a given quantity.
 * 
 * <p>Each <code>ActionActivity</code> is a leaf of the production tree; its parent
 * is a {@link GeneralizedActionRequest}. It owns the store activities generated
 * for its action and keeps them in sync with its plan, times and quantity.</p>
 * 
 * @see {@link Action}, {@link Activity} 
 *
 */
public class ActionActivity extends WorkplaceActivity 
																				implements ProductionTreeNode,
																									 StoreActivityOwner {
  private Action action;
  private double qty;
  /**
   * Null until an action is set; it is rebuilt by the factory whenever times, quantity or parent
   * change, and is mirrored into the plan while a plan is set.
   */
  private List<InPlanPtnStoreActivity> storeActivities;
  /**
   * When non-null this must be a GeneralizedActionRequest, because unsafeSetParent and getGar cast
   * it.
   */
  private ProductionTreeNode parent;
  
  public ActionActivity( long start, long end, Workplace workplace, Action action, double qty ) {
    super( start, end, workplace );
    // Quantity goes first: with no action there are no store activities to rebuild and no parent
    // to notify, so this only stores the value, while setQty still rejects 0.
    setQty(qty);
    setAction(action);
  }
  
  /**
   * Copies times, workplace, action and quantity only; the copy has no parent or plan, so its
   * store activities are created but placed in no plan.
   */
  public ActionActivity( ActionActivity prototype ) {
    super( prototype.getStart(), prototype.getEnd(), prototype.getWorkplace() );
    setQty( prototype.qty );
    setAction( prototype.action );
  }
  
	/**
	 * Generate new list of storeActivities.
	 */
	private void createStoreActivities() {
    if( action != null ) {
      // Replaces the list reference, so any old activities already in a plan must be removed
      // first, as changeStoreActivities does.
      storeActivities = StoreActivityFactory.createStoreActivities( this );  
    }
	}
  
  /**
   * Set the {@link Action} of this activity; it can be set only once.
   * @param action
   */
  public void setAction( Action action ) {
    if( this.action != null ) {
      throw new IllegalStateException( "ActionActivity's action has been already set." );
    }
    if( action == null ) {
      return;
      // return rather than throw exception, so that duplicate of a AA works
    }
    // With a workplace set, it must offer a rebuild type for the action's rebuild type; with no
    // workplace any action is accepted.
    Preconditions.checkState( getWorkplace() == null 
        || getWorkplace().getRebuildType( action.getRebuildType() ) != null, 
        "%s is incompatible with %s", action.getRebuildType(), getWorkplace() );
    this.action = action;
    createStoreActivities();
  }
  
  public Action getAction() {
    if( action == null ) {
      throw new IllegalStateException( "ActionActivity does not have its action set yet." );
    }
    return action;
  }
  
  public double getQty() { return qty; }
  
	public void setQty( double newQty ) {
		if( newQty == 0.0 ) {
			throw new IllegalArgumentException( "Action activity's quantity must not be 0." );
		}
		// Doubles are compared exactly; setting the same quantity again leaves store activities
		// and parent untouched.
		if( newQty != qty ) {
			unsafeSetQty( newQty );
			if( parent != null ){
			  parent.childChanged( this );
			}
		}
	}

	/**
	 * Set qty without notifying parent
	 * @param newQty  
	 */
	public void unsafeSetQty( double newQty ) {
		// Only childChanged is skipped here; the GAR is still told through notifyAaChanged.
		this.qty = newQty;
		changeStoreActivities();
    notifyGar();
  }
	
	@Override
	public void setStart( long start ) {
	  // Cumulative actions share their interval with the enclosing CWA, which moves them through
	  // setStartEndFromCwa instead.
	  if( action instanceof CumulativeAction ){
      throw new IllegalStateException( "Cannot use setStart on CumulativeAction. Move the enclosing CWA instead." );
    }
	  if( start != getStart() ) {
	    unsafeSetStart( start );
	    if( parent != null ) {
	      parent.childChanged( this );
	    }
	  }
	}
	
	public void unsafeSetStart( long start ) {
	  super.setStart( start );
	  changeStoreActivities();
	  notifyGar();
  }

	@Override
	public void setEnd( long end ) {
	  if( action instanceof CumulativeAction ){
	    throw new IllegalStateException( "Cannot use setEnd on CumulativeAction. Move the enclosing CWA instead." );
	  }
		if( end != getEnd() ) {
		  unsafeSetEnd( end );
		  if( parent != null ){
		    parent.childChanged( this );
		  }
		}
	}
	
	public void unsafeSetEnd( long end ) {
		super.setEnd( end );
		changeStoreActivities();
		notifyGar();
  }
	
	@Override
	public void setStartEnd( long start, long end ) {
    if( action instanceof CumulativeAction ){
      throw new IllegalStateException( "Cannot use setStartEnd on CumulativeAction. Move the enclosing CWA instead." );
    }
		// Unlike setStart and setEnd, there is no equality check here, so the parent is notified
		// even when the interval is unchanged.
		unsafeSetStartEnd( start, end );
		if( parent != null ){
		  parent.childChanged( this );
		}
	}

	/**
	 * Called by CWA
	 * @param start
	 * @param end
	 */
	protected void setStartEndFromCwa( long start, long end ) {
    // Skips the cumulative-action check so the wrapper can move its members; the CWA calls this
    // after updating its own interval.
    unsafeSetStartEnd( start, end );
    if( parent != null ){
      parent.childChanged( this );
    }
  }
	
	public void unsafeSetStartEnd( long start, long end ) {
	  super.setStartEnd( start, end );
	  changeStoreActivities();
	  notifyGar();
	}
	
	private void notifyGar(){
	  // The parent is null for an activity not yet in the tree.
	  if( getGar() != null ){
	    getGar().notifyAaChanged();
	  }
	}
	
	private void changeStoreActivities(){
	  if( storeActivities == null ) 
	    return; // not yet executed createStoreActivities()

	  // The old activities must leave the plan before the list is cleared and replaced; otherwise
	  // the plan would keep activities that are no longer in the list.
	  removeStoreActivitiesFromPlan();
	  storeActivities.clear();
		createStoreActivities(); // TODO diff instead ?
		addStoreActivitiesToPlan();
	}

	@Override
	public List<InPlanPtnStoreActivity> getStoreActivities() { return storeActivities; }
	
	@Override
	public Activity duplicate() {
	  return new ActionActivity( this );
	}
	
	@Override
	public void unsafeSetParent( ProductionTreeNode parent ) {
	  this.parent = parent;
	  if( parent == null ) {
	    return;
	  }
	  // Any parent other than a GeneralizedActionRequest fails this cast with ClassCastException.
	  GeneralizedActionRequest gar = (GeneralizedActionRequest) parent;
	  // Actions are compared by identity, not by equals.
	  if( gar.getAction() != action ) {
	    throw new IllegalArgumentException( "Action activity cannot be added to a GAR with different action." );
	  }
	  // An activity with no plan takes its GAR's plan, and the plan hooks then add its store
	  // activities to that plan; a GAR with no plan is accepted in either branch.
	  if( getPlan() == null ) {
  	  setPlan( gar.getPlan() );
	  } else if( gar.getPlan() != null && getPlan() != gar.getPlan() ) {
      throw new IllegalArgumentException( "Action activity cannot be added to a GAR with different plan." );
	  }
	  // Store activities are rebuilt and swapped in the plan only after parent and plan are
	  // settled.
	  changeStoreActivities();
	  notifyGar();
	}
	
	@Override
	public ProductionTreeNode getParent() { return parent; }
  
  @Override
  public void accept( ProductionTreeVisitor visitor, boolean childrenFirst ) {
    // no children, so the order does not matter
    visitor.visit( this );
  }
  
  @Override
  public void childChanged( ProductionTreeNode child ) {
    throw new UnsupportedOperationException( "ActionActivity is not supposed to have any children." );
  }
  
  @Override
  public void unsafeAddChild( ProductionTreeNode child ) {
    throw new UnsupportedOperationException( "ActionActivity is not supposed to have any children." );
  }
  
  @Override
  public boolean unsafeRemoveChild( ProductionTreeNode child ) {
    throw new UnsupportedOperationException( "ActionActivity is not supposed to have any children." );
  }
  
  @Override
  public Superplan getSuperplan() {
    return ProductionTreeAlgorithms.getSuperplan( this );
  }
  
  public GeneralizedOrderRequest getNearestGor(){
    return ProductionTreeAlgorithms.getNearestGor( this );
  }
  
  public GeneralizedOrderRequest getFarthestGor(){
    return ProductionTreeAlgorithms.getFarthestGor( this );
  }

  public GeneralizedActionRequest getGar(){
    return (GeneralizedActionRequest) getParent();
  }
  
  @Override
  protected void preSetPlan() {
    // Runs while the old plan is still set, so the store activities are removed from that plan.
    removeStoreActivitiesFromPlan();
    super.preSetPlan();
  }

  @Override
  protected void postSetPlan() {
    // Runs after the new plan is set; with a null plan nothing is added.
    addStoreActivitiesToPlan();
    super.postSetPlan();
    notifyGar();
    // An AA inside a GAR may hold a plan only if that GAR holds one too.
    Preconditions.checkState( getPlan() == null || getGar() == null || getGar().getPlan() != null,
    		"The AA has the plan set while its parent GAR not." );
  }

  private void removeStoreActivitiesFromPlan() {
    Plan plan = getPlan();
    if( plan != null && storeActivities != null ) {
      for( StoreActivity sa : storeActivities ) {
        plan.removeActivity( sa );
      }
    }
  }
  
  private void addStoreActivitiesToPlan() {
    final Plan plan = getPlan();
    if( plan != null && storeActivities != null ) {
      for( StoreActivity sa : storeActivities ) {
        plan.addActivity( sa );
      }
    }
  }
  
  
  @Override
  protected boolean isStoredInWorkplaceSchedule() {
    // Cumulative actions live inside a CumulativeWorkplaceActivity instead of directly in the
    // workplace schedule; with no plan nothing is stored.
    return getPlan() != null && !(getAction() instanceof CumulativeAction);
  } 
  
  @Override
  void accept( WorkplaceActivityVisitor visitor ) {
    visitor.visit( this );
  }
}
