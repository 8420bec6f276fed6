/*
 * Works out, for one customer request and its urgent path, where the time along that path went,
 * and turns this into an UrgentPathInfo. build resets every accumulator map and hands this builder
 * to the initial-waiting analyzer, which can call the protected analyze methods and getters to
 * record the stretch before the first action request. It then splits each action request's waiting
 * intervals into release-date, authorization, capacity and tool waiting, and finally records the
 * request's own production activities. The compose methods read those shared maps back into
 * per-request waiting and production records, plus make-to-order quantities per order request. The
 * maps are null until build first runs, so the analyze methods and getters depend on build having
 * started.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jednorazove pouzitelny builder pro UrgentPathInfo.
 * Hodnoty se do nej scitaji pomoci metod analyze*(from,to).
 */
public class UrgentPathInfoBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(UrgentPathInfoBuilder.class);
    /**
     * Source of the plan, shop configuration, fixation date and dependency graph; every workplace
     * and store schedule lookup goes through its plan.
     */
    private final Superplan superplan;
    private final ShopConfiguration conf;
    private final StoreDependencyGraph sdg;

    /**
     * Receives this builder in initialWaiting so it can add waiting before the first action
     * request through the protected methods.
     */
    private final InitialWaitingAnalyzer initalWaitingAnalyzer;

    /**
     * Looked up by name on the order request type; either may be null, which getAuthRdTime and
     * composeAuthorizationWaitings treat as no authorization date or no constraint.
     */
    private final PropertyDefinition authPd;
    private final PropertyDefinition authConstraintPd;

    // called with effectivelly zero (because it may be zero) lenghts of intervals
    private Map<Material, Tuple<Double, List<TimeSpan>>> materialWaitings;
    /**
     * Keyed by tool material rather than by request, so shortage spans from every request using
     * the tool end up together; the tuple holds the needed quantity from the first recording and
     * the shortage spans.
     */
    private Map<Material, Tuple<Double, List<TimeSpan>>> toolWaitings;

    // called with effectivelly zero (because it may be zero) lenghts of intervals
    private Map<GeneralizedActionRequest, List<TimeSpan>> nothingOuterWaiting;
    /**
     * Offline, rebuild, production and cumulative production spans on capable workplaces, clipped
     * to the analyzed window and appended per request by analyzeCapacityWaiting.
     */
    private Map<GeneralizedActionRequest, List<TimeSpan>> offlinesOuterWaiting;
    private Map<GeneralizedActionRequest, List<TimeSpan>> rebuildsOuterWaiting;
    private Map<GeneralizedActionRequest, List<Tuple<TimeSpan, ActionActivity>>> productionOuterWaiting;
    private Map<GeneralizedActionRequest, List<Tuple<TimeSpan, CumulativeWorkplaceActivity>>> cumulativeProductionOuterWaiting;
    /**
     * Minimum time before each request, as given by the waiting computer; composeProductions
     * treats a missing entry as zero.
     */
    private Map<GeneralizedActionRequest, Long> logisticTimes;

    /**
     * Holds at most one span per request; a later put for the same request replaces the earlier
     * one.
     */
    private Map<GeneralizedActionRequest, TimeSpan> releaseDateWaiting;
    private Map<GeneralizedActionRequest, TimeSpan> authorizationWaiting;

    // called with effectivelly nonzero lenghts of intervals
    private Map<GeneralizedActionRequest, List<Tuple<TimeSpan, ActionActivity>>> production;

    // called with effectivelly nonzero lenghts of intervals
    private Map<GeneralizedActionRequest, List<TimeSpan>> nothingInnerWaiting;
    /**
     * Merged with their outer counterparts when composeCapacityToolWaitings builds the capacity
     * waiting; a missing entry counts as empty.
     */
    private Map<GeneralizedActionRequest, List<TimeSpan>> offlinesInnerWaiting;
    private Map<GeneralizedActionRequest, List<TimeSpan>> rebuildsInnerWaiting;
    private Map<GeneralizedActionRequest, List<Tuple<TimeSpan, ActionActivity>>> productionInnerWaiting;

    /**
     * Vytvari novy urgentPathInfoBuilder, ktery je v zadany superplanu.
     * 
     * @param superplan
     *            atributy jsou vyhledavany ze shopconfu tohoto superplanu
     * @param initalWaitingAnalyzer
     *            analyzer pouzivany pro vnitrni vyhodnocovani v UPI
     */
    UrgentPathInfoBuilder(Superplan superplan, InitialWaitingAnalyzers initalWaitingAnalyzer) {
        Preconditions.checkNotNull(superplan);
        // The fixation date is passed into every UrgentPathInfo, so a valid one is required up
        // front.
        Preconditions.checkArgument(GeneralizedRequest.isDateValid(superplan.getFixationDate()),
                "Superplan must have a set and valid fixation date.");

        this.superplan = superplan;
        this.conf = superplan.getShopConf();

        this.authPd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, "authorizationDate");
        this.authConstraintPd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, "authorizationConstraint");

        this.sdg = superplan.getSDGraph();

        this.initalWaitingAnalyzer = initalWaitingAnalyzer;
    }

    /**
     * Method builds the UrgentPath representation. Builds from specified urgent path and customer request.
     * @param up urgent path
     * @param cr customer request
     * @return compose urgent path information
     */
    public UrgentPathInfo build(List<PathNode> up, CustomerRequest cr) {
        Preconditions.checkNotNull(up, "Urgent path cannot be null.");
        Preconditions.checkNotNull(cr, "Customer request cannot be null.");

        // Every accumulator is replaced on each call, so nothing from a previous build carries
        // over into this one.
        materialWaitings = Maps.newHashMap();
        toolWaitings = Maps.newHashMap();
        nothingOuterWaiting = Maps.newHashMap();
        offlinesOuterWaiting = Maps.newHashMap();
        rebuildsOuterWaiting = Maps.newHashMap();
        productionOuterWaiting = Maps.newHashMap();
        cumulativeProductionOuterWaiting = Maps.newHashMap();
        production = Maps.newHashMap();
        nothingInnerWaiting = Maps.newHashMap();
        offlinesInnerWaiting = Maps.newHashMap();
        rebuildsInnerWaiting = Maps.newHashMap();
        productionInnerWaiting = Maps.newHashMap();

        releaseDateWaiting = Maps.newHashMap();
        authorizationWaiting = Maps.newHashMap();

        logisticTimes = Maps.newHashMap();

        final List<GarPathNode> garNodes = Lists.newArrayList();
        final List<GeneralizedActionRequest> gars = Lists.newArrayList();
        // An empty path gives an info with no requests: the material waiting is null and every map
        // is empty.
        if (up.isEmpty()) {
            return compose(gars, cr);
        }
        // Only action-request nodes are collected; other node kinds are ignored, and gars keeps
        // the order of up.
        UrgentPathVisitor upv = new UrgentPathVisitor() {

            @Override
            public void visit(SrPathNode pathNode) {}

            @Override
            public void visit(SaPathNode pathNode) {}

            @Override
            public void visit(GarPathNode pathNode) {
                // Each collected request must have at least one activity, otherwise build fails
                // with IllegalStateException.
                Preconditions.checkState(!pathNode.getGar().getActivities().isEmpty());
                garNodes.add(pathNode);
                gars.add(pathNode.getGar());
            }
        };

        for (PathNode pn : up) {
            pn.accept(upv);
        }

        // Runs before the per-request analysis; the first node need not be a request node, and
        // firstGar is null when the path has none.
        initialWaiting(up.get(0), garNodes.isEmpty() ? null : garNodes.get(0), cr);

        // Each waiting piece is tagged as inside or outside its request; only pieces outside also
        // get tool analysis in analyzeGarWaiting.
        GorWaitingComputerResult garWaitings = GarWaitingComputer.getWaitingIntervals(gars);
        for (Map.Entry<GeneralizedActionRequest, GorWaitingComputerResult.GarWaitingInfo> e : garWaitings.getWaitings()) {
            GeneralizedActionRequest gar = e.getKey();
            GorWaitingComputerResult.GarWaitingInfo gwi = e.getValue();
            logisticTimes.put(gar, gwi.minimumTimeBefore);
            for (GorWaitingComputerResult.WaitingPiece waiting : gwi.waitings) {
                TimeSpan ts = waiting.ts;
                boolean inGar = waiting.inGar;
                analyzeGarWaiting(gar, ts.getStart(), ts.getEnd(), inGar);
            }
        }

        // Production is collected last and kept apart from waiting; it feeds only
        // composeProductions.
        production(gars);

        return compose(gars, cr);
    }

    /**
     * Assembles the result from the maps filled during build; the material source and prepared
     * time come from the customer request's dependency graph node.
     */
    private UrgentPathInfo compose(List<GeneralizedActionRequest> gars, CustomerRequest cr) {
        long fixationDate = superplan.getFixationDate();
        MaterialWaiting mw = composeMaterialWaiting(gars);
        Map<GeneralizedActionRequest, ReleaseDateWaiting> rdWait = composeReleaseDateWaitings();
        Map<GeneralizedActionRequest, AuthorizationWaiting> authWait = composeAuthorizationWaitings();
        Tuple<Map<GeneralizedActionRequest, CapacityWaiting>, Map<GeneralizedActionRequest, ToolWaiting>> capToolWaits =
                composeCapacityToolWaitings(gars);
        Map<GeneralizedActionRequest, CapacityWaiting> capWait = capToolWaits.getFirst();
        Map<GeneralizedActionRequest, ToolWaiting> toolWait = capToolWaits.getSecond();

        Map<GeneralizedActionRequest, Production> prods = composeProductions(gars);
        Map<GeneralizedOrderRequest, Double> mtoQtys = composeMtoQtys(gars, cr);

        return new UrgentPathInfo(gars, prods, mw, capWait, toolWait, rdWait, authWait, mtoQtys, fixationDate, cr,
                superplan.getSDGraph().getNode(cr).getMaterialSource(), superplan.getSDGraph().getNode(cr)
                        .getMatprodPreparedTime());
    }

    /**
     * Returns null when no material waiting was recorded. Per-material lengths come from each
     * material's own spans, while from and the total length come from the union across all
     * materials, so overlapping shortages count once: spans [0,10] and [5,20] give a total length
     * of 20 starting at 0. The whole waiting is attached to the first request of the path and its
     * nearest order request.
     */
    private MaterialWaiting composeMaterialWaiting(List<GeneralizedActionRequest> gars) {
        if (materialWaitings.isEmpty()) {
            return null;
        }

        List<Material> materials = Lists.newArrayList();
        List<Double> neededQties = Lists.newArrayList();
        List<TimeSpan> joinedMaterialWaitings = Lists.newArrayList();
        List<Long> lengths = Lists.newArrayList();

        for (Map.Entry<Material, Tuple<Double, List<TimeSpan>>> entry : materialWaitings.entrySet()) {
            Material mat = entry.getKey();
            Double qty = entry.getValue().getFirst();
            List<TimeSpan> lts = entry.getValue().getSecond();

            materials.add(mat);
            neededQties.add(qty);
            lengths.add(TimeSpan.length(lts));
            joinedMaterialWaitings.addAll(lts);
        }

        joinedMaterialWaitings = TimeSpan.intervalUnion(joinedMaterialWaitings);
        long from =
                joinedMaterialWaitings.isEmpty() ? GeneralizedRequest.UNSET_DATE : joinedMaterialWaitings.get(0).getStart();
        long length = TimeSpan.length(joinedMaterialWaitings);

        return new MaterialWaiting(gars.isEmpty() ? null : ProductionTreeAlgorithms.getNearestGor(gars.get(0)),
                gars.isEmpty() ? null : gars.get(0), materials, neededQties, lengths, from, length);
    }

    /**
     * Builds one record per request that had release-date waiting; start and length are taken
     * directly from the stored span.
     */
    private Map<GeneralizedActionRequest, ReleaseDateWaiting> composeReleaseDateWaitings() {
        Map<GeneralizedActionRequest, ReleaseDateWaiting> rdWait = Maps.newHashMap();

        for (Map.Entry<GeneralizedActionRequest, TimeSpan> entry : releaseDateWaiting.entrySet()) {
            GeneralizedActionRequest gar = entry.getKey();
            Preconditions.checkNotNull(gar);
            TimeSpan ts = entry.getValue();
            ReleaseDateWaiting rdw =
                    new ReleaseDateWaiting(ProductionTreeAlgorithms.getNearestGor(gar), gar, ts.getStart(),
                            ts.getLength());
            rdWait.put(gar, rdw);
        }

        return rdWait;
    }

    /**
     * The constraint is the order request's authorizationConstraint value, read as a String. Its
     * description is filled only if the shop configuration knows an island of that name; otherwise
     * it stays null.
     */
    private Map<GeneralizedActionRequest, AuthorizationWaiting> composeAuthorizationWaitings() {
        Map<GeneralizedActionRequest, AuthorizationWaiting> authWait = Maps.newHashMap();

        for (Map.Entry<GeneralizedActionRequest, TimeSpan> entry : authorizationWaiting.entrySet()) {
            GeneralizedActionRequest gar = entry.getKey();
            Preconditions.checkNotNull(gar);
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
            TimeSpan ts = entry.getValue();
            String constraint = null;
            String constraintDesc = null;

            if (authConstraintPd != null) {
                if (gor.getProperty(authConstraintPd) != null) {
                    constraint = (String) gor.getProperty(authConstraintPd);
                    CapabilityIsland island = superplan.getShopConf().getIsland(constraint);
                    if (island != null) {
                        constraintDesc = island.getDescription();
                    }
                }
            }

            AuthorizationWaiting aw =
                    new AuthorizationWaiting(gor, gar, constraint, constraintDesc, ts.getStart(), ts.getLength());
            authWait.put(gar, aw);
        }

        return authWait;
    }

    /**
     * For each request, idle, offline, rebuild and production spans from outer and inner analysis
     * are pooled. Tool waiting is the part of idle time that overlaps a shortage of one of the
     * action's bill-of-material materials: idle [10,20] with shortage [15,30] gives [15,20]. That
     * time is then removed from idle time and from the capacity total, so it is never counted
     * twice. Requests with no remaining spans get no capacity entry.
     */
    private Tuple<Map<GeneralizedActionRequest, CapacityWaiting>, Map<GeneralizedActionRequest, ToolWaiting>> composeCapacityToolWaitings(
            List<GeneralizedActionRequest> gars) {
        Map<GeneralizedActionRequest, CapacityWaiting> capWait = Maps.newHashMap();
        Map<GeneralizedActionRequest, ToolWaiting> toolWait = Maps.newHashMap();

        for (GeneralizedActionRequest gar : gars) {
            List<TimeSpan> nothings =
                    Collections3.joinLists(nothingOuterWaiting.get(gar), nothingInnerWaiting.get(gar));
            List<TimeSpan> offlines =
                    Collections3.joinLists(offlinesOuterWaiting.get(gar), offlinesInnerWaiting.get(gar));
            List<TimeSpan> rebuilds =
                    Collections3.joinLists(rebuildsOuterWaiting.get(gar), rebuildsInnerWaiting.get(gar));
            // Only the spans are kept; the activities paired with them are not needed here.
            List<TimeSpan> productions =
                    joinLists(new Function<Tuple<TimeSpan, ActionActivity>, TimeSpan>() {

                        @Override
                        @Nullable
                        public TimeSpan apply(@Nullable Tuple<TimeSpan, ActionActivity> input) {
                            return input.getFirst();
                        }
                    }, productionOuterWaiting.get(gar), productionInnerWaiting.get(gar));
            // Cumulative production counts as production time in the capacity breakdown.
            if (cumulativeProductionOuterWaiting.get(gar) != null) {
                productions =
                        Collections3.joinLists(productions, Lists.newArrayList(Collections2.transform(
                                cumulativeProductionOuterWaiting.get(gar),
                                new Function<Tuple<TimeSpan, CumulativeWorkplaceActivity>, TimeSpan>() {

                                    @Nullable
                                    @Override
                                    public TimeSpan apply(
                                            @Nullable Tuple<TimeSpan, CumulativeWorkplaceActivity> input) {
                                        return input.getFirst();
                                    }
                                })));
            }

            List<TimeSpan> allNothings = TimeSpan.intervalUnion(nothings);

            List<TimeSpan> toolWaits = Lists.newArrayList();
            List<Material> tools = Lists.newArrayList();
            List<Double> qties = Lists.newArrayList();
            List<Long> lengths = Lists.newArrayList();

            // Only materials present in toolWaitings count, and analyzeToolWaiting fills that map
            // only for materials that are not consumed.
            for (Material tool : gar.getAction().getBom().materials()) {
                Tuple<Double, List<TimeSpan>> qTs = toolWaitings.get(tool);
                if (qTs == null) {
                    continue;
                }
                Double qty = qTs.getFirst();
                List<TimeSpan> timeSpans = qTs.getSecond();
                // Intersecting with the idle union keeps only the time when capable workplaces
                // stood idle while the tool was short.
                List<TimeSpan> toolW = TimeSpan.intersection(allNothings, TimeSpan.intervalUnion(timeSpans));
                if (!toolW.isEmpty()) {
                    toolWaits.addAll(toolW);
                    tools.add(tool);
                    qties.add(qty);
                    lengths.add(TimeSpan.length(toolW));
                }
            }
            if (!toolWaits.isEmpty()) {
                toolWaits = TimeSpan.intervalUnion(toolWaits);
                ToolWaiting tw =
                        new ToolWaiting(ProductionTreeAlgorithms.getNearestGor(gar), gar, tools, qties, lengths,
                                toolWaits.get(0).getStart(), TimeSpan.length(toolWaits));
                toolWait.put(gar, tw);
                // Removing the tool time from the idle spans keeps it out of the idle length
                // reported in the capacity record.
                nothings = TimeSpan.difference(nothings, toolWaits);
            }

            List<TimeSpan> all = Lists.newArrayList();
            all.addAll(nothings);
            all.addAll(offlines);
            all.addAll(rebuilds);
            all.addAll(productions);
            // The union makes overlapping spans from several workplaces count once, and then the
            // tool time is cut out.
            all = TimeSpan.difference(TimeSpan.intervalUnion(all), toolWaits);
            if (!all.isEmpty()) {
                // Uses the first capable workplace's description, so the action's capability must
                // map to at least one workplace; normtime gets the in-plan quantity, requested
                // minus out-of-plan.
                CapacityWaiting cw =
                        new CapacityWaiting(ProductionTreeAlgorithms.getNearestGor(gar), gar, gar.getAction()
                                .getCapabilityReq(), conf.getWorkplaces(gar.getAction().getCapabilityReq()).get(0)
                                .getDescription(),
                                gar.getAction().normtime(gar.getRequestedQty() - gar.getOutOfPlanQty()),
                                all.isEmpty() ? GeneralizedRequest.UNSET_DATE : all.get(0).getStart(), TimeSpan.length(all),
                                TimeSpan.length(productions) + TimeSpan.length(rebuilds), TimeSpan.length(offlines),
                                TimeSpan.length(nothings));
                capWait.put(gar, cw);
            }
        }

        return Tuple.create(capWait, toolWait);
    }

    /**
     * Only requests with recorded production appear. The workplace list has one entry per
     * activity, so a workplace repeats for each of its activities; start, end and length come from
     * the union of activity spans.
     */
    private Map<GeneralizedActionRequest, Production> composeProductions(List<GeneralizedActionRequest> gars) {
        Map<GeneralizedActionRequest, Production> prods = Maps.newHashMap();

        for (GeneralizedActionRequest gar : gars) {
            List<Tuple<TimeSpan, ActionActivity>> pr = production.get(gar);
            if (pr == null) {
                continue;
            }

            List<TimeSpan> prod = Lists.newArrayList(Collections2.transform(pr,
                    new Function<Tuple<TimeSpan, ActionActivity>, TimeSpan>() {

                        @Override
                        @Nullable
                        public TimeSpan apply(@Nullable Tuple<TimeSpan, ActionActivity> input) {
                            return input.getFirst();
                        }
                    }));
            prod = TimeSpan.intervalUnion(prod);

            List<Workplace> workplaces = Lists.newArrayList(Collections2.transform(pr,
                    new Function<Tuple<TimeSpan, ActionActivity>, Workplace>() {

                        @Override
                        @Nullable
                        public Workplace apply(@Nullable Tuple<TimeSpan, ActionActivity> input) {
                            return input.getSecond().getWorkplace();
                        }
                    }));

            // A missing logistic time is passed on as 0.
            Long lt = logisticTimes.get(gar);

            Production p =
                    new Production(ProductionTreeAlgorithms.getNearestGor(gar), gar, gar.getAction()
                            .getCapabilityReq(), conf.getWorkplaces(gar.getAction().getCapabilityReq()).get(0)
                            .getDescription(), workplaces, gar.getAction().normtime(
                            gar.getRequestedQty() - gar.getOutOfPlanQty()), lt == null ? 0 : lt, getEarliestStart(prod),
                            getLatestEnd(prod), TimeSpan.length(prod));
            prods.put(gar, p);
        }

        return prods;
    }

    /**
     * Stores one make-to-order quantity per distinct nearest order request, computed by the
     * dependency graph relative to the customer request node. Later requests under the same order
     * request are skipped, so each quantity is computed once.
     */
    private Map<GeneralizedOrderRequest, Double> composeMtoQtys(List<GeneralizedActionRequest> gars,
            CustomerRequest cr) {
        Map<GeneralizedOrderRequest, Double> res = Maps.newHashMap();
        Set<GeneralizedOrderRequest> clearedGors = Sets.newHashSet();

        for (GeneralizedActionRequest gar : gars) {
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
            if (clearedGors.contains(gor)) {
                continue;
            }

            double qty = sdg.getNode(gor).getProbabilisticMttQty(sdg.getNode(cr));

            res.put(gor, qty);

            clearedGors.add(gor);
        }

        return res;
    }

    /**
     * Adds each request's activities as production spans in activity order, creating the list on
     * first use.
     */
    private void production(List<GeneralizedActionRequest> gars) {
        for (GeneralizedActionRequest gar : gars) {
            for (ActionActivity aa : gar.getActivities()) {
                long start, end;
                List<Tuple<TimeSpan, ActionActivity>> l;
                start = aa.getStart();
                end = aa.getEnd();
                // The first activity without positive length ends the loop for that request only;
                // its later activities are not recorded, and the outer loop moves on to the next
                // request.
                if (start >= end) {
                    break; // gars are finished
                }
                if ((l = production.get(gar)) == null) {
                    l = Lists.newArrayList();
                    l.add(Tuple.create(TimeSpan.fromStartEnd(start, end), aa));
                    production.put(gar, l);
                } else {
                    l.add(Tuple.create(TimeSpan.fromStartEnd(start, end), aa));
                }
            }
        }
    }

    /**
     * metoda pro analyzu pocatecniho intervalu dynamicke navratove cesty
     * @param firstNode
     * @param firstGar
     * @param cr
     */
    private void initialWaiting(@Nonnull PathNode firstNode, @Nullable GarPathNode firstGar, @Nonnull CustomerRequest cr) {
        // Passes this builder so the analyzer can record waiting through the protected analyze
        // methods and the material waiting map.
        initalWaitingAnalyzer.initialWaiting(firstNode, firstGar, cr, this);
    }

    /**
     * Method for analysis of capacity wait for specified gar in a specified time.
     * @param gar
     * @param from
     * @param to
     */
    protected void analyzeCapacityWaiting(GeneralizedActionRequest gar, long from, long to) {
        // Empty or reversed windows add nothing, so no map entry is created for the request
        // either.
        if (from >= to) {
            return;
        }

        List<TimeSpan> nothing = Lists.newArrayList();
        List<TimeSpan> offlines = Lists.newArrayList();
        List<TimeSpan> rebuilds = Lists.newArrayList();
        List<Tuple<TimeSpan, ActionActivity>> production = Lists.newArrayList();
        List<Tuple<TimeSpan, CumulativeWorkplaceActivity>> cumulativeProduction = Lists.newArrayList();

        // Every workplace able to do the action is scanned, so the same time can appear once per
        // workplace.
        List<Workplace> workplaces = conf.getWorkplaces(gar.getAction().getCapabilityReq());
        for (Workplace workplace : workplaces) {
            WorkplaceSchedule ws = superplan.getPlan().getWorkplaceSchedule(workplace);
            // Each activity is clipped to [from, to]: with from 100 and to 200, a bubble [80,150]
            // becomes [100,150]. Activity kinds that match none of the branches are skipped.
            Iterator<WorkplaceActivity> i = ws.forwardIteratorWithBubblesCut(from);
            while (i.hasNext()) {
                WorkplaceActivity wa = i.next();
                if (wa instanceof Bubble) {
                    nothing.add(TimeSpan.fromStartEnd(Math.max(wa.getStart(), from), Math.min(wa.getEnd(), to)));
                } else if (wa instanceof OfflineActivity) {
                    offlines.add(TimeSpan.fromStartEnd(Math.max(wa.getStart(), from), Math.min(wa.getEnd(), to)));
                } else if (wa instanceof RebuildActivity) {
                    rebuilds.add(TimeSpan.fromStartEnd(Math.max(wa.getStart(), from), Math.min(wa.getEnd(), to)));
                } else if (wa instanceof ActionActivity) {
                    production.add(Tuple.create(TimeSpan.fromStartEnd(Math.max(wa.getStart(), from),
                            Math.min(wa.getEnd(), to)), (ActionActivity) wa));
                } else if (wa instanceof CumulativeWorkplaceActivity) {
                    cumulativeProduction.add(Tuple.create(TimeSpan.fromStartEnd(Math.max(wa.getStart(), from),
                            Math.min(wa.getEnd(), to)), (CumulativeWorkplaceActivity) wa));
                }
                // Stops at the first activity that reaches the window end, so later activities are
                // never read.
                if (wa.getEnd() >= to) {
                    break;
                }
            }
        }
        // Appends rather than replaces, so several waiting pieces for one request accumulate in
        // the same list.
        if (nothingOuterWaiting.get(gar) != null) {
            nothingOuterWaiting.get(gar).addAll(nothing);
        } else {
            nothingOuterWaiting.put(gar, nothing);
        }
        if (offlinesOuterWaiting.get(gar) != null) {
            offlinesOuterWaiting.get(gar).addAll(offlines);
        } else {
            offlinesOuterWaiting.put(gar, offlines);
        }
        if (rebuildsOuterWaiting.get(gar) != null) {
            rebuildsOuterWaiting.get(gar).addAll(rebuilds);
        } else {
            rebuildsOuterWaiting.put(gar, rebuilds);
        }
        if (productionOuterWaiting.get(gar) != null) {
            productionOuterWaiting.get(gar).addAll(production);
        } else {
            productionOuterWaiting.put(gar, production);
        }
        if (cumulativeProductionOuterWaiting.get(gar) != null) {
            cumulativeProductionOuterWaiting.get(gar).addAll(cumulativeProduction);
        } else {
            cumulativeProductionOuterWaiting.put(gar, cumulativeProduction);
        }
    }

    /**
     * Method for analyzing tool waiting for specified gar in the specified time.
     * @param gar
     * @param from
     * @param to
     */
    protected void analyzeToolWaiting(GeneralizedActionRequest gar, long from, long to) {
        // Skips empty or reversed windows.
        if (from >= to) {
            return;
        }

        for (Material tool : gar.getAction().getBom().materials()) {
            // Consumed materials are skipped; only materials that are not consumed are checked
            // against store quantity.
            if (tool.isConsumed()) {
                continue;
            }

            double neededQ = gar.getAction().getBom().getQty(tool);
            long lastTime = from;

            // The actual estimate view is the only store schedule consulted for tool stock.
            StoreSchedule storeSchedule = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);

            // A tool counts as missing only when stock falls below the need by more than the 1e-07
            // tolerance, so rounding noise does not start a shortage.
            boolean isMissing = (storeSchedule.getQ(tool, from, true) - neededQ) < -1e-07;
            Iterator<Tuple<Long, Double>> storeIterator = storeSchedule.quantityIterator(tool, true, from);

            // Walks the store change points after from. Each point closes the segment from
            // lastTime, which is recorded if the tool was missing during it, and the new quantity
            // then decides whether the next segment is missing. With a need of 2, stock 1 at from
            // 0, a change to 3 at 50 and to at 100, only [0,50] is recorded.
            while (storeIterator.hasNext()) {
                Tuple<Long, Double> q = storeIterator.next();
                // Points at or before from are already covered by the stock read at from.
                if (q.getFirst() <= from) {
                    continue;
                }
                long time = Math.min(to, q.getFirst());
                if (isMissing) {
                    Tuple<Double, List<TimeSpan>> waitingTuple = toolWaitings.get(tool);
                    List<TimeSpan> lts = waitingTuple == null ? null : waitingTuple.getSecond();
                    // The first shortage creates the entry with this request's needed quantity;
                    // later ones only add spans and keep the stored quantity.
                    if (waitingTuple == null || lts == null || lts.isEmpty()) {
                        toolWaitings.put(tool,
                                Tuple.create(neededQ, Lists.<TimeSpan> newArrayList(TimeSpan.fromStartEnd(lastTime,
                                        time))));
                    } else {
                        lts.add(TimeSpan.fromStartEnd(lastTime, time));
                    }
                }
                isMissing = (q.getSecond() - neededQ) < -1e-07;

                // Segments are cut at to, so nothing past the window is recorded.
                if (time >= to) {
                    break;
                }
                lastTime = time;
            }
        }
    }

    /**
     * Method for analyzing GAR waiting in the specified time.
     * @param gar
     * @param from
     * @param to
     * @param inGar
     */
    protected void analyzeGarWaiting(GeneralizedActionRequest gar, long from, long to, boolean inGar) {
        // Release date and authorization are checked against the original from, and effectiveFrom
        // moves past both so capacity and tool analysis cover only what is left. With from 0, to
        // 100, release date 30 and authorization 50: release waiting is [0,30], authorization
        // waiting is [30,50], and capacity is analyzed from 50 to 100.
        long effectiveFrom = from;
        TimeSpan rdWaiting = getReleaseDateWaiting(gar, from, to);
        if (rdWaiting != null) {
            releaseDateWaiting.put(gar, rdWaiting);
            // The state checks make build fail if a release or authorization span ends after to.
            Preconditions.checkState(rdWaiting.getEnd() <= to);
            effectiveFrom = Math.max(effectiveFrom, rdWaiting.getEnd());
        }

        TimeSpan aWaiting = getAuthorizationWaiting(gar, from, to);
        if (aWaiting != null) {
            Preconditions.checkState(aWaiting.getEnd() <= to);
            authorizationWaiting.put(gar, aWaiting);
            effectiveFrom = Math.max(effectiveFrom, aWaiting.getEnd());
        }

        analyzeCapacityWaiting(gar, effectiveFrom, to);

        // Tool waiting is analyzed only for pieces outside the request.
        if (!inGar) {
            analyzeToolWaiting(gar, effectiveFrom, to);
        }
    }

    /**
     * Only the first in-plan request of the order request can wait for its release date, and only
     * when that date lies in (from, to]; the span then runs from from to the release date.
     */
    private TimeSpan getReleaseDateWaiting(GeneralizedActionRequest gar, long from, long to) {
        GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);

        // Identity comparison: the request must be the exact object returned.
        if (gar != getFirstInPlanGar(gor)) {
            return null;
        }

        if (from < gor.getReleaseDate() && gor.getReleaseDate() <= to) {
            return TimeSpan.fromStartEnd(from, gor.getReleaseDate());
        }

        return null;
    }

    /**
     * Applies only when authorization comes after release. If from is before release, the span
     * starts at the release date, leaving the earlier part to release-date waiting; otherwise it
     * starts at from. The span ends at the authorization time or at to, whichever is earlier.
     */
    private TimeSpan getAuthorizationWaiting(GeneralizedActionRequest gar, long from, long to) {
        GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);

        if (gar != getFirstInPlanGar(gor)) {
            return null;
        }

        if (gor.getReleaseDate() < getAuthRdTime(gor)) {
            if (from < gor.getReleaseDate()) {
                return TimeSpan.fromStartEnd(gor.getReleaseDate(), Math.min(getAuthRdTime(gor), to));
            } else if (from < getAuthRdTime(gor)) {
                return TimeSpan.fromStartEnd(from, Math.min(getAuthRdTime(gor), to));
            }
        }

        return null;
    }

    /**
     * Returns the later of the release and authorization dates, falling back to the release date
     * when the property is undefined or unset, so the result is never earlier than release.
     */
    protected long getAuthRdTime(GeneralizedOrderRequest gor) {
        if (authPd == null) {
            return gor.getReleaseDate();
        }
        Long auth = (Long) gor.getProperty(authPd);
        return auth == null ? gor.getReleaseDate() : Math.max(auth, gor.getReleaseDate());
    }

    /**
     * Takes the smallest start; once a candidate exists, invalid starts are skipped. An empty list
     * or an invalid result yields UNSET_DATE.
     */
    private static long getEarliestStart(List<TimeSpan> lts) {
        Long ret = null;

        for (TimeSpan ts : lts) {
            if (ret != null && (ret <= ts.getStart() || !GeneralizedRequest.isDateValid(ts.getStart()))) {
                continue;
            }
            ret = ts.getStart();
        }

        if (ret == null || !GeneralizedRequest.isDateValid(ret)) {
            ret = GeneralizedRequest.UNSET_DATE;
        }

        return ret;
    }

    /**
     * Mirrors getEarliestStart, but for the largest end.
     */
    private static long getLatestEnd(List<TimeSpan> lts) {
        Long ret = null;

        for (TimeSpan ts : lts) {
            if (ret != null && (ret >= ts.getEnd() || !GeneralizedRequest.isDateValid(ts.getEnd()))) {
                continue;
            }
            ret = ts.getEnd();
        }

        if (ret == null || !GeneralizedRequest.isDateValid(ret)) {
            ret = GeneralizedRequest.UNSET_DATE;
        }

        return ret;
    }

    /**
     * Scans the order request's requests in list order and returns null when none is in plan.
     */
    private static GeneralizedActionRequest getFirstInPlanGar(GeneralizedOrderRequest gor) {
        for (int i = 0; i < gor.getGars().size(); i++) {
            if (isGarInPlan(gor.getGars().get(i))) {
                return gor.getGars().get(i);
            }
        }
        return null;
    }

    /**
     * Every call with an amount above tolerance logs a problem, and getFirstInPlanGar makes one
     * such call per request it inspects.
     */
    protected static boolean isGarInPlan(GeneralizedActionRequest gar) {
        if (gar.getAmount() > 1e-07) {
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);

            Problem
                    .createProblem("04150", "UrgentPath", gor.getId(), false, gar.getAction().getName(), gor.getId())
                    .logProblem(LOG);
        }

        // A request is in plan when the requested quantity differs from out-of-plan plus amount,
        // or from out-of-plan alone. Requested 10, out-of-plan 0 and amount 0 gives true;
        // requested 10, out-of-plan 10 and amount 0 gives false.
        return Math.abs(gar.getRequestedQty() - (gar.getOutOfPlanQty() + gar.getAmount())) >= 1e-07
                || Math.abs(gar.getRequestedQty() - gar.getOutOfPlanQty()) >= 1e-07;
    }

    /**
     * Null lists are skipped, so missing map entries act as empty; the transformed views are
     * copied into the result.
     */
    @SafeVarargs
    private static <F, T> List<T> joinLists(Function<F, T> transf, List<F>... lists) {
        List<T> res = Lists.newArrayList();
        for (List<F> list : lists) {
            if (list != null) {
                res.addAll(Collections2.transform(list, transf));
            }
        }
        return res;
    }

    protected Superplan getSuperplan() {
        return superplan;
    }

    /**
     * Returns the live map, not a copy, so callers see and change the builder's own state.
     */
    protected Map<GeneralizedActionRequest, Long> getLogisticTimes() {
        return logisticTimes;
    }

    /**
     * Returns the live map, which is how material waiting entries reach composeMaterialWaiting; it
     * is null before build first runs.
     */
    protected Map<Material, Tuple<Double, List<TimeSpan>>> getMaterialWaitings() {
        return materialWaitings;
    }

}
