/*
 * Serializable result of the workplace usage in time report. It holds the plan rows, and at
 * construction it finds the earliest start date and the latest end date across all rows' bar data.
 * getGorRows turns one chosen bar column into a table row for each of its floors of
 * WorkplaceUsageInTimeComputer's floor type.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.computer.WorkplaceUsageInTimeComputer;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.StackedBarColumnFloorTpModel;
import cz.dalteza.inplan.util.StackedBarColumnTpModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorkplaceUsageInTimeResult implements ReportComputerResult {

  private static final long serialVersionUID = 1L;

  final private List<WorkplaceUsageInTimePlanTableRow> rows;
  private long minDate;
  private long maxDate;

  public WorkplaceUsageInTimeResult(List<WorkplaceUsageInTimePlanTableRow> rows) {
    this.rows = rows;

    // marks an unknown date
    minDate = GeneralizedRequest.UNSET_DATE;
    maxDate = GeneralizedRequest.UNSET_DATE;

    for (WorkplaceUsageInTimePlanTableRow row : this.rows) {
      long rowForMin = row.getData().getMinStartDate();
      // While minDate is still unset, the first row's value is taken outright; after that, only
      // smaller values replace it. The same applies to maxDate below with larger values. With no
      // rows, both dates stay UNSET_DATE.
      if (!GeneralizedRequest.isDateValid(minDate) || rowForMin < minDate) {
        minDate = rowForMin;
      }

      long rowForMax = row.getData().getMaxEndDate();
      if (!GeneralizedRequest.isDateValid(maxDate) || rowForMax > maxDate) {
        maxDate = rowForMax;
      }
    }
  }

  public List<WorkplaceUsageInTimePlanTableRow> getRows() {
    return Collections.unmodifiableList(rows);
  }

  public List<WorkplaceUsageInTimeGorTableRow> getGorRows(StackedBarColumnTpModel column) {
    List<WorkplaceUsageInTimeGorTableRow> gorRows = new ArrayList<>();

    for (StackedBarColumnFloorTpModel floor : column.getFloors()) {
      // Floors of any other type are skipped, so the result can have fewer rows than the column
      // has floors.
      if (floor instanceof WorkplaceUsageInTimeComputer.DefaultStackedBarColumnFloor) {
        // Every row gets the column's total size rounded to a long and the column's duration,
        // which serve as the two denominators for its ratios.
        WorkplaceUsageInTimeGorTableRow row = new WorkplaceUsageInTimeGorTableRow((WorkplaceUsageInTimeComputer.DefaultStackedBarColumnFloor)floor,
            Math.round(column.getTotalSize()), column.getDuration());
        gorRows.add(row);
      }
    }

    return Collections.unmodifiableList(gorRows);
  }

  public long getMinStartDate() {
    return minDate;
  }

  public long getMaxEndDate() {
    return maxDate;
  }

}
