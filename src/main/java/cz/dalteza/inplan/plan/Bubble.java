package cz.dalteza.inplan.plan;

import cz.dalteza.inplan.shop.Workplace;

/**
 * Time space on workplace that nothing is dedicated to yet.
 * 
 * <p>This is not a plan activity, but helps us to model planning working.
 * </p>
 */
public class Bubble extends WorkplaceActivity {

  /**
   * Sentinel bounds of the unbounded first and last bubbles; isFirst and isLast test these exact
   * values.
   */
  final static public long FIRST_BUBBLE_START = Long.MIN_VALUE;
  final static public long LAST_BUBBLE_END = Long.MAX_VALUE;

  public Bubble( long start, long end, Workplace workplace ) {
    super( start, end, workplace );
  }
  
  
  @Override
  public Activity duplicate() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals( Object other ) {
    // Equal bubbles have the same times and the identical workplace instance.
    if( other instanceof Bubble ) {
      Bubble ob = (Bubble) other;
      return ob.getStart() == getStart() && ob.getEnd() == getEnd() &&
          ob.getWorkplace() == getWorkplace();
    }
    return false;
  }

  /**
   * Because the first and last Bubbles are infinitely long, their duration would overflow,
   * so we return MaxValue.
   */ 
  @Override
  public long getDuration() {
    // Example: Long.MAX_VALUE - Long.MIN_VALUE wraps around to -1.
    if( getStart() != Long.MIN_VALUE && getEnd() != Long.MAX_VALUE )
      return super.getDuration();
    else
      return Long.MAX_VALUE;
  }

  public boolean isLast() {
    return getEnd() == Long.MAX_VALUE;
  }
  
  public boolean isFirst() {
    return getStart() == Long.MIN_VALUE;
  }
  
  
  @Override
  public int hashCode() {
    // Throws, so a Bubble cannot be stored in a hash-based collection despite its equals.
    throw new IllegalStateException( getClass().getSimpleName() + " does't have hashCode implemented." );
  }

  @Override
  void accept( WorkplaceActivityVisitor visitor ) {
    visitor.visit( this );
  }
}
