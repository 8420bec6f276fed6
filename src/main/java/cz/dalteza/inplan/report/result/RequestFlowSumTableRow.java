/*
 * Summary table row that pairs a total time with two windows. It reports the total as a fraction
 * of each window through ReportUtilities.getSafeRatio.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.ReportUtilities;

public class RequestFlowSumTableRow {

  final private String title;
  final private long total;
  final private long endDateWindow;
  final private long dueDateWindow;

  public RequestFlowSumTableRow(String title, long total, long endDateWindow, long dueDateWindow) {
    this.title = title;
    this.total = total;
    this.endDateWindow = endDateWindow;
    this.dueDateWindow = dueDateWindow;
  }

  public String getTitle() {
    return title;
  }

  public long getTotalTime() {
    return total;
  }

  /**
   * Uses the same total as getReservedRelative but measures it against the end-date window instead
   * of the due-date window.
   */
  public double getRealRelative() {
    long nom = total;
    long denom = endDateWindow;

    return ReportUtilities.getSafeRatio(nom, denom);
  }

  public double getReservedRelative() {
    long nom = total;
    long denom = dueDateWindow;

    return ReportUtilities.getSafeRatio(nom, denom);
  }

}
