/*
 * Serializable report result that wraps the list of workplace usage rows and hands it out as an
 * unmodifiable view.
 */
package cz.dalteza.inplan.report.result;

import java.util.Collections;
import java.util.List;

public class WorkplaceUsageResult implements ReportComputerResult {

  private static final long serialVersionUID = 1L;

  final private List<WorkplaceUsageTableRow> rows;

  public WorkplaceUsageResult(List<WorkplaceUsageTableRow> rows) {
    this.rows = rows;
  }

  public List<WorkplaceUsageTableRow> getRows() {
    return Collections.unmodifiableList(rows);
  }

}
