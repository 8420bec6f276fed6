/*
 * Loads completed-quantity records, keyed by GOR id and action name, into the superplan's GARs and
 * then pushes them into the plan. The static applyCompleted shows the expected order:
 * addInFixationCompleted adds zero records, fillCompleted rounds and stores completed values while
 * collecting problems and affected GARs, and applyCompleted turns per-GAR deviations into
 * unplanning at the start and end. It then removes the activities of GARs after the earliest
 * replanned GAR of each GOR, updates GOR quantities and re-registers the plan. The record list is
 * changed in place, and the problem and affected-GAR lists grow with every fillCompleted call.
 */
package cz.dalteza.inplan.superplan;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.remote.common.CompletedQty;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.problems.Problem;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads completed quantities into the GARs of a superplan and applies them to its plan.
 *
 */
public class CompletedQtiesLoader {

    private static final Logger log = LoggerFactory.getLogger(CompletedQtiesLoader.class);

    /**
     * Must be a mutable list, because addInFixationCompleted appends to it.
     */
    private final List<CompletedQty> completedQties;
    private final Superplan superplan;
    private final List<Problem> problems;
    /**
     * Filled by fillCompleted and later used as the default input of applyCompleted; calling
     * fillCompleted twice adds the same GARs again.
     */
    private final List<GeneralizedActionRequest> affectedGars;

    public CompletedQtiesLoader(Superplan superplan, List<CompletedQty> completedQties) {
        this.superplan = superplan;
        this.completedQties = completedQties;
        this.problems = Lists.newArrayList();
        this.affectedGars = Lists.newArrayList();
    }

    /**
     * Adds records to the completed quantities table, that will correspond
     * to GARs, that lie in the fixation or have out-of-plan quantity, but have no record yet.
     * It inserts records with zero completed quantities.
     */
    public void addInFixationCompleted() {

        // Guava's index builds an immutable snapshot grouped by GOR id, and it throws on a null
        // GOR id.
        Multimap<String, CompletedQty> ciMap = Multimaps.index(completedQties, new Function<CompletedQty, String>() {
            @Override
            public String apply(CompletedQty input) {
                return input.getGorId();
            }
        });

        final long fixation = superplan.getFixationDate();
        Iterator<GeneralizedOrderRequest> gorIt = superplan.getGors().iterator();
        List<CompletedQty> completedToAdd = Lists.newArrayList();

        while (gorIt.hasNext()) {

            final GeneralizedOrderRequest gor = gorIt.next();
            List<GeneralizedActionRequest> gars = gor.getGars();

            if (gars == null || gars.isEmpty()) {
                //gor has no gars
                continue;
            }

            Iterator<GeneralizedActionRequest> garIt = gars.iterator();

            while (garIt.hasNext()) {
                final GeneralizedActionRequest gar = garIt.next();
                if (containsRecord(ciMap, gor, gar)) {
                    //gor-gar record already exists
                    continue;
                }
                // The && binds tighter than ||, so a record is added when a valid fixation date
                // lies after the GAR start, or when the GAR already has out-of-plan quantity.
                if (GeneralizedRequest.isDateValid(fixation) && gar.getStartDate() < fixation
                        || gar.getOutOfPlanQty() > 0) {
                    // Both the quantity and the material of the new record are zero.
                    completedToAdd.add(new CompletedQty(gor.getId(), gar.getAction().getName(), 0, 0));
                }
            }
        }

        // Records are appended only after the loop, so the index built above is never out of sync
        // while it is being searched.
        completedQties.addAll(completedToAdd);
    }


    /**
     * Records are matched by GOR id through the index and then by exact action name; action ids
     * are not compared.
     */
    private boolean containsRecord(Multimap<String, CompletedQty> reports, GeneralizedOrderRequest gor, GeneralizedActionRequest gar) {
        for (CompletedQty rep : reports.get(gor.getId())) {
            if (gar.getAction().getName().equals(rep.getActionName())) {
                return true;
            }
        }
        return false;

    }

    /**
     * Fills completed quantities and materials of the GARs from the loaded records.
     * Problems found are collected and available through {@link #getProblems()}.
     */
    public void fillCompleted() {

        // Records for unknown GORs or actions only add problems, and a record whose quantity
        // rounds to zero is skipped; none of these reach affectedGars.
        for (CompletedQty garCompleted : completedQties) {
            final String gorId = garCompleted.getGorId();
            final String actionName = garCompleted.getActionName();
            final double completedQty = garCompleted.getQty();
            final double completedMat = garCompleted.getQtyMat();
            GeneralizedActionRequest affectedGar = fillCompleted(gorId, actionName, completedQty, completedMat, problems);

            if (affectedGar != null) {
                affectedGars.add(affectedGar);
            }

        }

    }

    /**
     * Returns the updated GAR, or null when nothing was loaded.
     */
    private GeneralizedActionRequest fillCompleted(String gorId, String actionName, double completedQty,
            double completedMat, List<Problem> problems) {
        GeneralizedOrderRequest gor = superplan.getGor(gorId);
        if (gor == null) {
            log.debug("GOR with " + gorId + " does not exist in Plantune.");

            problems.add(Problem.createProblem2("01800", gorId));
            return null;
        }
        GeneralizedActionRequest gar = gor.getGar(actionName);

        if (gar == null) {
            Problem prob = Problem.createProblem2("01900", gorId, actionName);
            prob.logProblem(log);
            problems.add(prob);

            return null;
        }

        // Quantities below the action's granularity step are dropped. For example, if the action
        // rounds 2.7 down to 2.5, a problem reports both values and 2.5 is stored.
        double roundedCompleted = gar.getAction().roundQtyWrtGranularityDown(completedQty);
        if (roundedCompleted != completedQty) {

            NumberFormat df = new DecimalFormat("0.############");
            log.debug("Completed qty for action " + actionName + " is " + completedQty
                    + ", but actions granularity is " + gar.getAction().getGranularity());
            problems.add(Problem.createProblem2("02000", gorId, actionName,
                    df.format(completedQty), df.format(roundedCompleted)));

            // A quantity that rounds to exactly zero loads nothing, and neither the GAR's quantity
            // nor its material is changed.
            if (roundedCompleted == 0) {
                return null; //completed qty is lower than granularity -> nothing to load
            }
            completedQty = roundedCompleted;
        }

        // Material is rounded with the same granularity, but unlike quantity, a result of zero is
        // still stored.
        double roundedCompletedMat = gar.getAction().roundQtyWrtGranularityDown(completedMat);
        if (roundedCompletedMat != completedMat) {

            NumberFormat df = new DecimalFormat("0.############");
            log.debug("Completed mat for action " + actionName + " is " + completedMat
                    + ", but actions granularity is " + gar.getAction().getGranularity());
            problems.add(Problem.createProblem2("02050", gorId, actionName,
                    df.format(completedMat), df.format(roundedCompletedMat)));

            completedMat = roundedCompletedMat;
        }

        // Both values are written only after both have been rounded.
        gar.setCompletedQty(completedQty);
        gar.setCompletedMat(completedMat);

        return gar;
    }


    /**
     * Both getters return read-only views of the live lists, so later fillCompleted calls show up
     * in them.
     */
    public List<Problem> getProblems() {
        return Collections.unmodifiableList(problems);
    }

    public List<GeneralizedActionRequest> getAffectedGars() {
        return Collections.unmodifiableList(affectedGars);
    }


    /**
     * Gets list of affected GARs and corresponding "completed deviations" and
     * applies those deviations to the plan.
     * @throws IllegalArgumentException if a deviation is inconsistent with the GAR data
     */
    public void applyCompleted(List<Tuple<GeneralizedActionRequest, Double>> deviationsList, boolean unplanDelayed) {
        Preconditions.checkArgument(superplan != null, "Superplan must not be null.");
        Preconditions.checkArgument(deviationsList != null, "List of GARs must not be null.");

        List<GeneralizedOrderRequest> affectedGors = Lists.newArrayList();

        Map<GeneralizedOrderRequest, GeneralizedActionRequest> firstReplannedMap = Maps.newHashMap();

        for (Tuple<GeneralizedActionRequest, Double> garDevPair : deviationsList) {
            GeneralizedActionRequest gar = garDevPair.getFirst();
            Preconditions.checkArgument(gar != null, "All GARs must be non-null.");
            // A null deviation counts as zero.
            double dev = garDevPair.getSecond() != null ? garDevPair.getSecond() : 0.0;
            double completed = gar.getCompletedQty();
            double completedMat = gar.getCompletedMat();
            double outOfPlan = gar.getOutOfPlanQty();
            double oopDiff = completed - outOfPlan;
            double planned = gar.getPlannedQty();

            // The GAR must satisfy outOfPlan + dev <= completed <= planned + dev, within 1e-7. For
            // example, with outOfPlan 2, dev 1 and planned 10, completed must lie in [3, 11].
            if (completed < outOfPlan + dev - 1e-07 || completed > planned + dev + 1e-07) {
                GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
                throw new IllegalArgumentException("Deviation inconsistent with GAR data ("
                        + "GOR: " + (gor != null ? gor.getId() : "N/A")
                        + "; action: " + gar.getAction().getName()
                        + "; deviation: " + dev
                        + "; outOfPlan: " + outOfPlan
                        + "; completed:" + completed
                        + "; planned:" + gar.getPlannedQty() + ")");
            }

            // These values split the quantity to unplan between the GAR's planned start and its
            // planned end.
            double unplanBeginning, unplanEnd;

            // For a non-negative deviation, dev is cut from the end and the rest of the newly
            // completed quantity from the start. For example, completed 5, outOfPlan 2 and dev 1
            // give end 1 and beginning 2.
            if (dev >= -1e-07) { //dev > 0 and dev = 0
                unplanEnd = dev;
                unplanBeginning = completed - outOfPlan - unplanEnd;
            } else { //dev < 0
                // For a negative deviation nothing is cut from the end, and only newly completed
                // quantity, if any, is cut from the start.
                unplanEnd = 0.0;
                if (oopDiff >= -1e-07) {
                    unplanBeginning = completed - outOfPlan;
                } else {
                    unplanBeginning = 0.0;
                }
                // Replanning is recorded when delays are unplanned or when completed has dropped
                // below the earlier out-of-plan quantity.
                if (unplanDelayed || oopDiff < -1e-07) {
                    if (unplanDelayed) {
                        if (oopDiff >= -1e-07) {
                            // For example, completed 5, outOfPlan 2, dev -1 and unplanDelayed give
                            // a beginning of 3 + 1 = 4.
                            unplanBeginning += Math.abs(dev);
                        } else { //oopDiff < 0
                            // For example, completed 1, outOfPlan 2 and dev -3 give oopDiff -1 and
                            // a beginning of 0 + 3 - 1 = 2.
                            unplanBeginning += Math.abs(dev) - Math.abs(oopDiff);
                        }
                    }
                    // remember the earliest replanned GAR of each GOR
                    GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
                    if (!firstReplannedMap.containsKey(gor)) {
                        firstReplannedMap.put(gor, gar);
                    }

                    GeneralizedActionRequest firstGar = firstReplannedMap.get(gor);
                    Actiongram actgr = gor.getSelectedActiongram();
                    // "Earliest" is decided by the order of actions in the GOR's selected
                    // actiongram, not by the order in which GARs arrive.
                    int garOrder = actgr.getActionOrder(gar.getAction());
                    int firstGarOrder = actgr.getActionOrder(firstGar.getAction());
                    if (garOrder < firstGarOrder) {
                        firstReplannedMap.put(gor, gar);
                    }
                }
            }

            // The new out-of-plan values are set before unplanning, and the start is unplanned
            // before the end.
            gar.setOutOfPlanQty(completed);
            gar.setOutOfPlanMat(completedMat);

            ProductionTreeAlgorithms.unplanQty(gar, unplanBeginning, ProductionTreeAlgorithms.UnplanFrom.BEGINING);
            ProductionTreeAlgorithms.unplanQty(gar, unplanEnd, ProductionTreeAlgorithms.UnplanFrom.END);

            GeneralizedOrderRequest affectedGor = ProductionTreeAlgorithms.getNearestGor(gar);
            // A list with a contains check keeps each GOR once and keeps first-seen order for the
            // updates below.
            if (affectedGor != null && !affectedGors.contains(affectedGor)) {
                affectedGors.add(affectedGor);
            }
        }

        for (Map.Entry<GeneralizedOrderRequest, GeneralizedActionRequest> entry : firstReplannedMap.entrySet()) {
            GeneralizedOrderRequest gor = entry.getKey();
            List<GeneralizedActionRequest> gars = gor.getGars();
            // Activities are removed for every GAR after the first replanned one, in the order of
            // the GOR's GAR list.
            int unplanFrom = gars.indexOf(entry.getValue()) + 1;

            for (int i = unplanFrom; i < gars.size(); i++) {
                ProductionTreeAlgorithms.removeRelatedActivities(gars.get(i));
            }
        }

        // GOR quantities are updated only after all unplanning and removals are done.
        for (GeneralizedOrderRequest gor : affectedGors) {
            StartEndQtyUpdater.updateFrom(gor);
        }

        // The plan is fixed and registered last, even when the deviation list is empty.
        RebuildPlannerUtils.fixAndRegister(superplan.getPlan());

    }

    /**
     * Each GAR's deviation is computed at the given date, then the list-based overload does the
     * work.
     */
    public void applyCompleted(List<GeneralizedActionRequest> gars, long date, boolean unplanDelayed) {
        List<Tuple<GeneralizedActionRequest, Double>> deviationsList = Lists.newArrayListWithCapacity(gars.size());

        for (GeneralizedActionRequest gar : gars) {
            double dev = ProductionTreeAlgorithms.deviation(gar, date);
            deviationsList.add(Tuple.create(gar, dev));
        }
        applyCompleted(deviationsList, unplanDelayed);
    }

    /**
     * Uses the GARs collected by fillCompleted; if that has not run, the list is empty and only
     * the plan rebuild takes place.
     */
    public void applyCompleted(long date, boolean unplanDelayed) {
        applyCompleted(getAffectedGars(), date, unplanDelayed);
    }

    /**
     * Uses the deviations to full extent - both actual delays and anticipations
     * are applied, up to the current time point
     */
    public void applyCompleted() {
        // The current system time is used as the deviation date, and delays are unplanned.
        applyCompleted(System.currentTimeMillis(), true);
    }

    /**
     * Creates a loader for the given superplan and completed quantities, fills and applies them.
     * @param superplan superplan to apply the completed quantities to
     * @param completedQties completed quantity records
     * @return the loader used
     */
    public static CompletedQtiesLoader applyCompleted(Superplan superplan, List<CompletedQty> completedQties) {
        // The loader runs all three steps in the required order on the given list, which must be
        // mutable.
        CompletedQtiesLoader loader = new CompletedQtiesLoader(superplan, completedQties);
        loader.addInFixationCompleted();
        loader.fillCompleted();
        loader.applyCompleted();
        return loader;
    }

    /**
     * Sets out-of-plan quantities of the affected GARs to their completed values
     * without unplanning anything and updates summary data of their GORs.
     * @throws IllegalStateException if an affected GAR still has in-plan quantity
     */
    public void applyCompletedUnplanned() {
        // The identity set keeps each GOR once, by reference.
        Set<GeneralizedOrderRequest> affectedGors = Sets.newIdentityHashSet();

        for (GeneralizedActionRequest gar : affectedGars) {
            // The values are written with the unsafe setters, and nothing is unplanned.
            gar.unsafeSetOutOfPlanQty(gar.getCompletedQty());
            gar.unsafeSetOutOfPlanMat(gar.getCompletedMat());
            GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
            affectedGors.add(gor);
            // The check runs after this GAR's out-of-plan values have been set.
            if (gar.getInPlanQty() > 1e-7) {
                throw new IllegalStateException(String.format("GAR %s:%s has some AAs.", gor.getId(), gar.getAction().getId()));
            }
        }

        // Summaries are updated only if no GAR failed the in-plan check.
        for (GeneralizedOrderRequest gor : affectedGors) {
            gor.updateSummaryData();
        }
    }


}
