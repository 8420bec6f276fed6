/*
 * Builds material-flow reports from a superplan's store-dependency graph and its actual-estimate
 * store schedule, either for one material or for every produced material. All graph edges are
 * first bucketed by material. For a given material, each edge is paired with the store activity it
 * draws from and the one it feeds, and quantities are allocated greedily in edge order. The
 * outputs are per-edge detail rows, rows merged by source/destination pair, a timeline of store
 * activities, and that timeline split into increases and decreases with running totals. The
 * material field, set through setMaterial, is the only state kept between calls.
 */
package cz.dalteza.inplan.report.computer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.report.result.MaterialFlowDetailTableRow;
import cz.dalteza.inplan.report.result.MaterialFlowResult;
import cz.dalteza.inplan.report.result.MaterialFlowSummaryTableRow;
import cz.dalteza.inplan.sdgraph.SdgEdge;
import cz.dalteza.inplan.sdgraph.SdgNodeVisitors;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.InPlanPtnStoreActivity;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeNode;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.Tuple;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class MaterialFlowComputer extends AbstractReportComputer<MaterialFlowResult> {
    /**
     * Material reported by compute; while it is null, compute returns null instead of a result.
     */
    private Material material = null;

    public MaterialFlowComputer() {
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    @Override
    public MaterialFlowResult compute(Superplan superplan) {
        if (material == null) {
            return null;
        }
        // Both entry points read the ACTUAL_ESTIMATE_VIEW schedule, so the remaining quantities in
        // all rows come from that view.
        StoreSchedule storeSchedule = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
        Multimap<Material, SdgEdge> edges = processSuperplan(superplan);
        return extractResult(material, edges, storeSchedule);
    }

    /**
     * Builds one result per material from getMatprods, computing the edge buckets and the schedule
     * once and sharing them across all materials. A material with no edges still gets summary and
     * give/take rows from the schedule; only its detail lists are empty.
     */
    @Nonnull
    public Map<Material, MaterialFlowResult> computeAll(Superplan superplan) {
        Map<Material, MaterialFlowResult> results = Maps.newHashMap();
        StoreSchedule storeSchedule = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
        Multimap<Material, SdgEdge> edges = processSuperplan(superplan);
        for (Material mat : superplan.getShopConf().getMatprods()) {
            results.put(mat, extractResult(mat, edges, storeSchedule));
        }
        return results;
    }

    /**
     * Assembles the five row lists for one material. The detail and grouped lists are skipped when
     * the material has no edges, while the summary is always built from the schedule. The
     * give/take lists are derived from the summary, with true selecting increases and false
     * selecting decreases.
     */
    @Nonnull
    private static MaterialFlowResult extractResult(Material mat, Multimap<Material, SdgEdge> edges, StoreSchedule storeSchedule) {
        List<MaterialFlowDetailTableRow> detailDataUngrouped;
        List<MaterialFlowDetailTableRow> detailDataGrouped;
        if (edges.get(mat).isEmpty()) {
            detailDataUngrouped = Collections.emptyList();
            detailDataGrouped = Collections.emptyList();
        } else {
            detailDataUngrouped = computeDetailRows(mat, edges, storeSchedule);
            detailDataGrouped = computeGroupedRows(mat, edges, storeSchedule);
        }
        List<MaterialFlowSummaryTableRow> summaryData = computeSummaryRows(mat, edges, storeSchedule);
        return new MaterialFlowResult(
                detailDataUngrouped,
                detailDataGrouped,
                summaryData,
                computeGiveTakeRows(summaryData,true),
                computeGiveTakeRows(summaryData,false)
        );
    }

    /**
     * ArrayListMultimap keeps each material's edges in the order getAllEdges returns them, and
     * that order drives the greedy allocation in computeDetailRows and groupByStoreActivity.
     */
    private static Multimap<Material, SdgEdge> processSuperplan(Superplan superplan) {
        Multimap<Material, SdgEdge> ret = ArrayListMultimap.create();
        for (SdgEdge edge : superplan.getSDGraph().getAllEdges()) {
            ret.put(edge.getMaterial(), edge);
        }
        return ret;
    }

    /**
     * Keeps only strictly positive changes (positive true) or strictly negative ones (false), so
     * zero changes appear in neither list, and recomputes remains as the running sum of the kept
     * changes alone. Example: changes +5, -3, +2 give positive rows with remains 5 and 7, and one
     * negative row with remains -3. The source name becomes "N/A" and the originator fields are
     * copied unchanged.
     */
    private static List<MaterialFlowSummaryTableRow> computeGiveTakeRows(List<MaterialFlowSummaryTableRow> rows, boolean positive) {
        List<MaterialFlowSummaryTableRow> data = Lists.newArrayListWithCapacity(rows.size());
        double remains = 0.0;
        for (MaterialFlowSummaryTableRow row : rows) {
            if ((positive && row.getChange() <= 0.0) || (!positive && row.getChange() >= 0.0)) {
                continue;
            }
            remains += row.getChange();
            data.add(new MaterialFlowSummaryTableRow(row.getDate(), row.getChange(), remains, "N/A", row.getOriginatorName(), row.getOriginatorMaterial(),
                    row.getOrinatorDueDate(), row.getOriginatorId(), row.getOriginatorType(), row.getNote()));
        }
        return Collections.unmodifiableList(data);
    }

    /**
     * Produces one row per schedule activity of the material, in time order, with remains read
     * from the schedule at the activity's time rather than summed here.
     */
    private static List<MaterialFlowSummaryTableRow> computeSummaryRows(Material material, Multimap<Material, SdgEdge> matsToEdges, StoreSchedule storeSchedule) {
        List<MaterialFlowSummaryTableRow> data = Lists.newArrayList();
        // Maps each destination activity to the contents of the nodes whose edges feed it;
        // LinkedHashMultimap drops repeated pairs, so a source feeding one activity over several
        // edges is named once, in first-seen order.
        Multimap<StoreActivity, Object> destToSource = LinkedHashMultimap.create();
        // first find all "srcName" to put them into the map
        for (SdgEdge edge : matsToEdges.get(material)) {
            destToSource.put(
                    edge.getDestinationStoreActivity(),
                    edge.getSourceNode().accept(SdgNodeVisitors.GET_CONTENTS)
            );
        }
        List<StoreActivity> activities = Lists.newArrayList(storeSchedule.getActivities(material));
        // Null entries are placed after all others.
        activities.sort(Ordering.from(StoreActivity.timeQtyRevComparator()).nullsLast());
        for (StoreActivity activity : activities) {
            Object originator = activity.getOriginator();
            // Multimap.get returns an empty collection for an activity that no edge ends at, so
            // such a row gets an empty source name, not "~".
            String srcName = collectionToString(destToSource.get(activity));
            String originatorName = objectToString(originator);
            Material originatorMaterial = objectToMaterial(originator);
            long originatorDueDate = objectToDueDate(originator);
            String originatorNote = getNote(activity);
            String originatorId = objectToId(originator);
            String originatorType = objectToType(originator);
            long date = activity.getTime();
            double change = activity.getQty();
            double remains = storeSchedule.getQ(material, date, true);
            // An originator that is not a production tree node, customer request or supply request
            // (null included) is labelled "~", and its row gets UNSET_DATE in place of the
            // activity time.
            if ("~".equals(originatorName)) {
                date = GeneralizedRequest.UNSET_DATE;
            }
            data.add(new MaterialFlowSummaryTableRow(date, change, remains, srcName, originatorName, originatorMaterial, originatorDueDate, originatorId, originatorType, originatorNote));
        }
        return Collections.unmodifiableList(data);
    }

    /**
     * Builds one row per edge of the material, in edge order, splitting quantities greedily: each
     * source activity's quantity is handed out to the destination activities of consecutive edges
     * until one side runs out. Example: a source of +10 feeding edges to destinations -4 and then
     * -8 gives changes 4 and 6, leaving the source at 0 and the second destination at -2. A row
     * where a new source or destination activity starts is marked fresh on that side, except on
     * the first edge.
     */
    private static List<MaterialFlowDetailTableRow> computeDetailRows(Material material, Multimap<Material, SdgEdge> matsToEdges, StoreSchedule storeSchedule) {
        StoreActivity srcLast = null;
        double srcRemains = 0.0;
        StoreActivity destLast = null;
        double destRemains = 0.0;
        Collection<SdgEdge> edges = matsToEdges.get(material);
        List<MaterialFlowDetailTableRow> data = Lists.newArrayList();
        for (SdgEdge edge : edges) {
            Object srcObject = edge.getSourceNode().accept(SdgNodeVisitors.GET_CONTENTS);
            Object destObject = edge.getDestinationNode().accept(SdgNodeVisitors.GET_CONTENTS);
            String srcName = objectToString(srcObject);
            String destName = objectToString(destObject);
            boolean srcFresh = false;
            boolean destFresh = false;
            // Activities are compared by identity, and a change resets the running remains to the
            // new activity's full quantity. A null activity re-enters this branch on every edge,
            // giving remains 0 and therefore a zero change.
            if (srcLast == null || edge.getSourceStoreActivity() != srcLast) {
                srcFresh = srcLast != null;
                srcLast = edge.getSourceStoreActivity();
                srcRemains = (srcLast == null) ? 0.0 : srcLast.getQty();
            }
            if (destLast == null || edge.getDestinationStoreActivity() != destLast) {
                destFresh = destLast != null;
                destLast = edge.getDestinationStoreActivity();
                destRemains = (destLast == null) ? 0.0 : destLast.getQty();
            }
            // Sources must be supplies (non-negative) and destinations consumptions
            // (non-positive); an activity with the opposite sign makes checkState throw
            // IllegalStateException, which aborts the whole report.
            Preconditions.checkState(srcRemains >= 0.0);
            Preconditions.checkState(destRemains <= 0.0);
            // source and destination
            long srcDate = (edge.getSourceStoreActivity() == null || "~".equals(srcName)) ? GeneralizedRequest.UNSET_DATE : edge.getStartTime();
            long destDate = (edge.getDestinationStoreActivity() == null) ? GeneralizedRequest.UNSET_DATE : edge.getEndTime();
            long date = edge.getEndTime();
            // Transferred amount: the smaller of what the source still holds and what the
            // destination still needs.
            double changeOriginal = Math.min(srcRemains, -destRemains);
            srcRemains -= changeOriginal;
            destRemains += changeOriginal;
            // Only the displayed change is snapped to 0 below 1e-7; the running remains keep the
            // unrounded value.
            double changeFixed = (Math.abs(changeOriginal) < 1.e-7) ? 0.0 : changeOriginal;
            double remains = storeSchedule.getQ(material, date, true);
            // srcChange and destChange are whole activity quantities, not this edge's share.
            double srcChange = (edge.getSourceStoreActivity() == null) ? 0.0 : edge.getSourceStoreActivity().getQty();
            double destChange = (edge.getDestinationStoreActivity() == null) ? 0.0 : edge.getDestinationStoreActivity().getQty();
            String srcNote = getNote(edge.getSourceStoreActivity());
            String destNote = getNote(edge.getDestinationStoreActivity());
            // recording
            data.add(new MaterialFlowDetailTableRow(
                    date,
                    changeFixed,
                    remains,
                    isCompletion(edge.getDestinationStoreActivity()),
                    new MaterialFlowDetailTableRow.MaterialFlowInnerData(
                            srcObject,
                            srcName,
                            srcFresh,
                            srcDate,
                            srcChange,
                            srcRemains,
                            srcNote,
                            null
                    ),
                    new MaterialFlowDetailTableRow.MaterialFlowInnerData(
                            destObject,
                            destName,
                            destFresh,
                            destDate,
                            destChange,
                            destRemains,
                            destNote,
                            null
                    )
            ));
        }
        return Collections.unmodifiableList(data);
    }

    /**
     * Merges the material's transfers into one row per (source contents, destination contents)
     * pair, with rows ordered by each pair's first appearance. Each row sums the transferred
     * amounts and keeps the distinct store activities of both sides. A row counts as a completion
     * only if every destination activity is one. Quantities, remains and fresh flags are then
     * recomputed across rows by updateInnerData.
     */
    private static List<MaterialFlowDetailTableRow> computeGroupedRows(Material material, Multimap<Material, SdgEdge> matsToEdges, StoreSchedule storeSchedule) {
        Multimap<Tuple<Object, Object>, ElementaryTransfer> groupedTransfers = groupByStoreActivity(material, matsToEdges);
        List<MaterialFlowDetailTableRow> rows = Lists.newArrayListWithExpectedSize(groupedTransfers.size());
        // construct initial rows
        for (Tuple<Object, Object> key : groupedTransfers.keySet()) {
            Object srcObject = key.getFirst();
            Object dstObject = key.getSecond();
            String srcName = objectToString(srcObject);
            String dstName = objectToString(dstObject);
            // date becomes the maximum of dstDate over the transfers; it is UNSET_DATE when no
            // transfer has a destination activity.
            long date = Long.MIN_VALUE;
            long srcDate = GeneralizedRequest.UNSET_DATE;
            long dstDate = GeneralizedRequest.UNSET_DATE;
            double change = 0.0;
            String srcNote = null;
            String dstNote = null;
            double srcQty = 0.0;
            double dstQty = 0.0;
            boolean allCompletion = true;
            Set<StoreActivity> srcSas = Sets.newHashSet();
            Set<StoreActivity> dstSas = Sets.newHashSet();
            for (ElementaryTransfer et : groupedTransfers.get(key)) {
                if (et.srcSa != null) {
                    // The source date comes from the first transfer with a source activity, while
                    // the destination date is overwritten by every later one and so ends as the
                    // last.
                    if (srcDate == GeneralizedRequest.UNSET_DATE) {
                        srcDate = et.srcSa.getTime();
                    }
                    srcSas.add(et.srcSa);
                }
                if (et.dstSa != null) {
                    dstDate = et.dstSa.getTime();
                    dstSas.add(et.dstSa);
                }
                date = Math.max(date, dstDate);
                change += et.change;
                // Only the first non-null note per side is kept.
                if (srcNote == null) {
                    srcNote = getNote(et.srcSa);
                }
                if (dstNote == null) {
                    dstNote = getNote(et.dstSa);
                }
                if (!isCompletion(et.dstSa)) {
                    allCompletion = false;
                }
            }
            // The HashSets count each activity once, so an activity shared by several transfers of
            // the pair adds its quantity a single time.
            for (StoreActivity sa : srcSas) {
                srcQty += sa.getQty();
            }
            for (StoreActivity sa : dstSas) {
                dstQty += sa.getQty();
            }
            double remains;
            // Without a valid date, remains falls back to the schedule's infinite-time quantity.
            if (GeneralizedRequest.isDateValid(date)) {
                remains = storeSchedule.getQ(material, date, true);
            } else {
                remains = storeSchedule.getInfTimeQty(material);
            }
            if ("~".equals(srcName)) {
                srcDate = GeneralizedRequest.UNSET_DATE;
            }
            // fresh false and remains 0.0 are placeholders: updateInnerData sets fresh on every
            // row, and sets remains on rows whose origin is non-null.
            rows.add(new MaterialFlowDetailTableRow(
                    date,
                    change,
                    remains,
                    allCompletion,
                    new MaterialFlowDetailTableRow.MaterialFlowInnerData(
                            srcObject,
                            srcName,
                            false,
                            srcDate,
                            srcQty,
                            0.0,
                            srcNote,
                            srcSas
                    ),
                    new MaterialFlowDetailTableRow.MaterialFlowInnerData(
                            dstObject,
                            dstName,
                            false,
                            dstDate,
                            dstQty,
                            0.0,
                            dstNote,
                            dstSas
                    )
            ));
        }
        // compute data
        updateInnerData(SRC_EXTRACTOR, rows);
        updateInnerData(DEST_EXTRACTOR, rows);
        // updateInnerData marks the first row of each group fresh; the very first row is reset so
        // that, as in computeDetailRows, the opening row never shows as fresh.
        if (rows.size() > 0) {
            rows.get(0).getSource().setFresh(false);
            rows.get(0).getDestination().setFresh(false);
        }
        return rows;
    }

    /**
     * For one side (source or destination), treats each run of consecutive rows sharing an origin
     * as one group. qty is the total of the group's distinct store activities, and remains moves
     * by each row's change times the side's sign, snapped to 0 within 1e-7. Example: a source
     * group totalling 10 with changes 4 and 6 gives remains 6, then 0; a destination group at -8
     * with changes 5 and 3 gives -3, then 0. Only the group's first row is fresh.
     */
    private static void updateInnerData(InnerDataExtractor ide, List<MaterialFlowDetailTableRow> rows) {
        Multimap<Integer, MaterialFlowDetailTableRow> groupedRows = groupByOrigin(ide, rows);
        for (Integer groupKey : groupedRows.keySet()) {
            // Activities are merged by reference here, not by equals as in the HashSets of
            // computeGroupedRows.
            Set<StoreActivity> sas = Sets.newIdentityHashSet();
            for (MaterialFlowDetailTableRow row : groupedRows.get(groupKey)) {
                MaterialFlowDetailTableRow.MaterialFlowInnerData innerData = ide.extractInnerData(row);
                sas.addAll(innerData.getSas());
            }
            double qty = 0.0;
            for (StoreActivity sa : sas) {
                qty += sa.getQty();
            }
            double remains = qty;
            boolean fresh = true;
            for (MaterialFlowDetailTableRow row : groupedRows.get(groupKey)) {
                remains -= row.getChange() * ide.sign();
                if (Math.abs(remains) < 1.e-7) {
                    remains = 0.0;
                }
                MaterialFlowDetailTableRow.MaterialFlowInnerData innerData = ide.extractInnerData(row);
                // Rows with a null origin keep their existing remains; qty and fresh are set
                // regardless.
                if (innerData.getOrigin() != null) {
                    innerData.setRemains(remains);
                }
                innerData.setQty(qty);
                innerData.setFresh(fresh);
                fresh = false;
            }
        }
    }

    /**
     * Numbers runs of adjacent rows whose origin is the same object, starting at 1; a row whose
     * origin differs from the previous one opens a new key, so equal origins that are not adjacent
     * fall into separate groups. The fresh sentinel Object makes the first row open group 1 even
     * when its origin is null.
     */
    private static Multimap<Integer, MaterialFlowDetailTableRow> groupByOrigin(InnerDataExtractor ide, List<MaterialFlowDetailTableRow> rows) {
        // pre-process - determine which nodes get computed together
        Multimap<Integer, MaterialFlowDetailTableRow> groupedRows = LinkedHashMultimap.create();
        Object lastOrigin = new Object();
        int key = 0;
        for (MaterialFlowDetailTableRow row : rows) {
            Object origin = ide.extractInnerData(row).getOrigin();
            if (lastOrigin != origin) { // identity comparison
                lastOrigin = origin;
                key++;
            }
            groupedRows.put(key, row);
        }
        return Multimaps.unmodifiableMultimap(groupedRows);
    }

    /**
     * Computes each edge's transferred amount with the same greedy split as computeDetailRows, but
     * without its sign checks or rounding, and files it under the pair of source and destination
     * node contents. keys hands back one Tuple instance per distinct pair, matched by equals
     * through the table.
     */
    private static Multimap<Tuple<Object, Object>, ElementaryTransfer> groupByStoreActivity(Material material, Multimap<Material, SdgEdge> matsToEdges) {
        Table<Object, Object, Tuple<Object, Object>> keys = HashBasedTable.create();
        Multimap<Tuple<Object, Object>, ElementaryTransfer> grouped = LinkedHashMultimap.create();
        double srcRemains = 0.0;
        double dstRemains = 0.0;
        StoreActivity lastSrcSa = null, lastDstSa = null;
        for (SdgEdge edge : matsToEdges.get(material)) {
            Object o1 = edge.getSourceNode().accept(SdgNodeVisitors.GET_CONTENTS);
            Object o2 = edge.getDestinationNode().accept(SdgNodeVisitors.GET_CONTENTS);
            Tuple<Object, Object> key;
            if (keys.contains(o1, o2)) {
                key = keys.get(o1, o2);
            } else {
                key = Tuple.create(o1, o2);
                keys.put(o1, o2, key);
            }
            StoreActivity srcSa = edge.getSourceStoreActivity();
            StoreActivity dstSa = edge.getDestinationStoreActivity();
            // lastSrcSa and lastDstSa start null, so an initial run of edges without an activity
            // keeps remains at 0 and yields zero changes.
            if (srcSa != lastSrcSa) {
                srcRemains = (srcSa == null) ? 0.0 : srcSa.getQty();
                lastSrcSa = srcSa;
            }
            if (dstSa != lastDstSa) {
                dstRemains = (dstSa == null) ? 0.0 : dstSa.getQty();
                lastDstSa = dstSa;
            }
            double change = Math.min(srcRemains, -dstRemains);
            srcRemains -= change;
            dstRemains += change;
            ElementaryTransfer transfer = new ElementaryTransfer(srcSa, dstSa, change);
            grouped.put(key, transfer);
        }
        return Multimaps.unmodifiableMultimap(grouped);
    }

    /**
     * True only for an InPlanPtnStoreActivity owned by a GeneralizedActionRequest; null and any
     * other activity give false.
     */
    private static boolean isCompletion(StoreActivity sa) {
        return sa instanceof InPlanPtnStoreActivity && ((InPlanPtnStoreActivity) sa).getOwner() instanceof GeneralizedActionRequest;
    }

    /**
     * Lets updateInnerData and groupByOrigin work on either side of a row: it picks which inner
     * data to read and the sign by which a row's change alters that side's remains.
     */
    private interface InnerDataExtractor {
        MaterialFlowDetailTableRow.MaterialFlowInnerData extractInnerData(MaterialFlowDetailTableRow row);

        double sign();
    }

    /**
     * Source side: sign 1, so the remaining supply shrinks as changes are applied.
     */
    private static final InnerDataExtractor SRC_EXTRACTOR = new InnerDataExtractor() {
        @Override
        public MaterialFlowDetailTableRow.MaterialFlowInnerData extractInnerData(MaterialFlowDetailTableRow row) {
            return row.getSource();
        }

        @Override
        public double sign() {
            return 1.0;
        }
    };

    /**
     * Destination side: sign -1, so the negative remaining demand rises toward zero.
     */
    private static final InnerDataExtractor DEST_EXTRACTOR = new InnerDataExtractor() {
        @Override
        public MaterialFlowDetailTableRow.MaterialFlowInnerData extractInnerData(MaterialFlowDetailTableRow row) {
            return row.getDestination();
        }

        @Override
        public double sign() {
            return -1.0;
        }
    };

    /**
     * The amount allocated to one edge between its source and destination store activities, either
     * of which may be null.
     */
    private static class ElementaryTransfer {
        private StoreActivity srcSa;
        private StoreActivity dstSa;
        protected double change;

        private ElementaryTransfer(StoreActivity srcSa, StoreActivity dstSa, double change) {
            this.srcSa = srcSa;
            this.dstSa = dstSa;
            this.change = change;
        }
    }

    /**
     * Joins the objects' labels with ", "; an empty collection yields an empty string, and only
     * null yields "~".
     */
    private static String collectionToString(Collection<Object> objects) {
        if (objects != null) {
            StringBuilder sb = new StringBuilder();
            for (Object object : objects) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(objectToString(object));
            }
            return sb.toString();
        } else {
            return "~";
        }
    }

    /**
     * Short localized label. A production tree node shows its nearest generalized order request's
     * id and localized state, a customer request shows its id, and a supply request shows its id
     * and state. Anything else, null included, gives "~", which callers use as the mark for
     * dropping a date.
     */
    private static String objectToString(Object object) {
        if (object instanceof ProductionTreeNode) {
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) object);
            return Localizer.getString(
                    "gor.short.gor",
                    gor.getId(),
                    Localizer.getString(
                            "request_manager.state." + gor.getState().name().toLowerCase()
                    )
            );
        } else if (object instanceof CustomerRequest) {
            CustomerRequest cr = (CustomerRequest) object;
            return Localizer.getString(
                    "gor.short.customer_request",
                    cr.getId()
            );
        } else if (object instanceof SupplyRequest) {
            SupplyRequest sr = (SupplyRequest) object;
            return Localizer.getString(
                    "gor.short.supply_request",
                    sr.getId(),
                    sr.getState()
            );
        }
        return "~";
    }

    /**
     * Same type dispatch as objectToString, but returns the raw id, or "~" for any other object.
     */
    private static String objectToId(Object object) {
        if (object instanceof ProductionTreeNode) {
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) object);
            return gor.getId();
        } else if (object instanceof CustomerRequest) {
            CustomerRequest cr = (CustomerRequest) object;
            return cr.getId();
        } else if (object instanceof SupplyRequest) {
            SupplyRequest sr = (SupplyRequest) object;
            return sr.getId();
        }
        return "~";
    }

    private static String objectToType(Object object) {
        if (object instanceof ProductionTreeNode) {
            return "order";
        } else if (object instanceof CustomerRequest) {
            return "cr";
        } else if (object instanceof SupplyRequest) {
            return "sr";
        }
        return "~";
    }

    /**
     * A production tree node gives its nearest order request's due date and a MaterialRequest
     * gives its time; everything else, null included, gives UNSET_DATE.
     */
    private static long objectToDueDate(Object object) {
        if (object != null) {
            if (object instanceof ProductionTreeNode) {
                GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) object);
                return gor.getDueDate();
            } else if (object instanceof MaterialRequest) {
                MaterialRequest mr = (MaterialRequest) object;
                return mr.getTime();
            }
        }
        return GeneralizedRequest.UNSET_DATE;
    }

    /**
     * A production tree node yields its nearest order request's product and a customer or supply
     * request yields its own material; other objects give null.
     */
    private static Material objectToMaterial(Object object) {
        if (object instanceof ProductionTreeNode) {
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) object);
            return gor.getProduct();
        } else if (object instanceof CustomerRequest) {
            return CustomerRequest.class.cast(object).getMaterial();
        } else if (object instanceof SupplyRequest) {
            return ((SupplyRequest) object).getMaterial();
        }
        return null;
    }

    /**
     * Formats the activity detail with the default-locale NumberFormat; a missing activity gives
     * "~".
     */
    private static String getNote(StoreActivity sa) {
        if (sa == null) {
            return "~";
        }
        return StoreActivity.getStoreActivityDetail(sa, NumberFormat.getInstance(), false, false);
    }
}
