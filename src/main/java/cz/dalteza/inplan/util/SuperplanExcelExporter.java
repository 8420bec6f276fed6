/*
 * Writes a superplan through a table writer as three sheets in a fixed order: orders, then one
 * manufacturing-plan row per action activity, then per-workplace work queues. The two public entry
 * points differ only in the time window and the fixation-only flag they pass to the shared private
 * export. Each sheet opens with newSheet and a header row, then writes data rows whose cells must
 * follow the header order exactly. The property columns defined for GeneralizedOrderRequest are
 * appended at the end of rows by shared helpers. Work-queue rows are dispatched by activity
 * subtype to overloaded writers that pad unused columns with empty cells.
 */
package cz.dalteza.inplan.util;

import cz.dalteza.inplan.export.TableWriter;
import cz.dalteza.inplan.export.excel.ExcelTableWriter;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Iterator;
import java.util.List;

/**
 * Holds no fields, so one instance can serve any number of exports.
 */
public class SuperplanExcelExporter {

    /**
     * Covers everything from the earliest possible time up to the fixation date with fixationOnly
     * set. In this mode the plan sheet skips its window check, while the schedule sheet still
     * stops at the fixation date.
     */
    public void export(Superplan superplan, ExcelTableWriter out) {
        export(superplan, Long.MIN_VALUE, superplan.getFixationDate(), true, out);
    }

    /**
     * fixationOnly is false here, so the plan sheet drops orders lying wholly outside [from, to)
     * and the schedule sheet is cut to the same window.
     */
    public void export(Superplan superplan, long from, long to, TableWriter out) {
        export(superplan, from, to, false, out);
    }

    /**
     * Each newSheet call starts the next sheet on the same writer, so the three writers must run
     * one after another in this order.
     */
    private void export(Superplan superplan, long from, long to, boolean fixationOnly, TableWriter out) {
        writeGorSheet(superplan, fixationOnly, out);
        writePlanSheet(superplan, from, to, fixationOnly, out);
        writeScheduleSheet(superplan, from, to, out);
    }

    private void writeGorSheet(Superplan superplan, boolean fixationOnly, TableWriter out) {
        out.newSheet(Localizer.getString("xls_export.orders"));
        // The same definitions drive both the header cells and each row's values, which keeps the
        // trailing property columns aligned.
        Iterable<PropertyDefinition> pdefs = superplan.getShopConf().getPropertyDefinitionsFor(GeneralizedOrderRequest.class);

        out.newRow();
        out.newHeaderCell(Localizer.getString("xls_export.id"));
        out.newHeaderCell(Localizer.getString("xls_export.product"));
        out.newHeaderCell(Localizer.getString("xls_export.description"));
        out.newHeaderCell(Localizer.getString("xls_export.state"));
        out.newHeaderCell(Localizer.getString("xls_export.priority"));
        out.newHeaderCell(Localizer.getString("xls_export.alternative"));

        out.newHeaderCell(Localizer.getString("xls_export.start"));
        out.newHeaderCell(Localizer.getString("xls_export.end"));

        out.newHeaderCell(Localizer.getString("xls_export.release"));
        out.newHeaderCell(Localizer.getString("xls_export.due"));

        out.newHeaderCell(Localizer.getString("xls_export.netto_manuf_time"));
        out.newHeaderCell(Localizer.getString("xls_export.qty"));
        out.newHeaderCell(Localizer.getString("xls_export.planned_ratio"));

        out.newHeaderCell(Localizer.getString("xls_export.fixed"));

        writePropertyHeaders(out, pdefs);

        // The orders sheet gets no from/to filtering; only fixationOnly is passed on to the
        // selection.
        List<GeneralizedOrderRequest> gors = ExporterUtils.gorsForExport(superplan,
                superplan.getGors(), fixationOnly, true);

        for (GeneralizedOrderRequest gor : gors) {
            out.newRow();

            out.newStringCell(gor.getId(), null);
            out.newStringCell(gor.getProduct().getName(), null);
            out.newStringCell(gor.getDescription(), null);
            out.newStringCell(gor.getState().getLabel(), null);
            // Priority is cast to long to match the integer cell writer.
            out.newIntegerCell((long) gor.getPriority(), null);
            out.newStringCell(safeGetName(gor.getSelectedActiongram()), null);

            out.newDatetimeCell(gor.getStartDate(), null);
            out.newDatetimeCell(gor.getEndDate(), null);

            out.newDatetimeCell(gor.getReleaseDate(), null);
            out.newDatetimeCell(gor.getDueDate(), null);

            // Long division truncates to whole hours: a planned duration of 5,400,000 ms (1.5 h)
            // is written as 1. The plan sheet instead uses floating-point hours.
            out.newDurationInHourCell(gor.getPlannedDuration() / 1000L / 3600L, null);
            out.newFloatCell(gor.getRequestedQty(), null);
            out.newPercentCell(gor.getPlannedRatio(), null);

            // Fixed means the order's start lies strictly before the fixation date, and both dates
            // are valid.
            out.newBooleanCell(safeIsFixed(gor.getStartDate(), superplan.getFixationDate()), null);

            writerPropertyValues(out, pdefs, gor);
        }
    }

    /**
     * Rows are nested order → action request → activity, so an order contributes one row per
     * scheduled activity. An order with no activities writes no row.
     */
    private void writePlanSheet(Superplan superplan, long from, long to, boolean fixationOnly, TableWriter out) {
        out.newSheet(Localizer.getString("xls_export.manuf_plan"));
        Iterable<PropertyDefinition> pdefs = superplan.getShopConf().getPropertyDefinitionsFor(GeneralizedOrderRequest.class);

        out.newRow();
        out.newHeaderCell(Localizer.getString("xls_export.id"));
        out.newHeaderCell(Localizer.getString("xls_export.product"));
        out.newHeaderCell(Localizer.getString("xls_export.description"));

        out.newHeaderCell(Localizer.getString("xls_export.state"));
        out.newHeaderCell(Localizer.getString("xls_export.priority"));
        out.newHeaderCell(Localizer.getString("xls_export.alternative"));

        out.newHeaderCell(Localizer.getString("xls_export.operation_no"));
        out.newHeaderCell(Localizer.getString("xls_export.operation_step"));
        out.newHeaderCell(Localizer.getString("xls_export.work_center"));

        out.newHeaderCell(Localizer.getString("xls_export.qty"));
        out.newHeaderCell(Localizer.getString("xls_export.setup_time"));
        out.newHeaderCell(Localizer.getString("xls_export.brutto_manuf_time"));
        out.newHeaderCell(Localizer.getString("xls_export.netto_manuf_time"));

        out.newHeaderCell(Localizer.getString("xls_export.brutto_start"));
        out.newHeaderCell(Localizer.getString("xls_export.netto_start"));
        out.newHeaderCell(Localizer.getString("xls_export.end"));
        out.newHeaderCell(Localizer.getString("xls_export.fixed"));

        out.newHeaderCell(Localizer.getString("xls_export.gor_rd"));
        out.newHeaderCell(Localizer.getString("xls_export.gor_dd"));

        writePropertyHeaders(out, pdefs);

        List<GeneralizedOrderRequest> gors = ExporterUtils.gorsForExport(superplan,
                superplan.getGors(), fixationOnly, true);

        for (GeneralizedOrderRequest gor : gors) {

            long gorStart = gor.getStartDate();
            long gorEnd = gor.getEndDate();
            // Outside fixation-only mode, an order is skipped when it ends at or before from, or
            // starts at or after to. An invalid date never excludes the order. With from=100 and
            // to=200, an order ending at 100 is skipped and one ending at 101 is kept.
            if (!fixationOnly && (
                    (GeneralizedRequest.isDateValid(gorEnd) && gorEnd <= from)
                    || (GeneralizedRequest.isDateValid(gorStart) && gorStart >= to)))
                continue;

            for (GeneralizedActionRequest gar : gor.getGars()) {
                // The step counter restarts at 1 for each action request and counts its activities
                // in iteration order.
                int step = 1;
                for (ActionActivity aa : gar.getActivities()) {
                    // The first element is used as the total setup time, and the second as the
                    // start of the first rebuild preceding the activity.
                    Tuple<Long, Long> aaContext = ExporterUtils.computeRebuildTime(superplan.getPlan(), aa);
                    long totalSetupTime = aaContext.getFirst();
                    long firstRebuildStart = aaContext.getSecond();

                    out.newRow();

                    out.newStringCell(gor.getId(), null);
                    out.newStringCell(gor.getProduct().getName(), null);
                    out.newStringCell(gor.getDescription(), null);

                    out.newStringCell(gor.getState().getLabel(), null);
                    out.newIntegerCell((long) gor.getPriority(), null);
                    out.newStringCell(safeGetName(gor.getSelectedActiongram()), null);

                    out.newStringCell(gar.getAction().getName(), null);
                    out.newIntegerCell((long) step++, null);
                    out.newStringCell(aa.getWorkplace().getName(), null);

                    out.newFloatCell(aa.getQty(), null);
                    // Millisecond values become fractional hours here, so 1,800,000 ms of setup is
                    // written as 0.5.
                    out.newFloatCell(totalSetupTime / 1000.0 / 3600.0, null);
                    // Brutto time is netto duration plus setup: 3,600,000 ms of work with
                    // 1,800,000 ms of setup gives 1.5.
                    out.newFloatCell((aa.getDuration() + totalSetupTime) / 1000.0 / 3600.0, null);
                    out.newFloatCell(aa.getDuration() / 1000.0 / 3600.0, null);

                    // Brutto start is the first rebuild's start and netto start is the activity's
                    // own start, so the two differ by the setup preceding the activity.
                    out.newDatetimeCell(firstRebuildStart, null);
                    out.newDatetimeCell(aa.getStart(), null);
                    out.newDatetimeCell(aa.getEnd(), null);
                    out.newBooleanCell(safeIsFixed(aa.getStart(), superplan.getFixationDate()), null);

                    out.newDatetimeCell(gor.getReleaseDate(), null);
                    out.newDatetimeCell(gor.getDueDate(), null);

                    writerPropertyValues(out, pdefs, gor);
                }
            }
        }
    }

    /**
     * Columns: work center, start, end, type, id, product, alternative, operation, qty, action
     * type, rebuild target, fixed, release, due, then properties. Each row writer fills or pads
     * exactly these positions.
     */
    private void writeScheduleSheet(Superplan superplan, long from, long to, TableWriter out) {
        out.newSheet(Localizer.getString("xls_export.work_queues"));
        Iterable<PropertyDefinition> pdefs = superplan.getShopConf().getPropertyDefinitionsFor(GeneralizedOrderRequest.class);

        out.newRow();
        out.newHeaderCell(Localizer.getString("xls_export.work_center"));
        out.newHeaderCell(Localizer.getString("xls_export.start"));
        out.newHeaderCell(Localizer.getString("xls_export.end"));

        out.newHeaderCell(Localizer.getString("xls_export.type"));

        out.newHeaderCell(Localizer.getString("xls_export.id"));
        out.newHeaderCell(Localizer.getString("xls_export.product"));
        out.newHeaderCell(Localizer.getString("xls_export.alternative"));

        out.newHeaderCell(Localizer.getString("xls_export.operation_no"));
        out.newHeaderCell(Localizer.getString("xls_export.qty"));
        out.newHeaderCell(Localizer.getString("xls_export.action_type"));

        out.newHeaderCell(Localizer.getString("xls_export.rebuild_to"));
        out.newHeaderCell(Localizer.getString("xls_export.fixed"));

        out.newHeaderCell(Localizer.getString("xls_export.gor_rd"));
        out.newHeaderCell(Localizer.getString("xls_export.gor_dd"));

        writePropertyHeaders(out, pdefs);

        for (WorkplaceSchedule wps : superplan.getPlan().getWorkplaceSchedules()) {
            Iterator<WorkplaceActivity> wai = wps.forwardIterator(from, true);

            while (wai.hasNext()) {
                WorkplaceActivity wa = wai.next();
                // The loop stops at the first activity starting at or after to, and no later
                // activity of that workplace is examined.
                if (wa.getStart() >= to)
                    break;

                // Offline periods are listed only when they carry a note.
                if (wa instanceof OfflineActivity && !((OfflineActivity) wa).hasNote())
                    continue;

                // Activities of any other type produce no row.
                if (wa instanceof ActionActivity)
                    writeScheduleRow((ActionActivity) wa, superplan.getFixationDate(), pdefs, out);
                else if (wa instanceof CumulativeWorkplaceActivity)
                    writeScheduleRow((CumulativeWorkplaceActivity) wa, superplan.getFixationDate(), pdefs, out);
                else if (wa instanceof RebuildActivity)
                    writeScheduleRow((RebuildActivity) wa, superplan.getFixationDate(), out);
                else if (wa instanceof OfflineActivity)
                    writeScheduleRow((OfflineActivity) wa, superplan.getFixationDate(), out);
            }
        }
    }

    /**
     * The action's rebuild type goes in the action-type column, and the rebuild-target column is
     * left empty.
     */
    private void writeScheduleRow(ActionActivity aa,  long fixationDate,
                    Iterable<PropertyDefinition> pdefs, TableWriter out) {
        GeneralizedActionRequest gar = aa.getGar();
        // The parent is cast to GeneralizedOrderRequest, so a request whose parent is another kind
        // throws ClassCastException here.
        GeneralizedOrderRequest gor = (GeneralizedOrderRequest) gar.getParent();

        out.newRow();

        out.newStringCell(aa.getWorkplace().getName(), null);
        out.newDatetimeCell(aa.getStart(), null);
        out.newDatetimeCell(aa.getEnd(), null);
        out.newStringCell(Localizer.getString("xls_export.type.ActionActivity"), null);

        out.newStringCell(gor.getId(), null);
        out.newStringCell(gor.getProduct().getName(), null);
        out.newStringCell(safeGetName(gor.getSelectedActiongram()), null);

        out.newStringCell(gar.getAction().getName(), null);
        out.newFloatCell(aa.getQty(), null);
        out.newStringCell(gar.getAction().getRebuildType(), null);

        out.newEmptyCell(null);
        out.newBooleanCell(safeIsFixed(aa.getStart(), fixationDate), null);

        out.newDatetimeCell(gor.getReleaseDate(), null);
        out.newDatetimeCell(gor.getDueDate(), null);

        writerPropertyValues(out, pdefs, gor);
    }

    /**
     * Writes a summary row labelled with the count of contained activities, for example "label
     * (3):". Five empty cells skip id through qty, and the cumulation type lands in the
     * action-type column. The summary carries no release, due or property cells, so it is shorter
     * than other rows. One full action row per contained activity then follows beneath it.
     */
    private void writeScheduleRow(CumulativeWorkplaceActivity cwa, long fixationDate,
                Iterable<PropertyDefinition> pdefs, TableWriter out) {
        out.newRow();

        out.newStringCell(cwa.getWorkplace().getName(), null);
        out.newDatetimeCell(cwa.getStart(), null);
        out.newDatetimeCell(cwa.getEnd(), null);

        out.newStringCell(String.format("%s (%d):", Localizer.getString("xls_export.type.CumulativeWorkplaceActivity"),
                cwa.getActionActivities().size()), null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);

        out.newStringCell(cwa.getCumulationType(), null);
        out.newEmptyCell(null);
        out.newBooleanCell(safeIsFixed(cwa.getStart(), fixationDate), null);

        for (ActionActivity aa : cwa.getActionActivities())
            writeScheduleRow(aa, fixationDate, pdefs, out);
    }

    /**
     * Shares the first three columns with the other rows. The remaining cells come from
     * writeScheduleCells.
     */
    private void writeScheduleRow(RebuildActivity ra, long fixationDate, TableWriter out) {
        out.newRow();

        out.newStringCell(ra.getWorkplace().getName(), null);
        out.newDatetimeCell(ra.getStart(), null);
        out.newDatetimeCell(ra.getEnd(), null);

        writeScheduleCells(ra, fixationDate, out);
    }

    /**
     * Same layout as the rebuild row: workplace, start and end first, then the type-specific
     * cells.
     */
    private void writeScheduleRow(OfflineActivity oa, long fixationDate, TableWriter out) {
        out.newRow();

        out.newStringCell(oa.getWorkplace().getName(), null);
        out.newDatetimeCell(oa.getStart(), null);
        out.newDatetimeCell(oa.getEnd(), null);

        writeScheduleCells(oa, fixationDate, out);
    }

    /**
     * Six empty cells skip id through action type, so the rebuild target falls under the
     * rebuild-target header. No release, due or property cells are written.
     */
    private void writeScheduleCells(RebuildActivity ra, long fixationDate, TableWriter out) {
        out.newStringCell(Localizer.getString("xls_export.type.RebuildActivity"), null);

        out.newEmptyCell(null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);

        out.newEmptyCell(null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);

        out.newStringCell(ra.getTo(), null);
        out.newBooleanCell(safeIsFixed(ra.getStart(), fixationDate), null);
    }

    /**
     * The note occupies the id column right after the type. Six empty cells follow so that the
     * fixed flag stays in its column.
     */
    private void writeScheduleCells(OfflineActivity oa, long fixationDate, TableWriter out) {
        out.newStringCell(Localizer.getString("xls_export.type.OfflineActivity"), null);

        out.newStringCell(oa.getNote(), null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);

        out.newEmptyCell(null);
        out.newEmptyCell(null);
        out.newEmptyCell(null);

        out.newEmptyCell(null);
        out.newBooleanCell(safeIsFixed(oa.getStart(), fixationDate), null);
    }

    private void writePropertyHeaders(TableWriter out, Iterable<PropertyDefinition> pdefs) {
        for (PropertyDefinition pdef : pdefs)
            out.newHeaderCell(pdef.getLabel());
    }

    /**
     * Writes exactly one cell per definition, even when the value is null, so the columns never
     * shift. Each value is cast according to the declared type, so a stored value of a different
     * class throws ClassCastException. Types not matched by a case fall back to toString.
     */
    private void writerPropertyValues(TableWriter out, Iterable<PropertyDefinition> pdefs, Propertized entity) {
        for (PropertyDefinition pd : pdefs) {
            Object value = entity.getProperty(pd);
            if (value == null) {
                out.newEmptyCell(null);
                continue;
            }

            switch (pd.getType()) {
                case BOOLEAN: out.newBooleanCell((Boolean) value, null); break;
                case DATETIME: out.newDatetimeCell((Long) value, null); break;
                case DOUBLE: out.newFloatCell((Double) value, null); break;
                case LONG: out.newIntegerCell((Long) value, null); break;
                case STRING: out.newStringCell((String) value, null); break;
                case DURATION: out.newDurationInHourCell((Long) value, null); break;
                default: out.newStringCell(value.toString(), null);
            }
        }
    }

    /**
     * Returns false for a null or invalid date on either side. The comparison is strict, so an
     * activity starting exactly at the fixation date is not fixed.
     */
    private boolean safeIsFixed(Long date, Long fixationDate) {
        if (date == null || fixationDate == null)
            return false;
        return GeneralizedRequest.isDateValid(date) && GeneralizedRequest.isDateValid(fixationDate) ?
                date < fixationDate : false;
    }

    /**
     * A missing actiongram yields a null string cell rather than an exception.
     */
    private String safeGetName(Actiongram actiongram) {
        if (actiongram == null)
            return null;
        return actiongram.getName();
    }
}
