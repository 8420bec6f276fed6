package cz.dalteza.inplan.superplan.evaluation;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for evaluation of a superplan according to various objective functions.
 */
public class SuperplanEvaluator {

    /**
     * Logs under a fixed category name rather than this class, so log configuration must target
     * that name.
     */
    private static final Logger log = LoggerFactory.getLogger("cz.dalteza.inplan.experimental.MokosExp");

    private List<GeneralizedOrderRequest> gors;

    public SuperplanEvaluator(Superplan superplan) {
        // just a local copy with all gors
        this.gors = new ArrayList<>(superplan.getGors());
        // GORs that have not been planned are not counted in the evaluation
        Iterator<GeneralizedOrderRequest> iterator = gors.iterator();
        while (iterator.hasNext()) {
            GeneralizedOrderRequest gor = iterator.next();
            // Removing GORs with no end date here lets every compute method read getEndDate
            // without checking it.
            if (gor.getEndDate() == GeneralizedRequest.UNSET_DATE) {
                log.warn("Gor {} has not been planned. It won't be included in the Evaluator computations.",
					gor.getId());
                iterator.remove();
            }
        }
    }

    /**
     * Computes the makespan of the superplan.
     *
     * @return The makespan
     */
    public long computeMakespan() {
        // Starts at 0, so an empty plan gives makespan 0 and end dates below 0 are never reported.
        long maxCompletion = 0;
        for (GeneralizedOrderRequest gor : gors) {
            if (gor.getEndDate() > maxCompletion) {
                maxCompletion = gor.getEndDate();
            }
        }
        return maxCompletion;
    }

    /**
     * Computes total tardiness of the superplan.
     *
     * @return The total tardiness
     */
    public long computeTotalTardiness() {
        long totalTardiness = 0;
        for (GeneralizedOrderRequest gor : gors) {
            // Early completion adds 0, not a negative amount; e.g. end 50, due 40 adds 10, while
            // end 30 adds 0.
            totalTardiness += Math.max(gor.getEndDate() - gor.getDueDate(), 0);
        }
        return totalTardiness;
    }

    /**
     * Computes flowtime of the superplan.
     *
     * @return The flowtime
     */
    public long computeFlowtime() {
        long flowtime = 0;
        for (GeneralizedOrderRequest gor : gors) {
            // No floor here: each GOR adds end minus release, e.g. 120 - 100 = 20.
            flowtime += gor.getEndDate() - gor.getReleaseDate();
        }
        return flowtime;
    }

    /**
     * Evaluates the superplan with given objective functions and logs results.
     *
     * @param objectiveFunctions Enumerated objective functions for evaluation.
     */
    public void evaluateWithObjectiveFunctions(EnumSet<ObjectiveFunction> objectiveFunctions) {
        log.info("Evaluating superplan...");

        for (ObjectiveFunction f : objectiveFunctions) {
            // Stays 0 for any constant the switch does not handle.
            long result = 0;
            switch (f) {
                case TOTAL_TARDINESS:
                    result = computeTotalTardiness();
                    break;

                case MAKESPAN:
                    result = computeMakespan();
                    break;

                case FLOWTIME:
                    result = computeFlowtime();
                    break;
            }
            log.info("Value of " + f.toString() + ": " + Long.toString(result));
        }
    }
}
