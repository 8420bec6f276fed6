/*
 * Marker type for report results; it adds nothing beyond Serializable.
 */
package cz.dalteza.inplan.report.result;

import java.io.Serializable;

public interface ReportComputerResult extends Serializable {
}
