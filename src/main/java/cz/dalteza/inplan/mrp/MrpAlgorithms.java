/*
 * Checks whether MRP balance holds on the possible-estimate store schedule. Each consumed
 * material's quantity at infinite time must lie between its safety stock and safety stock plus a
 * batch margin from getMargin. Each violation is logged, and the result is true only when none are
 * found. checkSanity uses getMargin for the upper limit.
 */
package cz.dalteza.inplan.mrp;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.InPlanStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreActivityOwner;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MrpAlgorithms {
    private static final Logger log = LoggerFactory.getLogger(MrpAlgorithms.class);

    /**
     * Both limits allow a 1e-07 tolerance. With checkOnlyProposed set, only materials with a
     * positive-quantity in-plan activity owned by a proposed supply or order request are checked
     * and counted.
     */
    public static boolean checkSanity(Superplan superplan, boolean checkOnlyProposed) {
        StoreSchedule s = superplan.getPlan().getStoreSchedule(StoreType.POSSIBLE_ESTIMATE_VIEW);
        int totalCnt = 0;
        int invalidCnt = 0;

        for (Material m : s.getMaterials()) {
            if (m.isConsumed()) {
                double llim = m.getSafetyStock();
                double ulim = m.getSafetyStock() + getMargin(m);
                double q = s.getInfTimeQty(m);

                // Find a proposed SR which has positive qty.
                // A proposed SR is either a gor's proposed SR, or the mrp
                // proposed SR.
                boolean hasProposed = false;
                for (StoreActivity sa : s.getActivities(m)) {
                    // Ignore non-inplan SA.
                    if (!(sa instanceof InPlanStoreActivity)) {
                        continue;
                    }

                    StoreActivityOwner owner = ((InPlanStoreActivity) sa).getOwner();
                    if (owner instanceof SupplyRequest) {
                        if (((SupplyRequest) owner).getState() == SupplyRequest.State.PROPOSED
                                && sa.getQty() > 0) {
                            hasProposed = true;
                            break;
                        }
                    } else if (owner instanceof GeneralizedOrderRequest) {
                        if (((GeneralizedOrderRequest) owner).getState() == GeneralizedOrderRequest.State.PROPOSED
                                && sa.getQty() > 0) {
                            hasProposed = true;
                            break;
                        }
                    }
                }

                // Materials that are skipped are left out of both counters, so the logged ratio
                // covers only the materials that were checked.
                if (!checkOnlyProposed || hasProposed) {
                    if (q > ulim + 1e-07 || q < llim - 1e-07) {
                        log.info("{} (ll:{}, ul:{}, min: {}, bs: {}): {}", m, llim, ulim, m.getMinBatch(), m.getBatchStep(), q);
                        ++invalidCnt;
                    }

                    ++totalCnt;
                }
            }
        }

        log.info("{}/{}", invalidCnt, totalCnt);
        return invalidCnt == 0;
    }

    /**
     * Example: minBatch 0 and step 5 give 5; minBatch 12 and step 4 give 12; minBatch 10 and step
     * 4 leave remainder 2, which gives 14. Remainders within 1e-07 of 0 or of the step count as
     * divisible.
     */
    private static double getMargin(Material m) {
        double mb = m.getMinBatch();
        double bs = m.getBatchStep();
        double margin = mb;

        if (mb == 0) {
            margin = bs;
        } else if (mb % bs > 1e-07 && mb % bs < bs - 1e-07) {
            // Min batch is not divisible by batch step.
            margin += bs;
        }

        return margin;
    }
}
