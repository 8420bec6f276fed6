package cz.dalteza.inplan.report.computer;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.report.result.WorkplaceUsageInTimePlanTableRow;
import cz.dalteza.inplan.report.result.WorkplaceUsageInTimeResult;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Colorer;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.StackedBarColumnFloorTpModel;
import cz.dalteza.inplan.util.StackedBarColumnTpModel;
import cz.dalteza.inplan.util.StackedBarTpModel;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Tuple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Computes the result of the workplace usage in time report/plan. */
public class WorkplaceUsageInTimeComputer extends AbstractReportComputer<WorkplaceUsageInTimeResult> {

    /**
     * UNSET_DATE means no explicit start, so compute falls back to the plan's workplace time
     * bounds.
     */
    private long startDate = GeneralizedRequest.UNSET_DATE;
    private long effectiveStartDate;
    private String filter = "";
    private int granularityAmount = 1;
    private int granularityUnit = Calendar.DAY_OF_MONTH;
    private boolean useIslands = false;
    private boolean randomColor = true;
    private boolean useStaticSize = true;
    private int gorDeltaAmount = 14;
    private int gorDeltaUnit = Calendar.DAY_OF_MONTH;

    /** Method sets the starting date. Defaults to the full plan range. */
    public void setStartDate(final long date) {
        if (!GeneralizedRequest.isDateValid(date)) {
            throw new IllegalArgumentException();
        }
        startDate = date;
    }

    /** Sets the filter to use. */
    public void setFilter(final String filter) {
        // The filter is trimmed here so that a blank filter matches every workplace. A null filter
        // throws NullPointerException.
        this.filter = filter.trim();
    }

    /** Whether to collate workplaces by islands or not. */
    public void setUseIslands(boolean useIslands) {
        this.useIslands = useIslands;
    }

    /** Whether to use a static size or the bar expand to fill 100% of the column with respect to number of workplaces. */
    public void setStaticSize(boolean useStaticSize) {
        this.useStaticSize = useStaticSize;
    }

    /**
     * Sets whether the result should be colored by products (true) or by the GOR state (false). If by the GOR state,
     * this method also sets the GOR deltaAmount and a unit.
     */
    public void setGorColoring(boolean randomColor, int gorDeltaAmount, int gorDeltaUnit) {
        if (gorDeltaAmount < 1) {
            throw new IllegalArgumentException();
        }
        this.randomColor = randomColor;
        this.gorDeltaAmount = gorDeltaAmount;
        this.gorDeltaUnit = gorDeltaUnit;
    }

    /** Sets the granularity of the report as a Calendar.amount Calendar.unit. E.g. 3 DAY == a report in 3 days */
    public void setGranularity(int amount, int unit) {
        if (amount < 1) {
            throw new IllegalArgumentException();
        }
        granularityAmount = amount;
        granularityUnit = unit;
    }

    @Override
    public WorkplaceUsageInTimeResult compute(final Superplan superplan) {
        // safeguard a granularity
        if (granularityAmount < 1) {
            return null;
        }

        // get some handles
        final ShopConfiguration conf = superplan.getShopConf();
        List<WorkplaceUsageInTimePlanTableRow> data = new ArrayList<WorkplaceUsageInTimePlanTableRow>(50);

        // resolve the start date; without an explicit one the full plan range is used
        effectiveStartDate = startDate;
        if (!GeneralizedRequest.isDateValid(effectiveStartDate)) {
            TimeSpan planBounds = superplan.getPlan().getWorkplaceTimeBounds();
            // A plan with no workplace activity has no bounds, so the columns start at the current
            // time instead.
            effectiveStartDate = planBounds.equals(TimeSpan.EMPTY) ? System.currentTimeMillis() : planBounds.getStart();
        }

        // if islands, collate otherwise the islands don't make sense
        if (useIslands) {
            for (CapabilityIsland i : conf.getIslands()) {
                StackedBarTpModel lastModel = null;

                for (Workplace wp : i.getWorkplaces()) {

                    // filter
                    if (!workplacePassesFilter(wp)) {
                        continue;
                    }

                    WorkplaceSchedule schedule = superplan.getPlan().getWorkplaceSchedule(wp);
                    StackedBarTpModel newModel = process(schedule.activities());

                    if (lastModel == null) {
                        lastModel = newModel;
                    } else {
                        lastModel.mergeColumns(newModel);
                    }
                }

                // if the last model is valid, use it, otherwise just forget the island
                if (lastModel != null && !lastModel.isEmpty()) {
                    data.add(new WorkplaceUsageInTimePlanTableRow(i, lastModel));
                }
            }
        } else {

            // just generate stuff for the workplaces directly
            for (Workplace w : superplan.getShopConf().getWorkplaces()) {

                // filter
                if (!workplacePassesFilter(w)) {
                    continue;
                }

                WorkplaceSchedule schedule = superplan.getPlan().getWorkplaceSchedule(w);
                StackedBarTpModel model = process(schedule.activities());

                if (!model.isEmpty()) {
                    data.add(new WorkplaceUsageInTimePlanTableRow(w, model));
                }
            }
        }

        // The static size is the length of one granularity step measured from the epoch. For
        // example, 3 DAY_OF_MONTH gives 259,200,000 ms. A MONTH step is measured on January 1970,
        // so it always counts as 31 days (2,678,400,000 ms). The size is then scaled by the row's
        // cardinality.
        if (useStaticSize) {
            for (final WorkplaceUsageInTimePlanTableRow row : data) {
                Calendar temp = Calendar.getInstance();
                temp.setTimeInMillis(0);
                temp.add(granularityUnit, granularityAmount);
                long staticSize = temp.getTimeInMillis();
                row.getData().setStaticSize(staticSize * row.getData().getCardinality());
            }
        }

        // sort the data for consistency
        Collections.sort(data, new Comparator<WorkplaceUsageInTimePlanTableRow>() {
            public int compare(WorkplaceUsageInTimePlanTableRow o1, WorkplaceUsageInTimePlanTableRow o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });

        return new WorkplaceUsageInTimeResult(data);
    }

    /**
     * A workplace passes if its name contains the filter. The match is a case-sensitive substring
     * match.
     */
    private boolean workplacePassesFilter(final Workplace workplace) {

        // if no filter exists, everything passes
        if (filter.equals("")) {
            return true;
        }

        // workplace name is used
        if (workplace.getName().contains(filter)) {
            return true;
        }

        return false;
    }

    /**
     * Activities starting before effectiveStartDate are dropped whole, even if they run past it.
     * The others must arrive in start order. One that ends before the current column starts fails
     * the precondition in fetch.
     */
    private StackedBarTpModel process(final Iterable<WorkplaceActivity> was) {

        Walker walker = new Walker(effectiveStartDate, granularityAmount, granularityUnit, randomColor, gorDeltaAmount,
                gorDeltaUnit);

        for (WorkplaceActivity wa : was) {

            // proceed only if the start of the activity is not before the options start date
            if (wa.getStart() >= effectiveStartDate) {
                walker.fetch(wa);
            }
        }

        return walker.getResult();
    }

    /** Class walks through the activities in time and collects them into the columns of the model. */
    private static class Walker {

        private final StackedBarTpModel model = new StackedBarTpModel();
        private final GorCollector collector = new GorCollector();
        private final MiscCollector miscCollector = new MiscCollector();
        private final TimeCursor cursor;
        private final boolean randomColor;
        private final int gorDeltaAmount;
        private final int gorDeltaUnit;

        public Walker(long startDate, int granAmount, int granUnit, boolean randomColor, int gorDeltaAmount,
                int gorDeltaUnit) {
            cursor = new TimeCursor(startDate, granAmount, granUnit);
            this.randomColor = randomColor;
            this.gorDeltaAmount = gorDeltaAmount;
            this.gorDeltaUnit = gorDeltaUnit;
        }

        /** Returns model containing results. */
        public StackedBarTpModel getResult() {
            return model;
        }

        /** Adds given activity and mixes it's overlap with cursor into the model. */
        public void fetch(final WorkplaceActivity wa) {
            Preconditions.checkArgument(wa.getEnd() >= cursor.getStartDate());

            // flush and move if start of activity is greater than end of cursor
            while (wa.getStart() >= cursor.getEndDate()) {
                flushAndMove();
            }

            long overlap = ReportUtilities.getOverlap(cursor.getStartDate(), cursor.getEndDate(), wa.getStart(),
                    wa.getEnd());
            boolean flush = true;

            // The loop guarantees the activity starts before the cursor end, and the precondition
            // guarantees it does not end before the cursor start. The overlap must also be
            // strictly positive.
            Preconditions.checkState(overlap > 0);

            // process the types of activities
            if (wa instanceof ActionActivity aa) {

                // collect the gor
                GeneralizedOrderRequest g = ((ActionActivity) wa).getNearestGor();
                collector.add(g, overlap, wa.getWorkplace(), aa.getAction().getCapabilityReq());

            } else if (wa instanceof CumulativeWorkplaceActivity) {

                // compute the capacity consumed and send it to the collector
                double capacity = ((CumulativeWorkplaceActivity) wa).getConsumption() * overlap;

                // walk through the AAs
                for (ActionActivity aa : ((CumulativeWorkplaceActivity) wa).getActionActivities()) {
                    GeneralizedOrderRequest g = aa.getNearestGor();
                    collector.add(g, capacity, aa.getWorkplace(), aa.getAction().getCapabilityReq());
                }

            } else if (wa instanceof RebuildActivity) {
                miscCollector.addRebuild(overlap);

            } else if (wa instanceof OfflineActivity) {

                if (((OfflineActivity) wa).hasNote()) {
                    miscCollector.addOffline(overlap, ((OfflineActivity) wa).getNote());
                } else {
                    miscCollector.addOffline(overlap);
                }

            } else {
                // Unknown activity types add nothing. They also never continue into the following
                // columns, because the re-fetch below is skipped for them.
                flush = false;
            }

            // if the collection was flushed, but this activity is intersecting the
            // next cursor, start all over
            if (flush && wa.getEnd() > cursor.getEndDate()) {
                flushAndMove();
                fetch(wa);
            }
        }

        /** Flushes the collectors into the model and moves the cursor. */
        public void flushAndMove() {

            // generate the floors
            StackedBarColumnTpModel col = new StackedBarColumnTpModel(cursor.getStartDate(), cursor.getEndDate());

            // add the all GORs
            for (GeneralizedOrderRequest gor : collector.getGors()) {
                col.addFloor(new DefaultStackedBarColumnFloor(
                        gor,
                        randomColor ? Colorer.getGorColorByProduct(gor) : Colorer.getGorColorByState(gor,
                                gorDeltaAmount, gorDeltaUnit),
                        collector.getCapacity(gor), collector.getWorkplaces(gor), collector.getCapabilities(gor)));
            }

            // rebuilds
            if (miscCollector.getTotalRebuild() > 0) {
                col.addFloor(new DefaultStackedBarColumnFloor(Localizer.getString("report.workplace_usage_in_time."
                        + "rebuild"),
                        Colorer.REBUILD_BG_COLOR, miscCollector.getTotalRebuild()));
            }

            // add the offlines
            if (miscCollector.getTotalOffline() > 0) {
                col.addFloor(new DefaultStackedBarColumnFloor(Localizer.getString("report.workplace_usage_in_time."
                        + "offline"),
                        Colorer.OFFLINE_BG_COLOR, miscCollector.getTotalOffline()));
            }

            // notes offlines
            for (Tuple<Double, String> offline : miscCollector.getNotedOfflines()) {
                col.addFloor(new DefaultStackedBarColumnFloor(offline.getSecond(),
                        Colorer.OFFLINE_BG_COLOR, offline.getFirst()));
            }

            // flush the column
            model.addColumn(col);

            // move the cursor and clear the collectors
            collector.clear();
            miscCollector.clear();
            cursor.moveCursor();
        }
    }

    /** Class is used for collecting the GOR statistics during the building of the result. */
    private static class GorCollector {
        private final Map<GeneralizedOrderRequest, Double> box;
        private final Map<GeneralizedOrderRequest, Set<Workplace>> workplaceBox;
        private final Map<GeneralizedOrderRequest, Set<String>> capabilityBox;

        public GorCollector() {
            box = new LinkedHashMap<GeneralizedOrderRequest, Double>();
            workplaceBox = new LinkedHashMap<GeneralizedOrderRequest, Set<Workplace>>();
            capabilityBox = new LinkedHashMap<GeneralizedOrderRequest, Set<String>>();
        }

        /** Resets the collector for a next iteration. */
        public void clear() {
            box.clear();
            workplaceBox.clear();
            capabilityBox.clear();
        }

        /** Read-only getter. */
        public double getCapacity(final GeneralizedOrderRequest gor) {
            Preconditions.checkArgument(box.containsKey(gor));
            return box.get(gor);
        }

        /** Read-only getter. */
        public Set<Workplace> getWorkplaces(final GeneralizedOrderRequest gor) {
            Preconditions.checkArgument(box.containsKey(gor));
            Preconditions.checkArgument(workplaceBox.containsKey(gor));
            return Collections.unmodifiableSet(workplaceBox.get(gor));
        }

        /** Read-only getter. */
        public Set<String> getCapabilities(final GeneralizedOrderRequest gor) {
            Preconditions.checkArgument(box.containsKey(gor));
            Preconditions.checkArgument(capabilityBox.containsKey(gor));
            return Collections.unmodifiableSet(capabilityBox.get(gor));
        }

        /** Read-only getter. */
        public Set<GeneralizedOrderRequest> getGors() {
            return Collections.unmodifiableSet(box.keySet());
        }

        /** Adds given capacity, workplace and capability to the given GOR. */
        public void add(final GeneralizedOrderRequest gor, final double capacity, final Workplace workplace,
                final String capability) {
            Preconditions.checkArgument(capacity >= 0);

            // safeguard 0 about the capacity
            if (capacity == 0) {
                return;
            }

            // either add to the existing value
            if (box.containsKey(gor)) {
                box.put(gor, box.get(gor) + capacity);
                Preconditions.checkState(workplaceBox.containsKey(gor));
                Preconditions.checkState(capabilityBox.containsKey(gor));

                // or create a new ones
            } else {
                box.put(gor, capacity);
                workplaceBox.put(gor, new LinkedHashSet<Workplace>());
                capabilityBox.put(gor, new LinkedHashSet<String>());
            }

            workplaceBox.get(gor).add(workplace);
            capabilityBox.get(gor).add(capability);
        }
    }

    /**
     * Class collects miscellaneous statistics through the building of the result. Class offers a method to add a
     * offline with a note. Either all of the offlines goes through that or the plain offline goes through the simple
     * method. Notice, that the class must decide only whether to store this offline as the sum or one by one.
     */
    private static class MiscCollector {
        private long totalOffline = 0;
        private long totalRebuild = 0;
        private final List<Tuple<Double, String>> notedOfflines;

        public MiscCollector() {
            notedOfflines = new ArrayList<Tuple<Double, String>>();
        }

        /** Resets the collector for a next iteration. */
        public void clear() {
            totalOffline = 0;
            totalRebuild = 0;
            notedOfflines.clear();
        }

        /** Adds an offline with a note. */
        public void addOffline(final double duration, final String note) {
            // No summing is done here, so every noted offline interval stays a separate entry.
            notedOfflines.add(Tuple.create(duration, note));
        }

        /** Adds a plain offline. */
        public void addOffline(final long duration) {
            totalOffline += duration;
            // A negative total means the long sum overflowed or a negative duration was added.
            Preconditions.checkState(totalOffline >= 0);
        }

        /** Adds a rebuild. */
        public void addRebuild(final long duration) {
            totalRebuild += duration;
            Preconditions.checkState(totalRebuild >= 0);
        }

        /** Returns the total offline that transpired. Notice, that this does not include the noted ones! */
        public long getTotalOffline() {
            return totalOffline;
        }

        /** Returns the total rebuild that transpired. */
        public long getTotalRebuild() {
            return totalRebuild;
        }

        /** Returns the collections of the notes offlines. */
        public List<Tuple<Double, String>> getNotedOfflines() {
            return Collections.unmodifiableList(notedOfflines);
        }
    }

    /** Class holds the state of the cursor that walks through time while generating time-limited column. */
    private static class TimeCursor {
        private final int granAmount;
        private final int granUnit;
        private final Calendar position;
        private long startDate;
        private long endDate;

        public TimeCursor(final long startDate, final int granAmount, final int granUnit) {
            this.granAmount = granAmount;
            this.granUnit = granUnit;
            position = Calendar.getInstance();
            position.setTimeInMillis(startDate);
            this.startDate = GeneralizedRequest.UNSET_DATE;
            this.endDate = GeneralizedRequest.UNSET_DATE;
            // The first move turns the UNSET dates into the first window [startDate, startDate +
            // granularity).
            moveCursor();
        }

        /** Returns the start date of the time-cursor. */
        public long getStartDate() {
            return startDate;
        }

        /** Returns the end date of the time-cursor. */
        public long getEndDate() {
            return endDate;
        }

        /** Moves the cursor to the next position. */
        public void moveCursor() {
            startDate = position.getTimeInMillis();
            position.add(granUnit, granAmount);
            endDate = position.getTimeInMillis();
            Preconditions.checkState(endDate > startDate);
            Preconditions.checkState(GeneralizedRequest.isDateValid(startDate));
            Preconditions.checkState(GeneralizedRequest.isDateValid(endDate));
        }
    }

    /** Default floor of a column. A floor holds either a GOR and its capacity, or a titled miscellaneous entry. */
    public static class DefaultStackedBarColumnFloor implements StackedBarColumnFloorTpModel {

        private final GeneralizedOrderRequest gor;
        private final String title;
        private final Color color;
        private final double size;
        private final Set<Workplace> workplaces;
        private final Set<String> capabilities;

        protected DefaultStackedBarColumnFloor(final GeneralizedOrderRequest gor, final Color color, final double size,
                final Set<Workplace> workplaces, final Set<String> capabilities) {
            this.gor = gor;
            // The GOR id is the floor's title.
            this.title = gor.getId();
            this.color = color;
            this.size = size;
            this.workplaces = workplaces;
            this.capabilities = capabilities;
        }

        public DefaultStackedBarColumnFloor(final String title, final Color color, final double size) {
            this.gor = null;
            this.title = title;
            this.color = color;
            this.size = size;
            this.workplaces = null;
            this.capabilities = null;
        }

        public GeneralizedOrderRequest getGor() {
            return gor;
        }

        @Override
        public String getTitle() {
            return title;
        }

        /** Returns the comma-separated workplaces that took part in this column. */
        public String getWorkplacesAsString() {
            if (workplaces == null || workplaces.isEmpty()) {
                return "~";
            }

            StringBuilder b = new StringBuilder();
            for (Workplace w : workplaces) {
                if (b.length() == 0) {
                    b.append(w.getName());
                } else {
                    b.append(", ").append(w.getName());
                }
            }

            return b.toString();
        }

        /** Returns the comma-separated capabilities that took part in this column. */
        public String getCapabilitiesAsString() {
            if (capabilities == null || capabilities.isEmpty()) {
                return "~";
            }

            StringBuilder b = new StringBuilder();
            for (String c : capabilities) {
                if (b.length() == 0) {
                    b.append(c);
                } else {
                    b.append(", ").append(c);
                }
            }

            return b.toString();
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public double getSize() {
            return size;
        }
    }
}
