package cz.dalteza.inplan.report.computer;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.report.result.WorkplaceUsageResult;
import cz.dalteza.inplan.report.result.WorkplaceUsageTableRow;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes workplace usage reports.
 */
public class WorkplaceUsageComputer extends AbstractReportComputer
        <WorkplaceUsageResult> {

    /** Time scale factor (ms to hour). */
    private static final double COST_TIME_UNIT = 3600000;

    /** Workplace production cost property. */
    private static final String COST_PRODUCTION_PROPERTY = "cost_production";

    /** Workplace rebuild cost property. */
    private static final String COST_REBUILD_PROPERTY = "cost_rebuild";

    /** Class logger. */
    private static final Logger LOG = LoggerFactory.getLogger(
            WorkplaceUsageComputer.class);

    /** Start date. */
    private long startDate = 0;

    /** End date. */
    private long endDate = 0;

    /** Workplace grouping switch. */
    private boolean grouping = false;

    /** Computation of the past production. */
    private boolean computePast = false;

    /**
     * Sets the start and end date.
     *
     * @param startDate the start date for a report
     * @param endDate the end date for a report
     */
    public void setDates(long startDate, long endDate) {
        // The fields are assigned before validation, so rejected dates stay stored after the
        // exception. compute() checks them again and returns null.
        this.startDate = startDate;
        this.endDate = endDate;

        if (!GeneralizedRequest.isDateValid(this.startDate) || !GeneralizedRequest.isDateValid(this.endDate)) {
            LOG.warn("Invalid dates.");
            throw new IllegalArgumentException();
        }

        if (this.startDate >= this.endDate) {
            LOG.warn("End date must be higher than the start date.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the workplace grouping switch.
     *
     * @param grouping do an island grouping of shop workplaces
     */
    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    /**
     * Sets the computation of the past production.
     *
     * @param computePast do a computation of the past production
     */
    public void setComputePast(boolean computePast) {
        this.computePast = computePast;
    }

    /**
     * Computes the main result - a list of usage rows, one row per
     * workplace, or one per capability island when grouping is on.
     *
     * @param superplan the superplan for report
     * @return the result for a workplace usage report
     */
    @Override
    public WorkplaceUsageResult compute(Superplan superplan) {
        // Zero is the unset default, so no report is computed until setDates succeeds.
        if (startDate == 0 || endDate == 0) {
            return null;
        }

        if (!GeneralizedRequest.isDateValid(startDate)
                || !GeneralizedRequest.isDateValid(endDate)) {
            return null;
        }

        if (startDate >= endDate) {
            return null;
        }

        ShopConfiguration conf = superplan.getShopConf();
        // This is the report length in ms. For example, one day gives 86,400,000.
        long total = endDate - startDate;

        List<WorkplaceUsageTableRow> rows = new ArrayList<>();
        if (grouping) {
            LOG.debug("Computing capability islands...");
            LOG.debug("Creating rows for each island...");

            for (CapabilityIsland island : conf.getIslands()) {
                WorkplaceUsageTableRow row = createIslandRow(
                        superplan.getPlan(), island, startDate, endDate,
                        total, computePast);
                rows.add(row);
            }
        } else {
            LOG.debug("Creating rows for each workplace...");

            for (Workplace workplace : superplan.getShopConf().
                    getWorkplaces()) {

                WorkplaceUsageTableRow row = createWorkplaceRow(
                        superplan.getPlan(), workplace, startDate,
                        endDate, total, computePast);
                rows.add(row);
            }
        }

        // Rows are ordered by the natural ordering of WorkplaceUsageTableRow, for islands and
        // workplaces alike.
        Collections.sort(rows);

        return new WorkplaceUsageResult(Collections.unmodifiableList(rows));
    }

    /**
     * Creates an island row.
     * @param plan the current schedule
     * @param island the computed capability island
     * @param startDate the start date of a report
     * @param endDate the end date of a report
     * @param total the duration of a report
     * @param computePast compute the past production
     * @return computed island row
     */
    private static WorkplaceUsageTableRow createIslandRow(Plan plan,
            CapabilityIsland island, long startDate, long endDate,
            long total, boolean computePast) {
        // total2 is the island capacity: the report length times the number of workplaces. For
        // example, 3 workplaces over an 8 h report give 24 h.
        long total2 = 0;
        long production = 0;
        long pastProduction = 0;
        double productionCost = 0;
        long rebuild = 0;
        long pastRebuild = 0;
        double rebuildCost = 0;
        long offline = 0;
        long waiting = 0;
        int gors = 0;

        for (Workplace workplace : island.getWorkplaces()) {
            WorkplaceUsageTableRow row = createWorkplaceRow(
                    plan, workplace, startDate, endDate, total, computePast);

            total2 += total;
            production += row.getProductionTime();
            pastProduction += row.getPastProductionTime();
            productionCost += row.getProductionCost();
            rebuild += row.getRebuildTime();
            pastRebuild += row.getPastRebuildTime();
            rebuildCost += row.getRebuildCost();
            offline += row.getOfflineTime();
            waiting += row.getWaitingTime();
            // Counts are summed per workplace, so an order request used on two workplaces of the
            // island is counted twice.
            gors += row.getGorCount();
        }

        return new WorkplaceUsageTableRow(
                island, total2, production, pastProduction,
                rebuild, pastRebuild, offline,
                waiting, gors, productionCost, rebuildCost);
    }

    /**
     * Creates a workplace row.
     * @param plan the current schedule
     * @param workplace the computed workplace
     * @param startDate the start date of a report
     * @param endDate the end date of a report
     * @param total the duration of a report
     * @param computePast compute the past production
     * @return computed workplace row
     */
    private static WorkplaceUsageTableRow createWorkplaceRow(Plan plan,
            Workplace workplace, long startDate, long endDate, long total,
            boolean computePast) {
        long production = 0;
        long pastProduction = 0;
        long rebuild = 0;
        long pastRebuild = 0;
        long offline = 0;
        long waiting = 0;

        Set<GeneralizedOrderRequest> gors = new HashSet<>();
        Set<GeneralizedActionRequest> gars = new HashSet<>();

        for (WorkplaceActivity activity : plan.getWorkplaceSchedule(
                workplace).activities()) {
            // Only the part of the activity inside the report window counts as current time.
            long duration = ReportUtilities.getOverlap(
                    startDate, endDate, activity.getStart(), activity.getEnd());
            // For an activity starting before the window, everything outside the overlap counts as
            // past. That includes any tail after endDate. Example: activity 10:00–14:00, report
            // 12:00–18:00 gives duration 2 h and past 2 h. An activity wholly before startDate
            // gives duration 0 and its full length as past.
            long pastDuration = (activity.getStart() < startDate)
                    ? activity.getDuration() - duration : 0;

            // Activities outside the window add no current time, order requests or action
            // requests. They can still add past time below.
            if (duration > 0) {
                if (activity instanceof OfflineActivity) {
                    offline += duration;
                } else if (activity instanceof ActionActivity) {
                    production += duration;
                    gors.add(((ActionActivity) activity)
                            .getNearestGor());
                    gars.add(((ActionActivity) activity).getGar());
                } else if (activity instanceof CumulativeWorkplaceActivity) {
                    // Cumulative activities are weighted by consumption. For example, 0.5 over 2 h
                    // adds 1 h. If the product is fractional, the compound assignment truncates it
                    // to a long.
                    production += ((CumulativeWorkplaceActivity) activity)
                            .getConsumption() * duration;

                    for (ActionActivity aa :
                            ((CumulativeWorkplaceActivity) activity)
                            .getActionActivities()) {
                        gors.add(aa.getNearestGor());
                        gars.add(aa.getGar());
                    }
                } else if (activity instanceof RebuildActivity) {
                    rebuild += duration;
                }
            }

            // Offline and waiting time have no past counterpart. Only production and rebuild are
            // tracked.
            if (computePast && pastDuration > 0) {
                if (activity instanceof ActionActivity) {
                    pastProduction += pastDuration;
                } else if (activity instanceof CumulativeWorkplaceActivity) {
                    pastProduction += ((CumulativeWorkplaceActivity) activity)
                            .getConsumption() * pastDuration;
                } else if (activity instanceof RebuildActivity) {
                    pastRebuild += pastDuration;
                }
            }
        }

        // Waiting time is summed over the distinct action requests touched in the window. An
        // action request with no mapped predecessor passes null, as Map.get returns for a missing
        // key.
        Map<GeneralizedActionRequest, GeneralizedActionRequest> prevGars
            = ReportUtilities.findPreviousGars(gars);

        for (GeneralizedActionRequest gar : gars) {
            waiting += ReportUtilities.getWaitingTime(gar, prevGars.get(gar));
        }

        // The rate defaults to 1 per hour when the property is missing or not a Number.
        double productionCostPerUnit = 1;
        double rebuildCostPerUnit = 1;
        double unitSize = COST_TIME_UNIT;

        Object pc = workplace.getProperty(COST_PRODUCTION_PROPERTY);
        Object rc = workplace.getProperty(COST_REBUILD_PROPERTY);

        if (pc instanceof Number) {
            productionCostPerUnit = ((Number) pc).doubleValue();
        }

        if (rc instanceof Number) {
            rebuildCostPerUnit = ((Number) rc).doubleValue();
        }


        // Cost is the rate times hours, using double division by unitSize. For example, 5,400,000
        // ms is 1.5 h, which at rate 20 gives 30.
        return new WorkplaceUsageTableRow(workplace, total, production,
                pastProduction, rebuild, pastRebuild, offline, waiting,
                gors.size(),
                productionCostPerUnit * (production / unitSize),
                rebuildCostPerUnit * (rebuild / unitSize));
    }
}
