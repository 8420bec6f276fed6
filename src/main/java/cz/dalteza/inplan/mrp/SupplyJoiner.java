package cz.dalteza.inplan.mrp;

import com.google.common.annotations.VisibleForTesting;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.util.RepeatingList;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for supply "joiners"; splits a total quantity into batches.
 */
public abstract class SupplyJoiner {
    private static final Logger log = LoggerFactory.getLogger(SupplyJoiner.class);

    /**
     * Created to support unit tests.
     */
    @VisibleForTesting
    protected static List<Double> getConsolidatedQties(double totalQty, double minBatch, double maxBatch,
                                                       double batchStep) {
        return getConsolidatedQties(totalQty, minBatch, maxBatch, batchStep, null);
    }

    /**
     * @param mat is used only in case of warning logs, otherwise it can be null.
     */
    public static List<Double> getConsolidatedQties(double totalQty, double minBatch, double maxBatch,
                                                    double batchStep, Material mat) {
        // If there is no maxBatch (<0) then the result is trivially [totalQty]
        if (maxBatch < 0 || totalQty < maxBatch) {
            // Total below maxBatch is returned as one batch, even when it is below minBatch.
            return Collections.singletonList(totalQty);
        }

        double maxRem = maxBatch % batchStep;
        // A remainder within 1e-07 of 0 or of batchStep counts as divisible. This only warns and
        // changes no values.
        if (!(maxRem < 1e-07) && !(maxRem > batchStep - 1e-07)) {
            if (mat != null) {
                log.warn("maxBatch is not divisible by batchStep for {}", mat.getName());
            } else {
                log.warn("maxBatch is not divisible by batchStep");
            }
        }

        double minRem = minBatch % batchStep;
        if (!(minRem < 1e-07) && !(minRem > batchStep - 1e-07)) {
            if (mat != null) {
                log.warn("minBatch is not divisible by batchStep for {}", mat.getName());
            } else {
                log.warn("minBatch is not divisible by batchStep");
            }
        }

        if (minBatch > maxBatch) {
            if (mat != null) {
                log.error("minBatch greater than maxBatch for {}. Setting minBatch = 0.", mat.getName());
            } else {
                log.error("minBatch greater than maxBatch. Setting minBatch = 0.");
            }

            // This will lead to trivial decomposition of [@maxBatchSteps x maxBatch, remainingQty].
            minBatch = 0;
        }

        RepeatingList<Double> qties = RepeatingList.create();

        // E.g. total 25 and max 10 give 2 full batches and 5 remaining.
        int maxBatchSteps = (int) (totalQty / maxBatch);

        double remainingQty = totalQty - maxBatchSteps * maxBatch;

        if (remainingQty < 1e-07) {
            // Nothing more needs to be patched if there is no remaining qty.
            qties.addNTimes(maxBatchSteps, maxBatch);
            return qties;
        }

        // Case "Simple" needs the remainder above minBatch and a multiple of batchStep.
        if (remainingQty > minBatch) {
            double remRem = remainingQty % batchStep;

            if (remRem < 1e-07 || remRem > batchStep - 1e-07) {
                // We have case "Simple".
                // It's not necessary to check whether the decomposition is newer
                // than [@maxBatchSteps x maxBatch, remainingQty]
                // in this function because we know that it's better.

                qties.addNTimes(maxBatchSteps, maxBatch);
                qties.add(remainingQty);
            } else {
                // We have case "Medium".
                double batchFitDiff = remainingQty - Math.floor(remainingQty / batchStep)
                        * batchStep;    // \in ]0, batchStep[ - 0 was excluded, so this is valid.
                // Example: max 12, step 4, min 4, total 29 gives 2 full batches and remaining 5.
                // lastMaxBatch = 12 - (4 - 1) = 9, finalRemains = 8, result [12, 9, 8].
                double lastMaxBatch = maxBatch - (batchStep - batchFitDiff);

                // rounding up is safe because @remaining is at most a full maxBatchStep
                double finalRemains = Math.ceil(remainingQty / batchStep) * batchStep;

                // Shifting qty out of the last full batch is skipped if it would drop below
                // minBatch or push the rest above maxBatch.
                if (lastMaxBatch < minBatch || finalRemains > maxBatch) {
                    qties.addNTimes(maxBatchSteps, maxBatch);
                    qties.add(remainingQty);
                } else {
                    qties.addNTimes(maxBatchSteps - 1, maxBatch);
                    // order matters!
                    qties.add(lastMaxBatch);
                    qties.add(finalRemains);
                }
            }
        } else {
            // We have case "Hard".
            double neededQty = minBatch - remainingQty;
            // Case "Hard": the remainder is at most minBatch, so full batches are lowered toward
            // minBatch to raise the last one. Example: min 8, max 10, total 24 gives remaining 4,
            // needed 4, two batches reduced, result [8, 8, 8].
            double minMaxDiff = maxBatch - minBatch;
            int maxBatchesToReduceToMin = (int) Math.floor(neededQty / minMaxDiff);
            double rest = neededQty - maxBatchesToReduceToMin * minMaxDiff;

            if (rest < 1e-07) {
                int maxBatchesToAdd = maxBatchSteps - maxBatchesToReduceToMin;

                if (maxBatchesToAdd >= 0) {
                    qties.addNTimes(maxBatchesToAdd, maxBatch);
                    qties.addNTimes(maxBatchesToReduceToMin, minBatch);
                    qties.add(minBatch);
                } else {
                    qties.addNTimes(maxBatchSteps, maxBatch);
                    qties.add(remainingQty);
                }
            } else {
                // Example: min 6, max 10, total 33 gives remaining 3, rest 3, result [10, 10, 6,
                // 7].
                int maxBatchesToAdd = maxBatchSteps - maxBatchesToReduceToMin - 1;

                if (maxBatchesToAdd >= 0) {
                    qties.addNTimes(maxBatchesToAdd, maxBatch);
                    qties.addNTimes(maxBatchesToReduceToMin + 1, minBatch);
                    qties.add(maxBatch - rest);
                } else {
                    // Too few full batches to borrow from: falls back to a short last batch below
                    // minBatch.
                    qties.addNTimes(maxBatchSteps, maxBatch);
                    qties.add(remainingQty);
                }
            }
        }

        return qties;
    }
}
