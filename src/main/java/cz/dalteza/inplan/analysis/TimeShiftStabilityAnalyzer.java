/*
 * Moves a superplan's fixation date forward and measures how customer-request (CR) completion
 * times change as a result. calculateShift records the edits it intends in a Changes object
 * instead of applying them. External store activities, supply requests, completed CRs and finished
 * or partly finished order work before the new date become initial-stock entries. GOR and SR
 * states are reset relative to the new date. When the refill factor is positive, synthetic CRs are
 * then generated so that each week after the new date holds about as many CRs as the matching week
 * after the old date did, using two CrModel histograms. applyShift writes a Changes into a
 * superplan, and comparePlans pairs CRs of two plans by id and reports how their completion times
 * moved, as a Result.
 */
package cz.dalteza.inplan.analysis;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.InPlanPtnStoreActivity;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeNode;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Tuple;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own, so calculateShift must run before applyShift, and the Changes it
 * returns refer to the objects of the superplan it scanned.
 */
public class TimeShiftStabilityAnalyzer {
    private static final Logger LOG = LoggerFactory.getLogger(TimeShiftStabilityAnalyzer.class);

    /**
     * Scans in a fixed order: ESAs, SRs, CRs, GORs, then generates refill CRs. Both CrModels use
     * one-week bins (7 × 24 × 3600 × 1000 = 604,800,000 ms), anchored at the old and the new
     * fixation date. So bin k of each model is the k-th week after its own fixation date.
     */
    public static Changes calculateShift(Superplan superplan, Params params) {
        LOG.info("Shifting superplan to new fixation date {}, i.e. by {} ms.",
                new Date(params.newFixationDate), superplan.getFixationDate() - params.newFixationDate);

        var crModelBefore = new CrModel(superplan.getFixationDate(), 7 * 24 * 3600 * 1000L);
        var crModelAfter = new CrModel(params.newFixationDate, 7 * 24 * 3600 * 1000L);

        Changes changes = new Changes(params.newFixationDate, params.gorReleaseHorizon, params.crRefillFactor, params.seed);

        Set<String> takenCrIds = Sets.newHashSet();

        LOG.info("Scanning ESAs...");
        for (ExternalStoreActivity esa : superplan.getExternalStoreActivities(StoreType.EXTERNAL)) {
            processEsa(esa, changes, params);
        }

        LOG.info("Scanning SRs...");
        for (SupplyRequest sr : superplan.getSupplyRequests()) {
            processSr(sr, changes, params);
        }

        LOG.info("Scanning CRs...");
        // Both models classify materials from the same full CR list, so a material is poor or rich
        // alike in both. This must come before countCr, which files each CR by that
        // classification.
        crModelBefore.processPoorRichMatprods(superplan.getCustomerRequests());
        crModelAfter.processPoorRichMatprods(superplan.getCustomerRequests());
        for (CustomerRequest cr : superplan.getCustomerRequests()) {
            // The before model counts every CR and the after model only those processCr keeps.
            // Kept ids are reserved so generated ids cannot collide with them.
            crModelBefore.countCr(cr);
            if (processCr(cr, changes, params, superplan)) {
                crModelAfter.countCr(cr);
                takenCrIds.add(cr.getId());
            }
        }

        LOG.info("Scanning GORs.");
        for (GeneralizedOrderRequest gor : superplan.getGors()) {
            processGor(gor, changes, params);
        }

        // Runs last because it needs both histograms and the complete set of kept CR ids.
        generateCrs(changes, takenCrIds, crModelBefore, crModelAfter, params);

        return changes;
    }

    /**
     * Compares, per week bin, the CR count of a week after the old fixation with the same-numbered
     * week after the new fixation, and creates CRs for shortfalls. Rich materials are refilled per
     * material and bin, with quantities drawn from that bin's old distribution. Poor materials are
     * pooled per bin, and each new CR picks a random poor material. All randomness comes from one
     * Random seeded with params.seed.
     */
    private static void generateCrs(Changes changes, Set<String> takenCrIds, CrModel crModelBefore,
                                    CrModel crModelAfter, Params params) {
        // A factor at or near zero skips generation entirely.
        if (params.crRefillFactor < 1e-7)
            return;

        Random rng = new Random(params.seed);
        // Per-material id counter shared by rich and poor generation. It only increases, so ids
        // skipped because they were taken are never tried again.
        Map<Material, Integer> crIdNumbers = Maps.newHashMap();

        // Generate rich CRs
        for (var entry : crModelBefore.richMatQties.rowMap().entrySet()) {
            Material m = entry.getKey();
            var bins = entry.getValue();

            // Total surplus over usable bins where the new week holds more CRs than the old one.
            // It is later taken out of other bins' shortfalls so the overall count does not
            // overshoot.
            int excessCnt = 0;
            {
                int binsCnt = 0;
                for (var binEntry : bins.entrySet()) {
                    int bin = binEntry.getKey();
                    // Bin indices come from the before model but are placed on the after model's
                    // time axis and clamped at the new fixation date. Because the after model
                    // starts at that date, negative bins give binStart >= binEnd and are skipped;
                    // e.g. bin -1 gives start = end = new fixation date.
                    long binStart = Math.max(crModelAfter.binStart + crModelAfter.binLength * bin, changes.newFixationDate);
                    long binEnd = crModelAfter.binStart + crModelAfter.binLength * (bin + 1);
                    if (binStart >= binEnd)
                        continue;
                    // Uses the same skip rule as the second loop, so binsCnt equals the number of
                    // bins that loop will handle.
                    binsCnt++;

                    int beforeCount = binEntry.getValue().size();
                    int afterCount = Collections3.nullToEmpty(crModelAfter.richMatQties.get(m, binEntry.getKey())).size();
                    if (beforeCount < afterCount)
                        excessCnt += afterCount - beforeCount;
                }

                for (var binEntry : bins.entrySet()) {
                    Integer bin = binEntry.getKey();
                    long binStart = Math.max(crModelAfter.binStart + crModelAfter.binLength * bin, changes.newFixationDate);
                    long binEnd = crModelAfter.binStart + crModelAfter.binLength * (bin + 1);
                    if (binStart >= binEnd)
                        continue;

                    // Ceiling of the remaining surplus over the remaining bins: round, then bump
                    // up if rounding went down. E.g. 3/2 = 1.5 rounds to 2 and stays; 7/3 ≈ 2.33
                    // rounds to 2 and becomes 3. binsCnt is at least 1 here because it counted
                    // this bin.
                    float floatExcess = (float) excessCnt / binsCnt;   // Try to even out excesses around bins
                    int excess = Math.round(floatExcess);
                    if (excess < floatExcess)
                        excess++;

                    List<Double> before = binEntry.getValue();
                    // beforeCount is at least 1, since a bin entry is created together with its
                    // first quantity. The std is the population standard deviation.
                    int beforeCount = before.size();
                    double beforeQty = before.stream().mapToDouble(x -> x).sum();
                    double beforeMeanQty = beforeQty / beforeCount;
                    double beforeStd = Math.sqrt(before.stream().mapToDouble(x -> Math.pow(x - beforeMeanQty, 2)).sum() / beforeCount);

                    var afterQties = crModelAfter.richMatQties.get(m, bin);
                    if (afterQties == null) afterQties = Collections.emptyList();
                    int afterCount = afterQties.size();
                    double afterQty = afterQties.stream().mapToDouble(x -> x).sum();

                    // The shortfall is scaled by the square root of the refill factor and
                    // truncated; e.g. before 10, after 6, factor 0.5 gives (int)(4 × 0.707) = 2. A
                    // negative shortfall yields no CRs.
                    int toFillNum = (int) ((beforeCount - afterCount) * Math.sqrt(params.crRefillFactor));
                    // This bin's share of the surplus is paid out of its shortfall. If the
                    // shortfall covers the share, both drop by it; otherwise the whole shortfall
                    // is absorbed. E.g. toFillNum 5 with excess 2 gives 3 CRs and excessCnt −2;
                    // toFillNum 1 with excess 2 gives 0 CRs and excessCnt −1.
                    if (toFillNum >= excess) {
                        toFillNum -= excess;
                        excessCnt -= excess;
                    } else if (toFillNum > 0) {
                        excessCnt -= toFillNum;
                        toFillNum = 0;
                    }

                    double toFillQty = (beforeQty - afterQty) * Math.sqrt(params.crRefillFactor);

                    while (toFillNum > 0) {
                        int n;
                        String id;
                        // Advances the counter until the id is not held by a kept CR.
                        do {
                            n = crIdNumbers.compute(m, (material, cnt) -> cnt == null ? 1 : cnt + 1);
                            id = "generatedR-" + m.getId() + "-" + n;
                        } while (takenCrIds.contains(id));

                        double qty;
                        // Draws from a normal distribution with the bin's old mean and std,
                        // redrawing until the value exceeds 1e-7 so quantities stay positive.
                        do {
                            qty = rng.nextGaussian() * beforeStd + beforeMeanQty;
                        } while (qty <= 1e-7);

                        // floorMod keeps the offset in [0, binEnd − binStart) even for a negative
                        // random long, so the time falls inside the clamped bin.
                        long time = Math.floorMod(rng.nextLong(), binEnd - binStart) + binStart;
                        CustomerRequest cr = new CustomerRequest(id, m, time, qty, 5);
                        changes.addCrToAdd(cr);

                        toFillNum--;
                    }

                    // Decrementing after each handled bin makes the next ceiling divide the
                    // remaining surplus by the bins still to come.
                    binsCnt--;
                }
            }
        }

        // Generate poorprod CRs
        List<Material> poorMats = Lists.newArrayList(crModelBefore.poorMatsQties.keySet());
        int excessCnt = 0;
        {
            int binsCnt = 0;
            for (var binEntry : crModelBefore.poorMatsBins.entrySet()) {
                int bin = binEntry.getKey();
                long binStart = Math.max(crModelAfter.binStart + crModelAfter.binLength * bin, changes.newFixationDate);
                long binEnd = crModelAfter.binStart + crModelAfter.binLength * (bin + 1);
                if (binStart >= binEnd)
                    continue;
                binsCnt++;

                // Same surplus pass as for rich bins, but on pooled counts.
                int beforeCount = binEntry.getValue();
                int afterCount = crModelAfter.poorMatsBins.get(bin) == null ? 0 : crModelAfter.poorMatsBins.get(bin);
                if (beforeCount < afterCount)
                    excessCnt += afterCount - beforeCount;
            }

            for (var entry : crModelBefore.poorMatsBins.entrySet()) {
                Integer bin = entry.getKey();

                Integer beforeCount = entry.getValue();
                Integer afterCount = crModelAfter.poorMatsBins.get(bin);
                if (afterCount == null) afterCount = 0;

                long binStart = Math.max(crModelAfter.binStart + crModelAfter.binLength * bin, changes.newFixationDate);
                long binEnd = crModelAfter.binStart + crModelAfter.binLength * (bin + 1);
                if (binStart >= binEnd)
                    continue;

                float floatExcess = (float) excessCnt / binsCnt;   // Try to even out excesses around bins
                int excess = Math.round(floatExcess);
                if (excess < floatExcess)
                    excess++;

                // Unlike rich bins, the shortfall is scaled by the factor itself, not its square
                // root; before 8, after 3, factor 0.5 gives (int)2.5 = 2.
                int toFillNum = (int) ((beforeCount - afterCount) * params.crRefillFactor);
                if (toFillNum >= excess) {
                    toFillNum -= excess;
                    excessCnt -= excess;
                } else if (toFillNum > 0) {
                    excessCnt -= toFillNum;
                    toFillNum = 0;
                }

                while (toFillNum > 0) {
                    // poorMats is non-empty whenever toFillNum > 0, because a positive shortfall
                    // needs a before count, which exists only after a poor CR was counted.
                    Material m = poorMats.get(rng.nextInt(poorMats.size()));

                    int n;
                    String id;
                    do {
                        n = crIdNumbers.compute(m, (material, cnt) -> cnt == null ? 1 : cnt + 1);
                        id = "generatedP-" + m.getId() + "-" + n;
                    } while (takenCrIds.contains(id));

                    // Quantities of the chosen material across all bins, not just this one.
                    List<Double> before = crModelBefore.poorMatsQties.get(m);
                    double beforeQty = before.stream().mapToDouble(x -> x).sum();
                    double beforeMeanQty = beforeQty / before.size();
                    double beforeStd = Math.sqrt(before.stream().mapToDouble(x -> Math.pow(x - beforeMeanQty, 2)).sum() / before.size());

                    // With fewer than three samples the std becomes a tenth of the mean; e.g. a
                    // single CR of 50 gives mean 50 and std 5.
                    if (before.size() < 3)
                        beforeStd = beforeMeanQty * 0.1;

                    double qty;
                    do {
                        qty = rng.nextGaussian() * beforeStd + beforeMeanQty;
                    } while (qty <= 1e-7);

                    long time = Math.floorMod(rng.nextLong(), binEnd - binStart) + binStart;
                    CustomerRequest cr = new CustomerRequest(id, m, time, qty, 5);
                    changes.addCrToAdd(cr);

                    toFillNum--;
                }

                binsCnt--;
            }
        }
    }

    /**
     * Writes recorded Changes into the superplan in a fixed order: dates, new initial-stock ESAs,
     * removals of ESAs, SRs, CRs and PTN activities, state and out-of-plan updates, GOR removals,
     * then generated CRs. mergeInitStock chooses between one ESA per material and one ESA per
     * recorded stock entry.
     */
    public static void applyShift(Superplan superplan, Changes changes, boolean mergeInitStock) {

        // Setting new current date
        LOG.info("Setting stock init date...");
        // Shifts the stock init date by the same delta as the fixation date. This must precede
        // setFixationDate, since the delta reads the old fixation date; e.g. fixation 1000 → 1500
        // moves a stock init date of 900 to 1400.
        superplan.setStockInitDate(superplan.getStockInitDate() + (changes.newFixationDate - superplan.getFixationDate()));
        LOG.info("Setting fixation date...");
        superplan.setFixationDate(changes.newFixationDate);

        // New initial stock
        int cnt;
        LOG.info("Inserting init stock ESAs...");
        // Sums entries per material and joins their descriptions with "|". Entries with |qty| ≤
        // 1e-7 are dropped before summing, and sums that cancel to within 1e-7 create no ESA. E.g.
        // +10 and −4 for one material give one ESA of 6; cnt2 counts contributing entries and cnt1
        // created ESAs.
        if (mergeInitStock) {
            Map<Material, Tuple<Double, String>> initStock = Maps.newHashMap();
            int cnt2 = 0;
            for (var entry : changes.newInitStock.entries()) {
                if (Math.abs(entry.getValue().getFirst()) > 1e-7) {
                    initStock.merge(entry.getKey(),
                            Tuple.create(entry.getValue().getFirst(), entry.getValue().getSecond()),
                            (a, b) -> Tuple.create(a.getFirst() + b.getFirst(), String.join("|", a.getSecond(), b.getSecond())));
                    cnt2++;
                }
            }

            int cnt1 = 0;
            for (var entry : initStock.entrySet()) {
                if (Math.abs(entry.getValue().getFirst()) > 1e-7) {
                    // A negative net amount is only logged; the ESA is still created with it.
                    if (entry.getValue().getFirst() < 0) {
                        LOG.warn("Init stock of material {} results to negative amount: {} ({})",
                                entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond());
                    }
                    // New ESAs are dated at the stock init date already shifted above.
                    ExternalStoreActivity newEsa = new ExternalStoreActivity(
                            superplan.getStockInitDate(), entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond());
                    LOG.debug("Creating new ESA: {}; description: {}", newEsa, newEsa.getDescription());
                    superplan.getPlan().addActivity(newEsa);
                    cnt1++;
                }
            }

            LOG.info("Inserting init stock ESAs finished: {} ESAs merged from {} events.", cnt1, cnt2);
        } else {
            // Each nonzero entry becomes its own ESA, so one material may get several, in the
            // multimap's insertion order.
            cnt = 0;
            for (var entry : changes.newInitStock.entries()) {
                if (Math.abs(entry.getValue().getFirst()) > 1e-7) {
                    ExternalStoreActivity newEsa = new ExternalStoreActivity(
                            superplan.getStockInitDate(), entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond());
                    LOG.debug("Creating new ESA: {}; description: {}", newEsa, newEsa.getDescription());
                    superplan.getPlan().addActivity(newEsa);
                    cnt++;
                }
            }

            LOG.info("Inserting init stock ESAs finished: {} ESAs.", cnt);
        }

        LOG.info("Removing ESAs...");
        // Reset here because the merge branch never assigns cnt.
        cnt = 0;
        for (ExternalStoreActivity esa : changes.esasToRemove) {
            LOG.debug("Removing ESA: {}", esa);
            superplan.getPlan().removeActivity(esa);
            cnt++;
        }
        LOG.info("Removing ESAs finished: {} ESAs.", cnt);

        LOG.info("Removing SRs...");
        cnt = 0;
        for (SupplyRequest sr : changes.srsToRemove) {
            LOG.debug("Removing SR: {}", sr);
            superplan.removeSupplyRequest(sr);
            cnt++;
        }
        LOG.info("Removing SRs finished: {} SRs.", cnt);

        LOG.info("Removing CRs...");
        cnt = 0;
        for (CustomerRequest cr : changes.crsToRemove) {
            LOG.debug("Removing CR: {}", cr);
            superplan.removeCustomerRequest(cr);
            cnt++;
        }
        LOG.info("Removing CRs finished: {} CRs.", cnt);

        LOG.info("Removing related activities from PTNs...");
        cnt = 0;
        // Each GAR recorded by processGar arrives here as a ProductionTreeNode. cnt sums the sizes
        // of the collections removeRelatedActivities returns.
        for (ProductionTreeNode ptn : changes.ptnsToRemoveActivities) {
            LOG.debug("Removing activities of {}.", ptn);
            cnt += ProductionTreeAlgorithms.removeRelatedActivities(ptn).size();
        }
        LOG.info("Removing related activities from PTNs finished: {} activities.", cnt);

        LOG.info("Setting SR states...");
        cnt = 0;
        // The state maps hold one state per object, since a later put replaced any earlier one.
        for (var entry : changes.srStates.entrySet()) {
            LOG.debug("Setting state of SR {} to {}.", entry.getKey(), entry.getValue().name());
            entry.getKey().setState(entry.getValue());
            cnt++;
        }
        LOG.info("Setting SR states finished: {} GORs.", cnt);

        LOG.info("Setting GOR states...");
        cnt = 0;
        for (var entry : changes.gorStates.entrySet()) {
            LOG.debug("Setting state of GOR {} to {}.", entry.getKey(), entry.getValue().name());
            entry.getKey().setState(entry.getValue());
            cnt++;
        }
        LOG.info("Setting GOR states finished: {} GORs.", cnt);

        LOG.info("Setting out-of-plan-mat...");
        cnt = 0;
        // Values are the per-GAR sums built by processGar and go through the GAR's setter.
        for (var entry : changes.outOfPlanMats.entrySet()) {
            LOG.debug("Setting outOfPlanMat of GAR {} of GOR {} to {}.", entry.getKey(), entry.getKey().getParent(), entry.getValue());
            entry.getKey().setOutOfPlanMat(entry.getValue());
            cnt++;
        }
        LOG.info("Setting out-of-plan-mat finished: {} GARs.", cnt);

        LOG.info("Setting out-of-plan-qty...");
        cnt = 0;
        for (var entry : changes.outOfPlanQties.entrySet()) {
            LOG.debug("Setting outOfPlanQty of GAR {} of GOR {} to {}.", entry.getKey(), entry.getKey().getParent(), entry.getValue());
            entry.getKey().setOutOfPlanQty(entry.getValue());
            cnt++;
        }
        LOG.info("Setting out-of-plan-qty finished: {} GARs.", cnt);

        LOG.info("Removing GORs...");
        cnt = 0;
        for (GeneralizedOrderRequest gor : changes.gorsToRemove) {
            LOG.debug("Removing GOR {}.", gor);
            superplan.removeGor(gor);
            cnt++;
        }
        LOG.info("Removing GORs finished: {} GORs.", cnt);

        LOG.info("Adding CRs...");
        cnt = 0;
        // Generated CRs are added only after all removals and updates.
        for (CustomerRequest cr : changes.crsToAdd) {
            LOG.debug("Adding CR: {}", cr);
            superplan.addCustomerRequest(cr);
            cnt++;
        }
        LOG.info("Adding CRs finished: {} CRs.", cnt);
    }

    /**
     * Only ESAs strictly before the new fixation date are folded into initial stock, with their
     * own signed quantity, and removed. Later ones stay unchanged.
     */
    private static void processEsa(ExternalStoreActivity esa, Changes changes, Params params) {
        if (esa.getTime() >= params.newFixationDate)
            return;

        Material mat = esa.getMaterial();
        changes.addToInitStock(mat, Tuple.create(esa.getQty(), "ESA before fix: " + esa));
        changes.addEsaToRemove(esa);
    }

    /**
     * Confirmed SRs are left untouched. An unconfirmed SR from the new fixation date up to, but
     * not including, its material's horizon becomes confirmed. Every other unconfirmed SR is
     * removed, and only those before the fixation date add to stock. E.g. with fixation 100 and
     * horizon 200: an SR at 150 is confirmed, at 50 is stocked and removed, at 250 is removed
     * without stock.
     */
    private static void processSr(SupplyRequest sr, Changes changes, Params params) {
        if (sr.getState().equals(SupplyRequest.State.CONFIRMED))
            return;

        if ((sr.getTime() >= params.newFixationDate) && (sr.getTime() < sr.getMaterial().getMaterialHorizon())) {
            changes.addSrStateChange(sr, SupplyRequest.State.CONFIRMED);
            return;
        }

        if (sr.getTime() < params.newFixationDate) {
            changes.addToInitStock(sr.getMaterial(), Tuple.create(sr.getQty(), "SR before fix: " + sr));
        }
        changes.addSrToRemove(sr);
    }

    /**
     * A CR whose store-dependency node is complete, with its material prepared before the new
     * fixation date, is removed and its quantity is subtracted from initial stock. Returns whether
     * the CR stays, which calculateShift uses to count it in the after model.
     */
    private static boolean processCr(CustomerRequest cr, Changes changes, Params params, Superplan superplan) {
        StoreDependencyGraph sdg = superplan.getSDGraph();
        if ((sdg.getNode(cr).isComplete())
                && (sdg.getNode(cr).getMatprodPreparedTime() < params.newFixationDate)) {
            changes.addCrToRemove(cr);
            changes.addToInitStock(cr.getMaterial(), Tuple.create(-cr.getQty(), "CR before fix and complete: " + cr));
            return false;
        }

        return true;
    }

    /**
     * With F the new fixation date and H the release horizon, checks run top down: start ≥ F+H; F
     * ≤ start < F+H; start < F ≤ end; end < F. E.g. F = 100, H = 50: start 160 is beyond the
     * horizon, start 120 → PLANNING, start 90 with end 110 → RUNNING, end 90 → removed after its
     * GARs are folded in. With H = 0 the PLANNING branch never matches.
     */
    private static void processGor(GeneralizedOrderRequest gor, Changes ds, Params params) {
        if (gor.getStartDate() >= params.newFixationDate + params.gorReleaseHorizon) {
            // removing GOR
            if (gor.getState() == GeneralizedOrderRequest.State.PROPOSED) {
                // A still PROPOSED GOR beyond the horizon is dropped whole, without processing its
                // GARs. Other states keep their state, but their GARs are still processed.
                ds.addGorToRemove(gor);
            } else {
                for (GeneralizedActionRequest gar : gor.getGars()) {
                    processGar(gar, ds, params);
                }
            }
            return;
        }

        if ((gor.getStartDate() >= params.newFixationDate) && (gor.getStartDate() < params.newFixationDate + params.gorReleaseHorizon)) {
            // setting state to PLANNING
            ds.addGorStateChange(gor, GeneralizedOrderRequest.State.PLANNING);
            for (GeneralizedActionRequest gar : gor.getGars()) {
                processGar(gar, ds, params);
            }
            return;
        }

        if (gor.getEndDate() >= params.newFixationDate) {
            // setting state to RUNNING
            ds.addGorStateChange(gor, GeneralizedOrderRequest.State.RUNNING);
            for (GeneralizedActionRequest gar : gor.getGars()) {
                processGar(gar, ds, params);
            }
            return;
        }

        if (gor.getEndDate() < params.newFixationDate) {
            for (GeneralizedActionRequest gar : gor.getGars()) {
                processGar(gar, ds, params);
            }
            ds.addGorToRemove(gor);
            return;
        }

        // should not be here
        throw new IllegalStateException();
    }

    /**
     * Handles a GAR against the new fixation date F. If it starts at or after F, only its
     * activities are removed. If it runs across F, the done part is folded into stock and
     * out-of-plan values. If it ended before F, all its store activities go to stock and the whole
     * requested quantity counts as done. Every branch schedules removal of the GAR's activities.
     */
    private static void processGar(GeneralizedActionRequest gar, Changes ds, Params params) {
        if (gar.getStartDate() >= params.newFixationDate) {
            // removing all activities
            ds.toRemoveActivities(gar);
            return;
        }

        if (gar.getEndDate() >= params.newFixationDate) {
            // splitting into past and future in the half
            long totalDuration = 0;
            long pastDuration = 0;
            double totalQty = 0;

            // The done ratio is time-based: activity duration inside (−∞, F) over total duration.
            // E.g. durations 4 h and 6 h with 5 h before F give 0.5, so a total of 100 gives 50
            // before the action's granularity rounding down.
            for (ActionActivity aa : gar.getActivities()) {
                totalQty += aa.getQty();
                totalDuration += aa.getDuration();
                pastDuration += aa.getDurationIn(Long.MIN_VALUE, params.newFixationDate);
            }
            double doneRatio = (double) pastDuration / totalDuration;
            double currentDoneQty = gar.getAction().roundQtyWrtGranularityDown(totalQty * doneRatio);
            // doneQty adds the GAR's existing out-of-plan quantity, while stock below changes only
            // by currentDoneQty.
            double doneQty = gar.getOutOfPlanQty() + currentDoneQty;

            // adjusting stock
            for (MaterialQuantity mq : gar.getAction().getBom().ingredients()) {
                // Non-consumed ingredients leave stock unchanged. Consumed ones lower it by
                // per-unit qty × currentDoneQty; e.g. 2 per unit × 50 done gives −100.
                if (!mq.getMaterial().isConsumed()) {
                    continue;
                }
                double doneMatQty = mq.getQty() * currentDoneQty;
                ds.addToInitStock(mq.getMaterial(), Tuple.create(-doneMatQty, "GAR split in half; GAR: " + gar + "; GOR: " + gar.getParent()));  // consumed mats
            }
            for (MaterialQuantity mq : gar.getAction().getProduces()) {
                double doneMatQty = mq.getQty() * currentDoneQty;
                ds.addToInitStock(mq.getMaterial(), Tuple.create(doneMatQty, "GAR split in half; GAR: " + gar + "; GOR: " + gar.getParent()));   // produced mats
            }

            // merge adds doneQty to any value already recorded for this GAR in this Changes.
            ds.addToOutOfPlanMat(gar, doneQty);
            ds.addToOutOfPlanQty(gar, doneQty);

            // removing all activities
            ds.toRemoveActivities(gar);

            return;
        }

        if (gar.getEndDate() < params.newFixationDate) {
            // removing all
            for (InPlanPtnStoreActivity ipsa : gar.getStoreActivities()) {
                // Each store activity's quantity goes to stock with the sign stored on the
                // activity.
                double qty = ipsa.getQty();
                Material material = ipsa.getMaterial();

                ds.addToInitStock(material, Tuple.create(qty, "GAR in past; GAR: " + gar + "; GOR: " + gar.getParent()));
            }

            ds.addToOutOfPlanMat(gar, gar.getRequestedQty());
            ds.addToOutOfPlanQty(gar, gar.getRequestedQty());

            // removing all activities
            ds.toRemoveActivities(gar);

            return;
        }

        // should not be here
        throw new IllegalStateException();
    }

    /**
     * Compares only CRs whose completion in the original plan is at or after the shifted fixation
     * date. Iteration runs over the original plan, so CRs that exist only in the shifted plan
     * never appear. A missing CR is logged and skipped.
     */
    public static Result comparePlans(Superplan original, Superplan shifted) {
        Map<String, Result.CompletenessDifference> crCompletenessDifferences = Maps.newHashMap();

        for (CustomerRequest origCr : original.getCustomerRequests()) {
            long origCompleteDate = original.getSDGraph().getNode(origCr).getMatprodPreparedTime();
            if (origCompleteDate < shifted.getFixationDate())
                continue;

            CustomerRequest shiftedCr = shifted.getCustomerRequest(origCr.getId());
            if (shiftedCr == null) {
                LOG.warn("CR {} not present in shifted plan even though its CD {} is after shifted fixation {}.",
                        origCr, origCompleteDate, shifted.getFixationDate());
                continue;
            }

            // Due times must match between plans; otherwise Guava throws IllegalStateException.
            Preconditions.checkState(origCr.getTime() == shiftedCr.getTime());

            long shiftedCompleteDate = shifted.getSDGraph().getNode(shiftedCr).getMatprodPreparedTime();

            Result.CompletenessDifference cd = new Result.CompletenessDifference(
                    origCr.getTime(),
                    origCompleteDate,
                    shiftedCr.getTime(),
                    shiftedCompleteDate);
            crCompletenessDifferences.put(origCr.getId(), cd);
        }

        return new Result(crCompletenessDifferences);
    }

    /**
     * Histograms CR quantities by bins of binLength measured from binStart. Materials with fewer
     * than RICH_MATERIAL_CR_NO CRs are poor and pooled; the rest are rich and tracked per material
     * and bin. processPoorRichMatprods must run before countCr.
     */
    public static class CrModel {
        /**
         * A material with 20 or more CRs in the list is rich. This is a mutable static shared by
         * all models.
         */
        public static int RICH_MATERIAL_CR_NO = 20;

        /**
         * Rich material × bin index → quantities of the CRs in that bin.
         */
        Table<Material, Integer, List<Double>> richMatQties = HashBasedTable.create();

        /**
         * Pooled CR count per bin across all poor materials together.
         */
        Map<Integer, Integer> poorMatsBins = Maps.newHashMap();
        /**
         * Quantities per poor material across all bins, used for its distribution.
         */
        Map<Material, List<Double>> poorMatsQties = Maps.newHashMap();

        Set<Material> poorMats = Sets.newHashSet();

        long binStart;
        long binLength;

        public CrModel(long binStart, long binLength) {
            this.binStart = binStart;
            this.binLength = binLength;
        }

        /**
         * Only adds to poorMats and never removes, so repeated calls can only widen the poor set.
         */
        public void processPoorRichMatprods(Collection<CustomerRequest> customerRequests) {
            Map<Material, Integer> counts = Maps.newHashMap();
            for (CustomerRequest cr : customerRequests) {
                counts.compute(cr.getMaterial(), (material, cnt) -> cnt == null ? 1 : cnt + 1);
            }
            for (var entry : counts.entrySet()) {
                if (entry.getValue() < RICH_MATERIAL_CR_NO)
                    poorMats.add(entry.getKey());
            }
        }

        public void countCr(CustomerRequest cr) {
            int binId = getBinId(binStart, binLength, cr.getTime());

            if (poorMats.contains(cr.getMaterial())) {
                poorMatsBins.compute(binId, (bin, cnt) -> cnt == null ? 1 : cnt + 1);
                var qties = poorMatsQties.computeIfAbsent(cr.getMaterial(), m -> Lists.newArrayList());
                qties.add(cr.getQty());
            } else {
                List<Double> cntQties = richMatQties.get(cr.getMaterial(), binId);
                if (cntQties == null) {
                    cntQties = Lists.newArrayList();
                    richMatQties.put(cr.getMaterial(), binId, cntQties);
                }
                cntQties.add(cr.getQty());
            }
        }

        /**
         * Bin index of time relative to zero. Non-negative offsets divide directly; negative ones
         * subtract one more. E.g. zero 0, length 10: time 25 → 2, time −5 → 0 − 1 = −1.
         */
        private int getBinId(long zero, long length, long time) {
            if (time >= zero)
                return (int)((time - zero) / length);
            return (int)((time - zero) / length) - 1;
        }
    }

    public static class Params {
        final long newFixationDate; // new date of fixation (i.e. "today")
        /**
         * E.g. with horizon 0, every GOR starting at or after the fixation date falls into the
         * beyond-horizon case of processGor.
         */
        final long gorReleaseHorizon;   // this time after fixation date, GORs starting and not starting earlier are fixed/released

        final long seed;
        /**
         * Scales how many missing CRs are regenerated: through its square root for rich materials
         * and directly for poor ones. Below 1e-7 none are generated.
         */
        final double crRefillFactor;

        public Params(long newFixationDate, long gorReleaseHorizon, double crRefillFactor, long seed) {
            this.newFixationDate = newFixationDate;
            this.gorReleaseHorizon = gorReleaseHorizon;
            this.seed = seed;
            this.crRefillFactor = crRefillFactor;
        }

        /**
         * Constructors without a seed take it from the clock, so generated CRs differ between
         * runs; the shorter ones also default the factor to 1 and the horizon to 0.
         */
        public Params(long newFixationDate, long gorReleaseHorizon, double crRefillFactor) {
            this(newFixationDate, gorReleaseHorizon, crRefillFactor, System.currentTimeMillis());
        }

        public Params(long newFixationDate, long gorReleaseHorizon) {
            this(newFixationDate, gorReleaseHorizon, 1d, System.currentTimeMillis());
        }

        public Params(long newFixationDate) {
            this(newFixationDate, 0, 1d, System.currentTimeMillis());
        }
    }

    /**
     * Accumulates the edits found by calculateShift. Its constructor and adders are private, so
     * only the enclosing class fills it, and the public getters expose the parameters and entry
     * counts.
     */
    public static class Changes {
        private final long newFixationDate;
        private final long gorReleaseHorizon;
        private final double crRefillFactor;
        private final long seed;

        /**
         * LinkedListMultimap keeps every entry in insertion order, including repeated materials,
         * so one material can carry many stock entries until applyShift merges or expands them.
         */
        private final Multimap<Material, Tuple<Double, String>> newInitStock;   // material -> qty, description
        private final List<ExternalStoreActivity> esasToRemove;
        private final List<SupplyRequest> srsToRemove;
        private final List<CustomerRequest> crsToRemove;
        private final List<CustomerRequest> crsToAdd;
        private final List<GeneralizedOrderRequest> gorsToRemove;
        private final List<ProductionTreeNode> ptnsToRemoveActivities;
        /**
         * Put-based, so a later state for the same SR or GOR replaces an earlier one.
         */
        private final Map<SupplyRequest, SupplyRequest.State> srStates;
        private final Map<GeneralizedOrderRequest, GeneralizedOrderRequest.State> gorStates;
        /**
         * Summed per GAR through merge in the adders below.
         */
        private final Map<GeneralizedActionRequest, Double> outOfPlanMats;
        private final Map<GeneralizedActionRequest, Double> outOfPlanQties;

        private Changes(long newFixationDate, long gorReleaseHorizon, double crRefillFactor, long seed) {
            this.newInitStock = LinkedListMultimap.create();
            this.esasToRemove = Lists.newArrayList();
            this.srsToRemove = Lists.newArrayList();
            this.crsToRemove = Lists.newArrayList();
            this.crsToAdd = Lists.newArrayList();
            this.gorsToRemove = Lists.newArrayList();
            this.ptnsToRemoveActivities = Lists.newArrayList();
            this.srStates = Maps.newHashMap();
            this.gorStates = Maps.newHashMap();
            this.outOfPlanMats = Maps.newHashMap();
            this.outOfPlanQties = Maps.newHashMap();
            this.newFixationDate = newFixationDate;
            this.gorReleaseHorizon = gorReleaseHorizon;
            this.crRefillFactor = crRefillFactor;
            this.seed = seed;
        }

        private void addToInitStock(Material mat, Tuple<Double, String> q) {
            newInitStock.put(mat, q);
        }

        private void addEsaToRemove(ExternalStoreActivity esa) {
            esasToRemove.add(esa);
        }

        private void addSrToRemove(SupplyRequest sr) {
            srsToRemove.add(sr);
        }

        private void addCrToRemove(CustomerRequest cr) {
            crsToRemove.add(cr);
        }

        private void addCrToAdd(CustomerRequest cr) {
            crsToAdd.add(cr);
        }

        private void addGorToRemove(GeneralizedOrderRequest gor) {
            gorsToRemove.add(gor);
        }

        private void toRemoveActivities(ProductionTreeNode ptn) {
            ptnsToRemoveActivities.add(ptn);
        }

        private void addSrStateChange(SupplyRequest sr, SupplyRequest.State state) {
            srStates.put(sr, state);
        }

        private void addGorStateChange(GeneralizedOrderRequest gor, GeneralizedOrderRequest.State state) {
            gorStates.put(gor, state);
        }

        private void addToOutOfPlanMat(GeneralizedActionRequest gar, Double q) {
            outOfPlanMats.merge(gar, q, (a, b) -> a + b);
        }

        private void addToOutOfPlanQty(GeneralizedActionRequest gar, Double q) {
            outOfPlanQties.merge(gar, q, (a, b) -> a + b);
        }

        public long getNewFixationDate() {
            return newFixationDate;
        }

        public long getGorReleaseHorizon() {
            return gorReleaseHorizon;
        }

        public double getCrRefillFactor() {
            return crRefillFactor;
        }

        public long getSeed() {
            return seed;
        }

        /**
         * Counts stock entries, not distinct materials.
         */
        public int getInitStockChanges() {
            return newInitStock.size();
        }

        public int getRemovedEsasNum() {
            return esasToRemove.size();
        }

        public int getRemovedSrsNum() {
            return srsToRemove.size();
        }

        public int getRemovedCrsNum() {
            return crsToRemove.size();
        }

        public int getAddedCrsNum() {
            return crsToAdd.size();
        }

        public int getRemovedGorsNum() {
            return gorsToRemove.size();
        }

        public int getRemovedActivitiesNodesNum() {
            return ptnsToRemoveActivities.size();
        }

        public int getRemovedGorChangedStatesNum() {
            return gorStates.size();
        }

        public int getRemovedOopMatNum() {
            return outOfPlanMats.size();
        }

        public int getRemovedOopQtyNum() {
            return outOfPlanQties.size();
        }

        /**
         * Multi-line summary of the sizes of the recorded edit collections.
         */
        public String niceToString() {
            return "Init stock items: " + newInitStock.size() + "\n"
                    + "ESAs to remove: " + esasToRemove.size() + "\n"
                    + "SRs to remove: " + srsToRemove.size() + "\n"
                    + "CRs to remove: " + crsToRemove.size() + "\n"
                    + "GORs to remove: " + gorsToRemove.size() + "\n"
                    + "Nodes to remove activities from: " + ptnsToRemoveActivities.size() + "\n"
                    + "GORs to change state: " + gorStates.size() + "\n"
                    + "Out of plan mat settings: " + outOfPlanMats.size() + "\n"
                    + "Out of plan qty settings: " + outOfPlanQties.size() + "\n"
                    + "CRs to add: " + crsToAdd.size() + "\n";
        }
    }

    /**
     * Per-CR completion differences keyed by CR id. The constructor copies the map into an
     * ImmutableMap, so later changes to the source map do not reach it.
     */
    public static class Result {
        private final ImmutableMap<String, CompletenessDifference> crCompletenessDifferences;

        private Result(Map<String, CompletenessDifference> crCompletenessDifferences) {
            this.crCompletenessDifferences = ImmutableMap.copyOf(crCompletenessDifferences);
        }

        public ImmutableMap<String, CompletenessDifference> getCrCompletenessDifferences() {
            return crCompletenessDifferences;
        }


        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            toStringCrCompletenessDifferences(sb);
            return sb.toString();
        }

        private void toStringCrCompletenessDifferences(StringBuilder sb) {
            List<Map.Entry<String, CompletenessDifference>> diffs = Lists.newArrayList(crCompletenessDifferences.entrySet());
            // Passes the comparators, in order, on completion difference, original due date and CR
            // id.
            diffs.sort(Comparators.getJointComparator(
                    Lists.newArrayList(
                            Comparator.comparingLong((Map.Entry<String, CompletenessDifference> o) -> o.getValue().getCompletedDateDifference()),
                            Comparator.comparingLong((Map.Entry<String, CompletenessDifference> o) -> o.getValue().getOrigDueDate()),
                            Comparator.comparing((Map.Entry<String, CompletenessDifference> o) -> o.getKey())
                    )
            ));

            String crIdLabel = "CR id";
            String origCdLabel = "orig completed";
            String shiftedCdLabel = "shifted completed";
            String differenceLabel = "orig - shifted";
            String columnSpace = " ".repeat(2);

            // SimpleDateFormat formats in the JVM's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


            // Each column width starts at its header length and grows to the longest formatted
            // value.
            int maxIdLength = crIdLabel.length();
            int maxOrigCdLength = origCdLabel.length();
            int maxShiftedCdLength = shiftedCdLabel.length();
            int maxDifferenceLength = differenceLabel.length();

            for (var entry : diffs) {
                maxIdLength = Math.max(maxIdLength, entry.getKey().length());
                maxOrigCdLength = Math.max(maxOrigCdLength, df.format(new Date(entry.getValue().getOrigCompletedDate())).length());
                maxShiftedCdLength = Math.max(maxShiftedCdLength, df.format(new Date(entry.getValue().getShiftedCompletedDate())).length());
                maxDifferenceLength = Math.max(maxDifferenceLength, msToHuman(entry.getValue().getCompletedDateDifference()).length());
            }

            // The id column is left-aligned and the other three right-aligned, so dates and
            // differences line up on the right.
            String lineFormat = "%-" + maxIdLength
                    + "s" + columnSpace
                    + "%" + maxOrigCdLength
                    + "s" + columnSpace
                    + "%" + maxShiftedCdLength
                    + "s" + columnSpace
                    + "%" + maxDifferenceLength
                    + "s";

            sb.append("Differences in CR completed times\n");

            // The top rule spans all four widths plus the three two-space gaps.
            sb.append("=".repeat(3 * columnSpace.length()
                    + maxIdLength
                    + maxOrigCdLength
                    + maxShiftedCdLength
                    + maxDifferenceLength))
                    .append("\n");

            // Header labels are left-aligned in every column.
            sb.append(String.format("%-" + maxIdLength
                            + "s" + columnSpace + "%-" + maxOrigCdLength
                            + "s" + columnSpace + "%-" + maxShiftedCdLength
                            + "s" + columnSpace + "%-" + maxDifferenceLength
                            + "s\n",
                    crIdLabel, origCdLabel, shiftedCdLabel, differenceLabel));

            sb.append("=".repeat(maxIdLength))
                    .append(columnSpace)
                    .append("=".repeat(maxOrigCdLength))
                    .append(columnSpace)
                    .append("=".repeat(maxShiftedCdLength))
                    .append(columnSpace)
                    .append("=".repeat(maxDifferenceLength))
                    .append("\n");

            for (var entry : diffs) {
                sb.append(String.format(lineFormat,
                        entry.getKey(),
                        df.format(new Date(entry.getValue().getOrigCompletedDate())),
                        df.format(new Date(entry.getValue().getShiftedCompletedDate())),
                        msToHuman(entry.getValue().getCompletedDateDifference())
                ));
                sb.append("\n");
            }
        }

        /**
         * Formats a signed duration as days and hh:mm:ss.mmm; e.g. 90,061,001 ms gives "+1d
         * 01:01:01.001". Zero gets a space instead of a sign.
         */
        private static String msToHuman(long time) {
            String sign = " ";
            if (time > 0)
                sign = "+";
            else if (time < 0)
                sign = "-";
            time = Math.abs(time);

            long mils = time % 1000;
            time /= 1000;
            long secs = time % 60;
            time /= 60;
            long mins = time % 60;
            time /= 60;
            long hrs = time % 24;
            time /= 24;
            long days = time;

            return String.format(sign + "%dd %02d:%02d:%02d.%03d", days, hrs, mins, secs, mils);
        }

        /**
         * Due and completion times, in epoch milliseconds, of one CR before and after the shift.
         */
        public static class CompletenessDifference {
            private final long origDueDate;
            private final long origCompletedDate;
            private final long shiftedDueDate;
            private final long shiftedCompletedDate;

            private CompletenessDifference(long origDueDate, long origCompletedDate, long shiftedDueDate, long shiftedCompletedDate) {
                this.origDueDate = origDueDate;
                this.origCompletedDate = origCompletedDate;
                this.shiftedDueDate = shiftedDueDate;
                this.shiftedCompletedDate = shiftedCompletedDate;
            }

            public long getOrigDueDate() {
                return origDueDate;
            }

            public long getOrigCompletedDate() {
                return origCompletedDate;
            }

            public long getShiftedDueDate() {
                return shiftedDueDate;
            }

            public long getShiftedCompletedDate() {
                return shiftedCompletedDate;
            }

            /**
             * Original minus shifted, so the value is positive when the shifted plan completes
             * earlier. E.g. original 10:00 and shifted 12:00 give −7,200,000 ms, shown as "-0d
             * 02:00:00.000".
             */
            public long getCompletedDateDifference() {
                return origCompletedDate - shiftedCompletedDate;
            }
        }
    }
}
