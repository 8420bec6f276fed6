package cz.dalteza.inplan.report.computer;

import cz.dalteza.inplan.report.result.ReportComputerResult;
import cz.dalteza.inplan.superplan.Superplan;

/**
 * Base class for individual report computers.
 */
public abstract class AbstractReportComputer<R extends ReportComputerResult> {

    /**
     * Compute a report out of the given superplan.
     *
     * @param superplan superplan to compute the report from
     * @return the computed report result
     */
    public abstract R compute(Superplan superplan);
}
