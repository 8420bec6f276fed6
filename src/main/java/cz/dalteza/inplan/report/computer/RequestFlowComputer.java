package cz.dalteza.inplan.report.computer;

import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.report.result.RequestFlowMainTableRow;
import cz.dalteza.inplan.report.result.RequestFlowResult;
import cz.dalteza.inplan.report.result.RequestFlowSumTableRow;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.Localizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes order request flow reports.
 */
public class RequestFlowComputer extends AbstractReportComputer<RequestFlowResult> {

    /** Computed order request. */
    private GeneralizedOrderRequest gor = null;

    /**
     * Sets the order request.
     *
     * @param orderRequest the order request for a report
     */
    public void setActiveGor(GeneralizedOrderRequest orderRequest) {
        gor = orderRequest;
    }

    /**
     * Computes the main result - a list of action requests (one row per
     * action request) and a list of sums for overall steps - production,
     * logistics and waiting.
     *
     * @param superplan the superplan for report
     * @return the main result for a report
     */
    @Override
    public RequestFlowResult compute(Superplan superplan) {
        // With no order request set, no report is produced at all rather than an empty one.
        if (gor == null) {
            return null;
        }

        List<RequestFlowMainTableRow> mainTableRows = new ArrayList<>();
        long sumProduction = 0;
        long sumLogistic = 0;
        long sumWaiting = 0;

        // This holds the last planned action request, so each row's predecessor skips any
        // unplanned ones in between. The row number is taken before the planned check, and only
        // kept rows are added, so the numbers stay consecutive: 1, 2, 3…
        GeneralizedActionRequest prevGar = null;
        for (GeneralizedActionRequest gar : gor.getGars()) {
            RequestFlowMainTableRow row = new RequestFlowMainTableRow(
                    mainTableRows.size() + 1, gor, gar, prevGar);
            if (row.isPlanned()) {
                mainTableRows.add(row);
                prevGar = gar;
                sumProduction += row.getProductionTime();
                sumLogistic += row.getLogisticTime();
                sumWaiting += row.getWaitingTime();
            }
        }

        // An order request with no planned action requests produces no report.
        if (mainTableRows.isEmpty()) {
            return null;
        }

        long gorDelay = ReportUtilities.getGorDelay(gor);
        long endDateWindow = ReportUtilities.getEndDateWindowSize(gor);
        long dueDateWindow = ReportUtilities.getDueDateWindowSize(gor);

        List<RequestFlowSumTableRow> sumTableRows = new ArrayList<>();
        if (!mainTableRows.isEmpty()) {
            sumTableRows.add(new RequestFlowSumTableRow(
                    Localizer.getString("report.request_flow.production"),
                    sumProduction, endDateWindow, dueDateWindow));
            sumTableRows.add(new RequestFlowSumTableRow(
                    Localizer.getString("report.request_flow.logistics"),
                    sumLogistic, endDateWindow, dueDateWindow));
            sumTableRows.add(new RequestFlowSumTableRow(
                    Localizer.getString("report.request_flow.waiting"),
                    sumWaiting, endDateWindow, dueDateWindow));
        }

        boolean crossed = false;
        // Equal release and due dates also count as crossed.
        if (gor.getReleaseDate() >= gor.getDueDate()) {
            crossed = true;
        }

        String infoLabel = formatInfoLabel(gor.getId(),
                gor.getReleaseDate(), gor.getDueDate(),
                gor.getStartDate(), gor.getEndDate(),
                dueDateWindow, endDateWindow);
        String statusLabel = formatStatusLabel(
                gorDelay, endDateWindow, crossed);

        // Only a strictly positive delay counts as delayed. A zero or negative delay is reported
        // as on time.
        boolean isDelayed = gorDelay > 0;

        return new RequestFlowResult(
                Collections.unmodifiableList(mainTableRows),
                Collections.unmodifiableList(sumTableRows),
                infoLabel, statusLabel, isDelayed);
    }

    /**
     * Formats a label with information about the order request and it's
     * window sizes for delay ratios status formatting.
     *
     * @param gor the order request for a report
     * @param releaseDate the release date
     * @param dueDate the due date
     * @param startDate the realized start date
     * @param endDate the realized end date
     * @param dueDateWindow the window size of the due date
     * @param endDateWindow the window size of the end date
     * @return a formatted info string
     */
    private static String formatInfoLabel(String gor, long releaseDate,
            long dueDate, long startDate, long endDate,
            long dueDateWindow, long endDateWindow) {
        // The argument order must match the placeholders in the localized format: id, release,
        // due, due window, start, end, end window.
        return String.format(
                "<html>" + Localizer.getString("report.request_flow.gor.info") + "</html>",
                gor,
                Formatter.formatMediumDateTime(releaseDate),
                Formatter.formatMediumDateTime(dueDate),
                Formatter.formatDurationDay(dueDateWindow),
                Formatter.formatMediumDateTime(startDate),
                Formatter.formatMediumDateTime(endDate),
                Formatter.formatDurationDay(endDateWindow));
    }

    /**
     * Formats a label with the order request status based on delay
     * and window sizes.
     * @param delay the delay for request (in ms)
     * @param window the end date window size (in ms)
     * @param crossed whether the release date is not before the due date
     * @return a formatted status string
     */
    private static String formatStatusLabel(
            long delay, double window, boolean crossed) {
        // A crossed request gets the fixed crossed message, whatever its delay.
        if (crossed) {
            return Localizer.getString("report.request_flow.gor.crossed");
        }

        // A zero window gives a ratio of 0 instead of infinity or NaN from the double division.
        // Example: a delay of 2 days in an 8-day window gives 0.25, shown as 25 percent. Math.abs
        // below makes an early finish (negative delay) show as a positive amount.
        double ratio = (window == 0) ? 0 : delay / window;

        // A zero delay selects the good message.
        return String.format(
                "<html>" + Localizer.getString(delay > 0
                    ? "report.request_flow.gor.bad"
                    : "report.request_flow.gor.good") + "</html>",
                Formatter.formatDurationDay(Math.abs(delay)),
                Math.abs(ratio * 100));
    }
}
