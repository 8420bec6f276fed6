package cz.dalteza.inplan.report.computer;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.report.CapacityUsageDateMode;
import cz.dalteza.inplan.report.CapacityUsageRebuildMode;
import cz.dalteza.inplan.report.CapacityUsageWrapper;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.report.result.CapacityUsageCapabilityTableRow;
import cz.dalteza.inplan.report.result.CapacityUsageGorTableRow;
import cz.dalteza.inplan.report.result.CapacityUsageResult;
import cz.dalteza.inplan.report.result.CapacityUsageResultRows;
import cz.dalteza.inplan.report.result.CapacityUsageTableRow;
import cz.dalteza.inplan.report.result.CapacityUsageWorkplaceTableRow;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.CalendarHelper;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.TimeSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computer for creating a report with capacity data.
 */
public class CapacityUsageComputer extends AbstractReportComputer<CapacityUsageResult> {

    private static final Logger LOG = LoggerFactory.getLogger(CapacityUsageComputer.class);

    /**
     * Start date of the interval to compute.
     */
    private long startDate = 0;
    /**
     * End date of the interval to compute.
     */
    private long endDate = 0;
    /**
     * Rebuild mode for rebuild work.
     */
    private CapacityUsageRebuildMode rebuildMode = CapacityUsageRebuildMode.NO_REBUILD;
    /**
     * Date mode for capacity report.
     */
    private CapacityUsageDateMode dateMode = CapacityUsageDateMode.DUE_DATE;
    /**
     * Show island with negative capacity only?
     */
    private boolean negativeOnly = false;
    /**
     * Show GORs selected for scheduling only?
     */
    private boolean selectedOnly = false;
    /**
     * Include GORs whose selected dates are prior to the begin of the selected date range.
     */
    private boolean includeEarlyGors = false;

    /**
     * Gives the report's interval to compute.
     *
     * @param startDate begin of the interval to compute
     * @param endDate   end of the interval to compute
     */
    public void setDates(final long startDate, final long endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        LOG.debug("Start date: " + Formatter.formatMediumDateTime(startDate));
        LOG.debug("End date: " + Formatter.formatMediumDateTime(endDate));
        // Both dates must pass isDateValid and the start must be strictly before the end; equal
        // dates are rejected as well.
        if (!GeneralizedRequest.isDateValid(this.startDate) || !GeneralizedRequest.isDateValid(this.endDate)) {
            LOG.warn("Invalid dates.");
            throw new IllegalArgumentException();
        } else if (this.startDate >= this.endDate) {
            LOG.warn("End date must be higher than the start date.");
            throw new IllegalArgumentException();
        }
    }

    /**
     * Gives the rebuild mode which should be used for the report.
     *
     * @param mode rebuild mode to use
     */
    public void setRebuildMode(final CapacityUsageRebuildMode mode) {
        this.rebuildMode = mode;
    }

    /**
     * Gives the date mode which should be used for the report.
     *
     * @param mode date mode to use for the report
     */
    public void setDateMode(final CapacityUsageDateMode mode) {
        this.dateMode = mode;
    }

    /**
     * Gives several boolean flags which should be used to compute the report.
     *
     * @param showNegativeOnly shows negative islands only?
     * @param showSelectedOnly show material requests selected for scheduling only?
     * @param includeEarlyGors include material requests selected before report's start date
     *                         (still limited to end date)
     */
    public void setFlags(final boolean showNegativeOnly, final boolean showSelectedOnly, final boolean includeEarlyGors) {
        this.negativeOnly = showNegativeOnly;
        this.selectedOnly = showSelectedOnly;
        this.includeEarlyGors = includeEarlyGors;
    }

    /**
     * Returns null instead of throwing when the dates are still at their 0 default, fail
     * isDateValid, are not strictly increasing, or no rebuild mode is set. Capacity must be given
     * and taken before the rows are built, because each row reads the island events the wrapper
     * has accumulated.
     */
    @Override
    public CapacityUsageResult compute(final Superplan superplan) {
        // Check.
        if (this.startDate == 0 || this.endDate == 0) {
            LOG.warn("Unset start date or end date.");
            return null;
        }
        if (!GeneralizedRequest.isDateValid(this.startDate) || !GeneralizedRequest.isDateValid(this.endDate)) {
            LOG.warn("Invalid start date or end date.");
            return null;
        }
        if (this.startDate >= this.endDate) {
            LOG.warn("Start date must not be later than end date.");
            return null;
        }
        if (this.rebuildMode == null) {
            LOG.warn("No rebuild mode chosen.");
            return null;
        }

        // Get the configuration.
        final ShopConfiguration config = superplan.getShopConf();

        // Create wrapper object.
        LOG.debug("Creating the main wrapper object...");
        final CapacityUsageWrapper wrapper = new CapacityUsageWrapper(config);

        // Give capacity from workplaces.
        LOG.debug("Giving capacity...");
        giveCapacity(superplan, wrapper, this.startDate, this.endDate);

        // Prepare GORs to consider.
        final List<GeneralizedOrderRequest> gors = new ArrayList<>();
        // A new list is filled in both branches because takeCapacity sorts it in place; passing
        // superplan.getGors() on directly would hand the superplan's own collection to that sort.
        if (this.selectedOnly) {
            for (GeneralizedOrderRequest g : superplan.getGors()) {
                if (g.isUserSelected()) gors.add(g);
            }
        } else {
            gors.addAll(superplan.getGors());
        }

        // Take capacity from material requests.
        LOG.debug("Taking capacity...");
        takeCapacity(superplan.getSDGraph(), gors, wrapper,
                this.includeEarlyGors, this.startDate, this.endDate, this.rebuildMode, this.dateMode);

        // Convert to result rows.
        LOG.debug("Converting to rows...");
        final List<CapacityUsageTableRow> rows = new ArrayList<>(100);
        final CapacityUsageResultRows dependentData = new CapacityUsageResultRows();
        for (final CapabilityIsland island : wrapper.getIslands()) {
            // An island whose events are not negative within [startDate, endDate] is dropped
            // together with all its capability, workplace and GOR subrows.
            if (this.negativeOnly && !wrapper.getIslandEvents(island).isNegative(startDate, endDate)) continue;

            final CapacityUsageTableRow row = new CapacityUsageTableRow(island, wrapper.getIslandEvents(island));
            rows.add(row);
            dependentData.putCapabilityRows(row, createCapabilityRows(row, wrapper));
            dependentData.putWorkplaceRows(row, createWorkplaceRows(row));
            dependentData.putGorRows(row, createGorRows(row, wrapper));
        }

        // Sort.
        Collections.sort(rows);
        // Subrows are sorted only once, after every island has been added.
        dependentData.sort();

        // Create result.
        return new CapacityUsageResult(rows, dependentData);
    }

    /**
     * Gives capacity from workplaces to the wrapper.
     *
     * @param superplan wrapper's superplan
     * @param wrapper   wrapper to give capacity to
     * @param startDate begin of the interval to give capacity for
     * @param endDate   end of the interval to give capacity for
     */
    private static void giveCapacity(final Superplan superplan, final CapacityUsageWrapper wrapper,
                                     final long startDate, final long endDate) {
        LOG.debug("Giving capacity to workplaces...");
        // Online time is added per capability for every workplace offering it, so a workplace with
        // several capabilities counts in full toward each of them. Each span from splitAtMidnight
        // is recorded under its start time, so capacity is kept per day piece rather than as one
        // total for the interval.
        for (final String cap : wrapper.getAllCapabilities()) {
            for (final Workplace w : superplan.getShopConf().getWorkplaces(cap)) {
                for (final TimeSpan s : CalendarHelper.splitAtMidnight(startDate, endDate)) {
                    final long onlineTime = ReportUtilities.getWorkplaceOnlineTime(superplan.getPlan(), w, s.getStart(), s.getEnd());
                    wrapper.addCapacity(w, cap, s.getStart(), onlineTime);
                }
            }
        }
        LOG.debug("Giving capacity to capability islands...");
        // Island capacity is accumulated separately from capability capacity: the same online time
        // of a workplace is added again here for each island that contains it.
        for (final CapabilityIsland i : wrapper.getIslands()) {
            for (final Workplace w : i.getWorkplaces()) {
                for (final TimeSpan s : CalendarHelper.splitAtMidnight(startDate, endDate)) {
                    final long onlineTime = ReportUtilities.getWorkplaceOnlineTime(superplan.getPlan(), w, s.getStart(), s.getEnd());
                    wrapper.addCapacity(w, i, s.getStart(), onlineTime);
                }
            }
        }
    }

    /**
     * Takes capacity from material requests and puts it to the wrapper.
     *
     * @param sdg             dependency graph to get fully computed material request information from
     * @param gors            material requests to process
     * @param wrapper         wrapper to put in/take out the capacity
     * @param includeEarlyGors include material requests selected before report's start date
     * @param startDate       begin of the interval to give capacity for
     * @param endDate         end of the interval to give capacity for
     * @param rebuildMode     how to account time rebuilds in the report
     * @param dateMode        date mode for the report
     */
    private static void takeCapacity(final StoreDependencyGraph sdg, final List<GeneralizedOrderRequest> gors,
                                     final CapacityUsageWrapper wrapper,
                                     final boolean includeEarlyGors, final long startDate, final long endDate,
                                     final CapacityUsageRebuildMode rebuildMode, final CapacityUsageDateMode dateMode) {
        // Shared across all GORs, so in MINIMAL_REBUILD each rebuild type is charged at most once
        // for the whole report.
        final Set<String> doneRebuildTypes = Sets.newHashSet();
        // Sorts the caller's list in place. The order decides which GOR pays the single
        // MINIMAL_REBUILD charge: the first qualifying GOR by due date, even in MATERIAL_DATE
        // mode.
        gors.sort(Comparator.comparingLong(GeneralizedRequest::getDueDate));
        for (final GeneralizedOrderRequest gor : gors) {

            // Date to consider depends on the report's date mode.
            final long gorDate;
            // Any mode other than the two handled ends in IndexOutOfBoundsException.
            switch (dateMode) {
                case DUE_DATE:
                    gorDate = gor.getDueDate();
                    break;
                case MATERIAL_DATE:
                    final long materialDate = sdg.getNode(gor).getMatprodPreparedTime();
                    // -1 means the material preparation time is unknown
                    if (materialDate == -1L) {
                        // An unknown preparation time falls back to the release date, not the due
                        // date.
                        gorDate = gor.getReleaseDate();
                    } else {
                        gorDate = materialDate;
                    }
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }

            // The window is inclusive at both ends, so a GOR dated exactly startDate or endDate is
            // kept. With includeEarlyGors anything before startDate is kept too, but never
            // anything after endDate.
            if (gorDate > endDate) continue;
            if (!includeEarlyGors && gorDate < startDate) continue;
            LOG.debug("Taking capacity and processing GOR: " + gor.getId());

            // Take capacity from the actiongram.
            Actiongram alternative = ReportUtilities.getBestActiongram(gor);
            // Only the best actiongram is charged; other alternatives of the GOR add no load.
            for (final Action action : alternative.getActions()) {
                final GeneralizedActionRequest gar = gor.getGar(action.getName());

                // Get quantity.
                final double qtyCompleted;
                final double qty;
                // Without an action request for this action name, the whole GOR quantity is
                // treated as still to do.
                if (gar == null) {
                    qtyCompleted = 0;
                    qty = gor.getRequestedQty();
                } else {
                    qtyCompleted = gar.getCompletedQty();
                    qty = gar.getRequestedQty();
                }
                // Clamped so over-completion gives no negative load, e.g. requested 10 and
                // completed 12 gives 0 remaining instead of -2.
                final double qtyRemaining = Math.max(0, qty - qtyCompleted);
                double capacityTaken = action.normtime(qtyRemaining);

                // Account the rebuild taken capacity.
                if (capacityTaken > 1e-7) {
                    // There is no default branch: a mode not listed adds no rebuild time.
                    switch (rebuildMode) {
                        case NO_REBUILD:
                            break;
                        case MINIMAL_REBUILD:
                            if (!doneRebuildTypes.contains(action.getRebuildType())) {
                                capacityTaken += gor.getSuperplan().getShopConf().getMaxRebuildTime(action);
                                doneRebuildTypes.add(action.getRebuildType());
                            }
                            break;
                        case FULL_REBUILD:
                            capacityTaken += gor.getSuperplan().getShopConf().getMaxRebuildTime(action);
                            break;
                    }
                }

                // Perform the taking.
                wrapper.takeCapacity(action.getCapabilityReq(), gorDate, capacityTaken, gor);
            }
        }
    }

    /**
     * Create report subtable rows for capabilities held by an island.
     *
     * @param row     whose capabilities to get
     * @param wrapper wrapper to use to get the capabilities from
     * @return the created rows
     */
    private static List<CapacityUsageCapabilityTableRow> createCapabilityRows(final CapacityUsageTableRow row, final CapacityUsageWrapper wrapper) {
        final List<CapacityUsageCapabilityTableRow> rows = new ArrayList<>();
        for (final String cap : row.getIsland().getCapabilities()) {
            rows.add(new CapacityUsageCapabilityTableRow(cap, wrapper.getCapabilityEvents(cap)));
        }
        return rows;
    }

    /**
     * Create report subtable rows for workplaces belonging to an island.
     *
     * @param row whose workplaces to get
     * @return the created rows
     */
    private static List<CapacityUsageWorkplaceTableRow> createWorkplaceRows(final CapacityUsageTableRow row) {
        final List<CapacityUsageWorkplaceTableRow> rows = new ArrayList<>();
        for (final Workplace w : row.getIsland().getWorkplaces()) {
            rows.add(new CapacityUsageWorkplaceTableRow(w.getName(), w.getDescription()));
        }
        return rows;
    }

    /**
     * Create report subtable rows for material requests affecting an island.
     *
     * @param row     whose material requests to get
     * @param wrapper wrapper to use to get material requests from
     * @return the created rows
     */
    private static List<CapacityUsageGorTableRow> createGorRows(final CapacityUsageTableRow row, final CapacityUsageWrapper wrapper) {
        final List<CapacityUsageGorTableRow> rows = new ArrayList<>();
        for (final GeneralizedOrderRequest gor : wrapper.getIslandGors(row.getIsland())) {
            final long gorCapacityUsed = wrapper.getGorCapacityUsed(row.getIsland(), gor);
            // The ratio uses double division: with zero free capacity it becomes Infinity, or NaN
            // when this GOR used nothing either.
            final long availableCapacity = row.getCapacityFree();
            rows.add(new CapacityUsageGorTableRow(gor, asString(wrapper.getGorCapabilities(row.getIsland(), gor)),
                    gorCapacityUsed, (double) gorCapacityUsed / availableCapacity));
        }
        return rows;
    }

    /**
     * Gives string representation of the given list of capabilities.
     *
     * @param capabilities capabilities to serialize
     * @return the serialized capabilities
     */
    private static String asString(Collection<String> capabilities) {
        // An empty collection prints as "~"; otherwise a sorted copy prints like [A, B], so the
        // text does not depend on the collection's order.
        if (capabilities.isEmpty()) {
            return "~";
        }
        List<String> result = new ArrayList<>(capabilities);
        Collections.sort(result);
        return result.toString();
    }
}
