/*
 * Pairs activities of a transaction schedule, the overriding side, with activities of an in-plan
 * schedule, the target side, by giving each activity a pairing key. A transaction activity's key
 * is its transaction target. An in-plan activity's key is the nearest GOR of its owner, or the
 * owner itself when the owner is neither an action activity nor a GAR.
 */
package cz.dalteza.inplan.store;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

/**
 * View pairing the transaction store schedule with an in-plan store schedule.
 *
 */
public class TransactionPairingStoreView extends PairingStoreView {
    public TransactionPairingStoreView(StoreSchedule inPlanSchedule, StoreSchedule transactSchedule) {
        super(inPlanSchedule, transactSchedule);
    }

    /**
     * Any other activity type on the transaction side fails fast instead of producing a key that
     * could never match.
     */
    @Override
    protected Object getPairingKeyFromOverriding(StoreActivity sa) {
        if (!(sa instanceof TransactionStoreActivity)) {
            throw new IllegalStateException("Transaction store schedule contains an activity of an unexpected type: " + sa.getClass());
        }
        TransactionStoreActivity tsa = (TransactionStoreActivity) sa;
        return tsa.getTarget();
    }

    /**
     * In-plan activities that are not PTN activities pass the type check but keep the null key.
     */
    @Override
    protected Object getPairingKeyFromTarget(StoreActivity sa) {
        if (!(sa instanceof InPlanStoreActivity)) {
            throw new IllegalStateException("In plan store activity store schedule contains an activity of an unexpected type: " + sa.getClass());
        }
        TransactionStoreActivityTarget relatedTarget = null;
        if (sa instanceof InPlanPtnStoreActivity) {
            InPlanPtnStoreActivity ipSa = (InPlanPtnStoreActivity) sa;
            StoreActivityOwner saOwner = ipSa.getOwner();

            // For action activities and GARs, the key is lifted to the nearest GOR, so all of an
            // order's work pairs with transactions targeted at that GOR.
            if (saOwner instanceof ActionActivity) {
                GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor((ActionActivity) saOwner);
                relatedTarget = gor;
            } else if (saOwner instanceof GeneralizedActionRequest) {
                GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor((GeneralizedActionRequest) saOwner);
                relatedTarget = gor;
            } else {
                // An owner that does not implement TransactionStoreActivityTarget makes this cast
                // throw ClassCastException.
                relatedTarget = (TransactionStoreActivityTarget) saOwner;
            }
        }
        return relatedTarget;
    }

    @Override
    public PairingStoreView copyStoreStructure() {
        // Argument order mirrors the constructor: the target (in-plan) schedule first, then the
        // overriding (transaction) schedule.
        return new TransactionPairingStoreView(targetSchedule.copyStoreStructure(), overridingSchedule.copyStoreStructure());
    }
}
