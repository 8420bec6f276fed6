/*
 * Workplace time marked offline, with an optional free-text note and a fixed dividing flag that
 * copies keep and toString shows.
 */
package cz.dalteza.inplan.plan;

import cz.dalteza.inplan.shop.Workplace;

/**
 * Either a Pause or failure.
 */
public class OfflineActivity extends WorkplaceActivity {
  
  private String note;

  private final boolean isDividing;
  
  public OfflineActivity(long start, long end, Workplace workplace, boolean isDividing) {
    super( start, end, workplace );
    this.isDividing = isDividing;
  }
  
  public OfflineActivity( long start, long end, Workplace workplace ) {
    this(start, end, workplace, false);
  }
  
  /**
   * Copies the interval, workplace and dividing flag; the note is not copied.
   */
  public OfflineActivity(OfflineActivity other) {
    this(other.getStart(), other.getEnd(), other.getWorkplace(), other.isDividing());
  }

  @Override
  public Activity duplicate() {
    return new OfflineActivity(this);
  }

  public boolean hasNote() {
    // A note made only of whitespace counts as absent.
    return note!=null && !note.trim().equals( "" );
  }
  
  public String getNote() {
    return note;
  }
  
  public void setNote( String note ) {
    this.note = note;
  }
  
  public boolean isDividing() {
  	return isDividing;
  }
	
  @Override
  void accept( WorkplaceActivityVisitor visitor ) {
    visitor.visit( this );
  }
  
  @Override
  public String toString() {
  	// For a dividing activity, drops the last character of the inherited text and appends ",
  	// div)".
  	return isDividing?
  	    super.toString().substring( 0, super.toString().length()-1) + ", div)"
  	  : super.toString();
  }
}
