/*
 * Holds the five row lists of a material flow report: ungrouped and grouped detail rows, plus
 * general, give and take summary rows. Each list is returned as an unmodifiable view.
 */
package cz.dalteza.inplan.report.result;

import java.util.Collections;
import java.util.List;

public class MaterialFlowResult implements ReportComputerResult {
	private static final long serialVersionUID = 1L;

	private final List<MaterialFlowDetailTableRow> udr;
	private final List<MaterialFlowDetailTableRow> gdr;
	private final List<MaterialFlowSummaryTableRow> sr;
	private final List<MaterialFlowSummaryTableRow> gsr;
	private final List<MaterialFlowSummaryTableRow> tsr;

	public MaterialFlowResult(List<MaterialFlowDetailTableRow> udr, List<MaterialFlowDetailTableRow> gdr,
			List<MaterialFlowSummaryTableRow> sr, List<MaterialFlowSummaryTableRow> gsr,
			List<MaterialFlowSummaryTableRow> tsr) {
		// The lists are kept as given, not copied, so changes made by whoever built them still
		// show through the views; a null list makes its getter throw NullPointerException.
		this.udr = udr;
		this.gdr = gdr;
		this.sr = sr;
		this.gsr = gsr;
		this.tsr = tsr;
	}

	public List<MaterialFlowDetailTableRow> getUngroupedDetailRows() {
		return Collections.unmodifiableList(udr);
	}

	public List<MaterialFlowDetailTableRow> getGroupedDetailRows() {
		return Collections.unmodifiableList(gdr);
	}

	public List<MaterialFlowSummaryTableRow> getSummaryRows() {
		return Collections.unmodifiableList(sr);
	}

	public List<MaterialFlowSummaryTableRow> getGiveSummaryRows() {
		return Collections.unmodifiableList(gsr);
	}

	public List<MaterialFlowSummaryTableRow> getTakeSummaryRows() {
		return Collections.unmodifiableList(tsr);
	}

}
