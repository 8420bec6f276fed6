/*
 * Table row for one floor of a stacked bar column. It keeps the floor together with its column's
 * summed floor size and duration, and gives the floor's size as a share of each.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.report.computer.WorkplaceUsageInTimeComputer;

public class WorkplaceUsageInTimeGorTableRow {

  final private WorkplaceUsageInTimeComputer.DefaultStackedBarColumnFloor floor;
  final private long timeSum;
  final private long timeTotal;

  public WorkplaceUsageInTimeGorTableRow(WorkplaceUsageInTimeComputer.DefaultStackedBarColumnFloor floor, long timeSum, long timeTotal) {
    this.floor = floor;
    this.timeSum = timeSum;
    this.timeTotal = timeTotal;
  }

  public WorkplaceUsageInTimeComputer.DefaultStackedBarColumnFloor getFloor() {
    return floor;
  }

  /**
   * The floor size is a double and is rounded half up to a long; for example, 12.5 gives 13.
   */
  public long getTime() {
    return Math.round(floor.getSize());
  }

  public long getTimeSum() {
    return timeSum;
  }

  public long getTotalTime() {
    return timeTotal;
  }

  /**
   * Uses the unrounded floor size, so the ratio can differ slightly from getTime() divided by
   * getTimeSum().
   */
  public double getGorTimeRelativeToSum() {
    return ReportUtilities.getSafeRatio(floor.getSize(), timeSum);
  }

  public double getGorTimeRelativeToTotal() {
    return ReportUtilities.getSafeRatio(floor.getSize(), timeTotal);
  }

}
