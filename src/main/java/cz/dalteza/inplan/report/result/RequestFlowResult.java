/*
 * Serializable result of a request flow report. It holds the per-step main rows, the summary rows,
 * two text labels and a delayed flag, all set once by the caller in the constructor.
 */
package cz.dalteza.inplan.report.result;

import java.util.Collections;
import java.util.List;

public class RequestFlowResult implements ReportComputerResult {

  private static final long serialVersionUID = 1L;

  final private List<RequestFlowMainTableRow> mainRows;
  final private List<RequestFlowSumTableRow> sumRows;
  final private String infoLabel;
  final private String statusLabel;
  final private boolean isDelayed;

  public RequestFlowResult(List<RequestFlowMainTableRow> mainRows, List<RequestFlowSumTableRow> sumRows, String infoLabel, String statusLabel,
      boolean isDelayed) {
    this.mainRows = mainRows;
    this.sumRows = sumRows;
    this.infoLabel = infoLabel;
    this.statusLabel = statusLabel;
    this.isDelayed = isDelayed;
  }

  public List<RequestFlowMainTableRow> getMainRows() {
    return Collections.unmodifiableList(mainRows);
  }

  /**
   * Returns an unmodifiable view over the list passed to the constructor, so later changes to that
   * list still show through it.
   */
  public List<? extends RequestFlowSumTableRow> getSumRows() {
    return Collections.unmodifiableList(sumRows);
  }

  public String getInfoLabel() {
    return infoLabel;
  }

  public String getStatusLabel() {
    return statusLabel;
  }

  public boolean isDelayed() {
    return isDelayed;
  }

}
