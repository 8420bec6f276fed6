/*
 * Filters store activities by transaction target: apply rejects only a transaction activity whose
 * target equals the chosen order request, which is either given directly or looked up as the
 * nearest one for an action request.
 */
package cz.dalteza.inplan.planning.algorithms;

import com.google.common.base.Predicate;

import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.TransactionStoreActivity;
import cz.dalteza.inplan.store.TransactionStoreActivityTarget;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

final public class SameGorTransactionFilter implements Predicate<StoreActivity> {
    private final TransactionStoreActivityTarget target;

    public SameGorTransactionFilter(GeneralizedActionRequest ar) {
        // A null request leaves the target null, and then apply accepts every activity.
        this.target = ar != null ? ProductionTreeAlgorithms.getNearestGor(ar) : null;
    }

    public SameGorTransactionFilter(GeneralizedOrderRequest gor) {
        this.target = gor;
    }

    @Override
    public boolean apply(StoreActivity sa) {
        return target == null
               || !(sa instanceof TransactionStoreActivity)
               || !((TransactionStoreActivity) sa).getTarget().equals(target);
    }

}
