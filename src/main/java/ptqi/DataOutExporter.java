/*
 * Writes a superplan to output tables through a TabularWriter, one table per export method: orders
 * from GORs, production-tree rows from their GARs, per-workplace activity rows, customer requests
 * with availability dates, proposed supply requests, and the error log with a problem catalogue.
 * The constructor resolves the m_id and origProd property definitions once, and the exports read
 * them from each request. GarTimes derives the gross start, net start and end of a GAR for the
 * order and tree exports. WaRowWriterVisitor turns each workplace schedule into rows.
 * exportPlanData does not call exportErrorLog; GAR and activity exports add entries to the shared
 * ErrorLog, so exporting the log after them includes those entries.
 */
package ptqi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceActivityVisitor;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.sdgraph.MaterialSource;
import cz.dalteza.inplan.sdgraph.SdgCrNode;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.tab.TabularWriter;
import cz.dalteza.inplan.util.CalendarHelper;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.errlog.ErrorLog;
import cz.dalteza.inplan.util.errlog.ErrorLogItem;

import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import ptqi.out_model.ManufOrder;
import ptqi.out_model.ProblemCat;
import ptqi.out_model.Problems;
import ptqi.out_model.ProductionTree;
import ptqi.out_model.SupplyRequest;
import ptqi.out_model.WorkplaceActivities;

/**
 * Export the superplan to the output tables.
 *
 */
public class DataOutExporter {

    private final Superplan superplan;
    private final TabularWriter tabularWriter;
    private final ErrorLog errorLog;
    private final PropertyDefinition crMidPd;
    private final PropertyDefinition gorMidPd;
    private final PropertyDefinition origProdPd;
    private final PropertyDefinition garMidPd;

    /**
     * Each Preconditions.checkNotNull throws a NullPointerException with the given message when
     * the shop configuration lacks the property. A missing definition therefore stops construction
     * before any table is opened.
     */
    public DataOutExporter(TabularWriter tabularWriter, Superplan superplan, ErrorLog errorLog) {
        this.superplan = superplan;
        this.tabularWriter = tabularWriter;
        this.errorLog = errorLog;

        crMidPd = superplan.getShopConf().getPropertyDefinition(CustomerRequest.class, "m_id");
        Preconditions.checkNotNull(crMidPd, "CRs must have an m_id property");
        gorMidPd = superplan.getShopConf().getPropertyDefinition(GeneralizedOrderRequest.class, "m_id");
        Preconditions.checkNotNull(gorMidPd, "GORs must have a m_id property");
        origProdPd = superplan.getShopConf().getPropertyDefinition(GeneralizedOrderRequest.class, "origProd");
        Preconditions.checkNotNull(origProdPd, "GORs must have an origProd property");
        garMidPd = superplan.getShopConf().getPropertyDefinition(GeneralizedActionRequest.class, "m_id");
        Preconditions.checkNotNull(garMidPd, "GARs must have a m_id property");
    }

    /**
     * Prefers the origProd property value and falls back to the name of the GOR's own product when
     * that property is unset.
     */
    private String getProduct(GeneralizedOrderRequest gor) {
        String product = (String) gor.getProperty(origProdPd);
        if (product == null) {
            product = gor.getProduct().getName();
        }
        return product;
    }

    /**
     * Start and end default to the GOR's own dates. They are replaced by the gross start of the
     * first planned GAR and the end of the last planned GAR, in getGars order. For GARs A (qty 0),
     * B and C, start is B's gross start and end is C's end. With no planned GARs the GOR dates
     * stay.
     */
    public void exportGors() {
        try (TabularWriter.RowsWriter<ManufOrder> w = tabularWriter.writeTo(ManufOrder.class)) {
            for (GeneralizedOrderRequest gor: superplan.getGors()) {
                long startDate = gor.getStartDate();
                long endDate = gor.getEndDate();

                // Counts the GARs with a planned quantity, so only the first of them sets the
                // start date.
                int i = 0;
                for (GeneralizedActionRequest gar: gor.getGars()) {
                    // Planned quantities of 1e-7 or less are treated as zero and do not affect the
                    // order's dates.
                    if (gar.getInPlanQty() <= 1e-7) continue;

                    GarTimes t = new GarTimes(gar);

                    if (i == 0) {
                        startDate = t.bruttoStart;
                    }
                    endDate = t.endDate;
                    i++;
                }

                ManufOrder mo = new ManufOrder();
                mo.orderName = gor.getId();
                mo.productName = getProduct(gor);
                mo.alternative = gor.getSelectedActiongram().getName();
                mo.qty = gor.getRequestedQty();
                mo.releaseDate = gor.getReleaseDate();
                mo.dueDate = gor.getDueDate();
                mo.start = startDate;
                mo.end = endDate;
                mo.state = gor.getState().name();
                mo.priority = gor.getPriority();
                mo.mId = (String) gor.getProperty(gorMidPd);

                w.writeRow(mo);
            }
        }
    }

    /**
     * Writes one row per GAR with a positive planned quantity. GARs whose capability is _art or
     * __PLANTUNE__ are skipped. Cooperation GARs are written with an empty workcenter, or are
     * logged and skipped when their end date is not valid.
     */
    public void exportGars() {
        try (TabularWriter.RowsWriter<ProductionTree> w = tabularWriter.writeTo(ProductionTree.class)) {
            for (GeneralizedOrderRequest gor : superplan.getGors()) {
                for (GeneralizedActionRequest gar: gor.getGars()) {
                    if (gar.getInPlanQty() <= 0) continue;
                    String capReq = gar.getAction().getCapabilityReq();
                    if (capReq.equals("_art")) continue;
                    if (capReq.equals("__PLANTUNE__")) continue;

                    GarTimes t = new GarTimes(gar);

                    // For cooperations the end comes from GarTimes, which may hold UNSET_DATE when
                    // no single return could be found; such a row is replaced by a
                    // data_out_export.bad_cooperation entry naming the order and action.
                    if (capReq.equals("_cooperation")) {
                        capReq = "";

                        if (!GeneralizedRequest.isDateValid(t.endDate)) {
                            errorLog.add(1, "data_out_export.bad_cooperation",
                                    "mo", gor.getId(), "op", gar.getAction().getName());
                            continue;
                        }
                    }

                    ProductionTree pt = new ProductionTree();
                    pt.orderName = gor.getId();
                    pt.productName = getProduct(gor);
                    pt.alternative = gor.getSelectedActiongram().getName();
                    pt.actionName = gar.getAction().getName();
                    pt.qty = gar.getInPlanQty();
                    pt.workcenter = capReq;
                    pt.startBrutto = t.bruttoStart;
                    pt.startNetto = t.startDate;
                    pt.end = t.endDate;
                    // The latest possible start and the GAR due date are exported as lps and lpe.
                    pt.lps = gar.getLatestPossibleStart();
                    pt.lpe = gar.getDueDate();
                    pt.mId = (String) gar.getProperty(garMidPd);

                    w.writeRow(pt);
                }
            }
        }
    }

    /**
     * Each workplace gets a new visitor, so pending rebuilds never cross from one workplace to
     * another. The visit covers the whole time range. Afterwards writeUnprocessedRebuilds flushes
     * rebuilds that have no following action.
     */
    public void exportWorkplaceActivities() {
        try (TabularWriter.RowsWriter<WorkplaceActivities> w = tabularWriter.writeTo(WorkplaceActivities.class)) {
            ShopConfiguration conf = superplan.getShopConf();
            for (Workplace wp: conf.getWorkplaces()) {
                // Workplaces with these capabilities are left out, matching the GAR capabilities
                // skipped in exportGars.
                if (wp.hasCapability("_cooperation")) continue;
                if (wp.hasCapability("_art")) continue;
                if (wp.hasCapability("__PLANTUNE__")) continue;
                WorkplaceSchedule schedule = superplan.getPlan().getWorkplaceSchedule(wp);
                WaRowWriterVisitor visitor = new WaRowWriterVisitor(w, wp, garMidPd);
                schedule.visitActivities(Long.MIN_VALUE, Long.MAX_VALUE, visitor);
                visitor.writeUnprocessedRebuilds();
            }
        }
    }

    /**
     * Only supply requests in the PROPOSED state are written. The model class shares its simple
     * name with the output table class, hence the fully qualified name.
     */
    public void exportSrs() {
        try (TabularWriter.RowsWriter<SupplyRequest> w = tabularWriter.writeTo(SupplyRequest.class)) {
            for (cz.dalteza.inplan.mrp.SupplyRequest sr: superplan.getSupplyRequests()) {
                if (sr.getState() == cz.dalteza.inplan.mrp.SupplyRequest.State.PROPOSED) {
                    SupplyRequest s = new SupplyRequest();
                    s.orderName = sr.getId();
                    s.materialName = sr.getMaterial().getName();
                    s.dueDate = sr.getTime();
                    s.qty = sr.getQty();
                    s.state = sr.getState().name();
                    w.writeRow(s);
                }
            }
        }
    }

    /**
     * Every customer request is written. Its availability date is null when its graph node is
     * incomplete. When the material comes from the store, the date is the start of the day of the
     * fixation date; otherwise it is the node's prepared time.
     */
    public void exportCrs() {
        // One Calendar, in the default time zone, is reused for all requests; each use resets its
        // time first.
        Calendar cal = Calendar.getInstance();
        StoreDependencyGraph graph = superplan.getSDGraph();

        try (TabularWriter.RowsWriter<ptqi.out_model.CustomerRequest> w = tabularWriter.writeTo(ptqi.out_model.CustomerRequest.class)) {
            for (CustomerRequest cr: superplan.getCustomerRequests()) {
                SdgCrNode node = graph.getNode(cr);
                Long availDate = null;
                if (node.isComplete()) {
                    if (node.getMaterialSource() == MaterialSource.STORE) {
                        cal.setTimeInMillis(superplan.getFixationDate());
                        CalendarHelper.setDayStart(cal);
                        availDate = cal.getTimeInMillis();
                    } else {
                        availDate = node.getMatprodPreparedTime();
                    }
                }

                ptqi.out_model.CustomerRequest c = new ptqi.out_model.CustomerRequest();
                c.crName = cr.getId();
                c.matprod = cr.getMaterial().getName();
                c.qty = cr.getQty();
                c.dueDate = cr.getTime();
                c.priority = cr.getPriority();
                c.mId = (String) cr.getProperty(crMidPd);
                c.availabilityDate = availDate;

                w.writeRow(c);
            }
        }
    }

    /**
     * First writes every log item to the Problems table, remembering each message key in a sorted,
     * duplicate-free set. Levels other than ERROR and WARNING get a null level name.
     */
    public void exportErrorLog() {
        EnumMap<ErrorLogItem.Level, String> errorNames = new EnumMap<>(ErrorLogItem.Level.class);
        errorNames.put(ErrorLogItem.Level.ERROR, "error");
        errorNames.put(ErrorLogItem.Level.WARNING, "warning");

        Set<String> encounteredProblems = Sets.newTreeSet();

        try (TabularWriter.RowsWriter<Problems> w = tabularWriter.writeTo(Problems.class)) {
            for (ErrorLogItem error: errorLog) {
                String key = error.getMessageKey();

                Problems p = new Problems();
                p.problem = key;
                p.level = errorNames.get(error.getLevel());
                p.priority = error.getPriority();
                p.details = error.getMessage();
                w.writeRow(p);

                encounteredProblems.add(key);
            }
        }

        String suffix = ".desc";
        // The catalogue lists every key of the ptqi.Messages bundle for the current locale that
        // ends in ".desc", in sorted order. It then lists logged problems not covered by the
        // bundle keys, when a description for them exists.
        try (TabularWriter.RowsWriter<ProblemCat> w = tabularWriter.writeTo(ProblemCat.class)) {
            List<String> keys = Lists.newArrayList(ResourceBundle.getBundle("ptqi.Messages", Localizer.getCurrentLocale()).keySet());
            Collections.sort(keys);
            for (String key: keys) {
                if (key.endsWith(suffix)) {
                    // The suffix is cut off to get the problem key:
                    // "data_out_export.too_long_wa.desc" gives "data_out_export.too_long_wa".
                    String problem = key.substring(0, key.length() - suffix.length());
                    String desc = Localizer.getString(key);

                    ProblemCat pc = new ProblemCat();
                    pc.problem = problem;
                    pc.description = desc;
                    w.writeRow(pc);

                    // Removing covered keys leaves only logged problems that have not yet been
                    // written to the catalogue.
                    encounteredProblems.remove(problem);
                }
            }

            // Leftover problems are written only when Localizer returns a non-empty description,
            // so keys without any description produce no catalogue row.
            for (String problem: encounteredProblems) {
                String desc =  Localizer.getStringIfExists(problem + suffix);
                if (!Strings.isNullOrEmpty(desc)) {
                    ProblemCat pc = new ProblemCat();
                    pc.problem = problem;
                    pc.description = desc;
                    w.writeRow(pc);
                }
            }
        }
    }

    /**
     * Runs the plan table exports in a fixed order; the error log is exported separately by
     * exportErrorLog.
     */
    public void exportPlanData() {
        exportGors();
        exportGars();
        exportWorkplaceActivities();
        exportCrs();
        exportSrs();
    }

    /**
     * Holds the gross start (including preceding rebuilds), net start and end of one GAR, computed
     * once at construction.
     */
    private class GarTimes {
        final long bruttoStart;
        final long startDate;
        final long endDate;

        GarTimes(GeneralizedActionRequest gar) {
            String capReq = gar.getAction().getCapabilityReq();

            // With a preparation time, a cooperation ends when the action starts. For a start of
            // 10:00 and a two-hour preparation time, both starts are 8:00 and the end is 10:00.
            if (capReq.equals("_cooperation")) {
                if (gar.getAction().getMinTimeToPrepare() > 0) {
                    // there is a prep time - the cooperation ends at the start of the action
                    bruttoStart = gar.getStartDate() - gar.getAction().getMinTimeToPrepare();
                    startDate = bruttoStart;
                    endDate = gar.getStartDate();
                } else {
                    // no prep time
                    // start = N/A
                    bruttoStart = GeneralizedRequest.UNSET_DATE;
                    // Without a preparation time there is no start, and the end is the return
                    // date, which may itself be UNSET_DATE.
                    startDate = GeneralizedRequest.UNSET_DATE;
                    // end = return
                    endDate = getCoopReturnDate(gar);
                }
            } else {
                // Other actions use their own start and end, with the gross start moved back over
                // directly preceding rebuilds.
                bruttoStart = bruttoStart(gar);
                startDate = gar.getStartDate();
                endDate = gar.getEndDate();
            }
        }

        /**
         * Determines the return date of the cooperation from the store activities of its single return material;
         * returns an invalid date if the activities do not match a single return.
         */
        private long getCoopReturnDate(GeneralizedActionRequest gar) {
            // Looks for BOM ingredients whose material name starts with "_cooperation_return_";
            // anything other than exactly one match yields UNSET_DATE.
            List<MaterialQuantity> coopMqs = gar.getAction().getBom()
                    .ingredients()
                    .stream()
                    .filter(mq -> mq.getMaterial().getName().startsWith("_cooperation_return_"))
                    .toList();
            if (coopMqs.size() != 1) return GeneralizedRequest.UNSET_DATE;

            Material coopMat = coopMqs.get(0).getMaterial();
            // The return material's activities come from the actual-estimate store schedule. In
            // list order, each withdrawal (quantity below -1e-7) must not be later than the
            // previous withdrawal. There must be exactly one receipt (quantity above 1e-7), and it
            // must not be later than the last withdrawal seen before it. Otherwise UNSET_DATE is
            // returned.
            List<StoreActivity> coopMatActs = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW).getActivities(coopMat);
            long lastTime = Long.MAX_VALUE;
            boolean added = false;
            for (StoreActivity sa: coopMatActs) {
                if (sa.getQty() < -1e-7) {
                    if (lastTime < sa.getTime()) return GeneralizedRequest.UNSET_DATE;
                    lastTime = sa.getTime();
                }
                if (sa.getQty() > 1e-7) {
                    if (added || lastTime < sa.getTime()) return GeneralizedRequest.UNSET_DATE;
                    added = true;
                }
            }

            // A list with no receipt, including an empty one, gives UNSET_DATE. Otherwise the list
            // is non-empty and the time of its first activity is returned. For a single receipt at
            // t=50 the result is 50. A withdrawal at 40 followed by a receipt at 50 gives
            // UNSET_DATE.
            if (!added) return GeneralizedRequest.UNSET_DATE;
            return coopMatActs.get(0).getTime();
        }

        /**
         * Walks the workplace of the GAR's first activity backwards from the GAR start. Each
         * rebuild moves the gross start to the rebuild's start, offline activities are passed
         * over, and any other activity ends the walk. For a rebuild 7:00-8:00, an offline period
         * 8:00-9:00 and an action at 9:00, the result is 7:00.
         */
        private long bruttoStart(GeneralizedActionRequest gar) {
            long rebStart = gar.getStartDate();

            if (!gar.getActivities().isEmpty()) {
                // The first activity is cast to ActionActivity to get its workplace. A GAR with no
                // activities keeps its own start date.
                WorkplaceSchedule wps = gar.getSuperplan().getPlan().getWorkplaceSchedule(((ActionActivity) gar.getActivities().get(0)).getWorkplace());

                for (Iterator<WorkplaceActivity> iter = wps.backwardIteratorWithBubbles(gar.getStartDate(), false); iter.hasNext(); ) {
                    WorkplaceActivity a = iter.next();
                    if (a instanceof RebuildActivity) {
                        rebStart = a.getStart();
                    } else if (!(a instanceof OfflineActivity)) {
                        break;
                    }
                }
            }

            return rebStart;
        }
    }

    /**
     * WorkplaceActivity visitor that collects the rebuilds for the next action.
     */
    private class WaRowWriterVisitor implements WorkplaceActivityVisitor {

        /**
         * 5 * 365 * 24 * 60 * 60 * 1000 = 157,680,000,000 ms, counting years as 365 days.
         */
        private static final long MAX_WPA_DURATION = 5L * 365 * 24 * 60 * 60 * 1000;  // 5 years

        private final PropertyDefinition garMidPd;
        private final TabularWriter.RowsWriter<WorkplaceActivities> rowsWriter;
        private final Workplace wp;
        private final String wcName;
        /**
         * Rebuilds seen since the last action; they are written when the next action arrives or by
         * writeUnprocessedRebuilds.
         */
        private List<RebuildActivity> rebuilds;

        WaRowWriterVisitor(TabularWriter.RowsWriter<WorkplaceActivities> rowsWriter, Workplace wp, PropertyDefinition garMidPd) {
            this.rowsWriter = rowsWriter;
            this.wp = wp;
            // The workcenter name is computed once per workplace and reused for every row.
            this.wcName = DataSrcImporter.getWorkcenterName(wp);
            this.garMidPd = garMidPd;
            this.rebuilds = Lists.newArrayList();
        }

        /**
         * Offline periods produce no rows.
         */
        @Override
        public void visit(OfflineActivity offline) {
        }

        /**
         * Pending rebuilds are written first as "setup" rows attributed to this action's nearest
         * GOR, action name and m_id. The list is then cleared, and the action itself follows as a
         * "manuf" row.
         */
        @Override
        public void visit(ActionActivity actionActivity) {
            GeneralizedActionRequest gar = actionActivity.getGar();
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
            String mId = (String) gar.getProperty(garMidPd);
            if (!rebuilds.isEmpty()) {
                for (RebuildActivity ra: rebuilds) {
                    writeRecord(ra, "setup", gor.getId(), gar.getAction().getName(), mId);
                }
                rebuilds.clear();
            }

            writeRecord(actionActivity, "manuf", gor.getId(), gar.getAction().getName(), mId);
        }

        /**
         * Each contained action is visited in turn, so pending rebuilds go with the first of them.
         */
        @Override
        public void visit(CumulativeWorkplaceActivity cumActivity) {
            for (ActionActivity aa: cumActivity.getActionActivities()) {
                visit(aa);
            }
        }

        @Override
        public void visit(RebuildActivity rebuildActivity) {
            // As an approximation we simply assume that this rebuild is before the next action.
            rebuilds.add(rebuildActivity);
        }

        /**
         * Writes out all rebuilds collected so far without a subsequent action - i.e. these rebuilds come at the end of
         * the plan. They are written as "setup" records without an order, action and m_id.
         */
        public void writeUnprocessedRebuilds() {
            // Rows for these trailing rebuilds carry empty strings instead of an order, action and
            // m_id.
            if (!rebuilds.isEmpty()) {
                for (RebuildActivity ra: rebuilds) {
                    writeRecord(ra, "setup", "", "", "");
                }
                rebuilds.clear();
            }
        }

        /**
         * Bubbles produce no rows.
         */
        @Override
        public void visit(Bubble bubble) {

        }

        /**
         * Activities longer than five years are logged instead of written. Those without an order
         * name (the trailing rebuilds) use data_out_export.too_long_wa, and all others use
         * data_out_export.too_long_aa with order and action.
         */
        private void writeRecord(WorkplaceActivity wa, String type, String orderName, String actionName, String mId) {
            if (wa.getDuration() > MAX_WPA_DURATION) {
                if (Strings.isNullOrEmpty(orderName)) {
                    errorLog.add(1, "data_out_export.too_long_wa",
                            "type", type,
                            "wp", wa.getWorkplace().getName(),
                            "start", Instant.ofEpochMilli(wa.getStart()));
                } else {
                    errorLog.add(1, "data_out_export.too_long_aa",
                            "mo", orderName,
                            "op", actionName,
                            "wp", wa.getWorkplace().getName(),
                            "start", Instant.ofEpochMilli(wa.getStart()));
                }
                return;
            }

            // Otherwise one row is written per span returned by CalendarHelper.splitAtMidnight,
            // each with the same workcenter, workplace, type, order, action and m_id.
            for (TimeSpan span: CalendarHelper.splitAtMidnight(wa.getStart(), wa.getEnd())) {
                WorkplaceActivities act = new WorkplaceActivities();
                act.workcenterName = wcName;
                act.workplaceName = wp.getName();
                act.start = span.getStart();
                act.end = span.getEnd();
                act.type = type;
                act.orderName = orderName;
                act.actionName = actionName;
                act.mId = mId;
                rowsWriter.writeRow(act);
            }
        }

    }

    /**
     * Exposes the log the exports add to, so tests can check the entries they produce.
     */
    @VisibleForTesting
    ErrorLog getErrorLog() {
        return errorLog;
    }
}
