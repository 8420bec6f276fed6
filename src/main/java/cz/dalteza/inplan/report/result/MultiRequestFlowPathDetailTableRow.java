/*
 * Holds one row of a flow path's detail table, built from a GeneralizedOrderRequest, a
 * CustomerRequest or any other object. Each constructor fills the same final fields: a row number,
 * the source object, a title, a type label, and start and end dates. The type label is localized
 * for the two known request types and is the simple class name otherwise.
 * GeneralizedRequest.UNSET_DATE fills any date the source does not provide.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Localizer;

public class MultiRequestFlowPathDetailTableRow {

  private final int number;
  private final Object contents;
  private final String title;
  private final String type;
  private final long dateStart;
  private final long dateEnd;

  public MultiRequestFlowPathDetailTableRow(int number, GeneralizedOrderRequest gor) {
    this.number = number;
    this.contents = gor;
    this.title = gor.getId();
    this.type = Localizer.getString("short.gor");
    this.dateStart = gor.getStartDate();
    this.dateEnd = gor.getEndDate();
  }

  /**
   * A customer request supplies only one time, so it becomes the row's end date and the start date
   * stays unset.
   */
  public MultiRequestFlowPathDetailTableRow(int number, CustomerRequest cr) {
    this.number = number;
    this.contents = cr;
    this.title = cr.getId();
    this.type = Localizer.getString("short.customer_request");
    // marks an unknown date
    this.dateStart = GeneralizedRequest.UNSET_DATE;
    this.dateEnd = cr.getTime();
  }

  /**
   * Fallback for any other object: the title comes from toString() and the type from the simple
   * class name, so a null argument throws NullPointerException.
   */
  public MultiRequestFlowPathDetailTableRow(int number, Object contents) {
    this.number = number;
    this.contents = contents;
    this.title = contents.toString();
    this.type = contents.getClass().getSimpleName();
    // marks an unknown date
    this.dateStart = GeneralizedRequest.UNSET_DATE;
    this.dateEnd = GeneralizedRequest.UNSET_DATE;
  }

  public int getNumber() {
    return number;
  }

  public Object getContents() {
    return contents;
  }

  public String getTitle() {
    return title;
  }

  public String getType() {
    return type;
  }

  public long getDateStart() {
    return dateStart;
  }

  public long getDateEnd() {
    return dateEnd;
  }

}
