/*
 * Serializable report result that holds the list of flow paths and hands out the tables for a
 * selected path or activity row. Each getter wraps the list owned by the path or row in
 * Collections.unmodifiableList. Callers therefore cannot change that list, but changes its owner
 * makes still show through the returned view.
 */
package cz.dalteza.inplan.report.result;

import java.util.Collections;
import java.util.List;

public class MultiRequestFlowResult implements ReportComputerResult {

  private static final long serialVersionUID = 1L;

  final private List<MultiRequestFlowPath> paths;

  public MultiRequestFlowResult(List<MultiRequestFlowPath> paths) {
    this.paths = paths;
  }

  public List<MultiRequestFlowPath> getPaths() {
    return Collections.unmodifiableList(paths);
  }

  public List<MultiRequestFlowPathDetailTableRow> getDetailRowsFor(MultiRequestFlowPath selection) {
    return Collections.unmodifiableList(selection.getNodeRows());
  }

  public List<MultiRequestFlowActivityTableRow> getActivityRowsFor(MultiRequestFlowPath selection) {
    return Collections.unmodifiableList(selection.getActivityRows());
  }

  public List<MultiRequestFlowMaterialTableRow> getMaterialRowsFor(MultiRequestFlowActivityTableRow selection) {
    return Collections.unmodifiableList(selection.getMaterialRows());
  }

  public List<MultiRequestFlowCapacityTableRow> getCapacityRowsFor(MultiRequestFlowActivityTableRow selection) {
    return Collections.unmodifiableList(selection.getCapacityRows());
  }

}
