/*
 * Two orderings of store activities used when pairing supplies with demands. Each compares step by
 * step and stops at the first difference. Each ends with an id taken from the activity's
 * originator, so otherwise equal activities still get a repeatable order.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeNode;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Identifiable;

import java.util.Comparator;

import javax.annotation.Nonnull;

public class SaComparators {

    /**
     * Optional priority, then time, then smaller absolute quantity first, then originator id.
     */
    static class PriorityFifoSaComparator implements Comparator<StoreActivity> {

        private final boolean usePriority;
        private final StoreDependencyGraphBuilder.NodeMode nodeMode;

        PriorityFifoSaComparator(boolean usePriority, StoreDependencyGraphBuilder.NodeMode nodeMode) {
            this.usePriority = usePriority;
            this.nodeMode = nodeMode;
        }

        /**
         * Production tree nodes rank highest and originators that are neither production tree
         * nodes nor customer requests lowest; customer requests use their own priority in between.
         */
        private static int getPriority(StoreActivity sa) {
            Object orig = sa.getOriginator();
            if (orig instanceof ProductionTreeNode)
                return Integer.MAX_VALUE;
            else if (orig instanceof CustomerRequest) {
                return ((CustomerRequest) orig).getPriority();
            }
            return Integer.MIN_VALUE;
        }

        @Nonnull
        private String getId(StoreActivity sa) {
            Object orig = sa.getOriginator();
            if (orig instanceof Identifiable) {
                if (orig instanceof ProductionTreeNode)
                    switch (nodeMode) {
                    case GOR:
                        return ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) orig).getId();
                    case GAR:
                        return "";
                    }
                else
                    return ((Identifiable) orig).getId();
            }
            return "";
        }

        @Override
        public int compare(StoreActivity o1, StoreActivity o2) {
            int cmp;
            if (usePriority) {
                cmp = Comparators.compare(getPriority(o1), getPriority(o2));
                if (cmp != 0)
                    return cmp;
            }
            cmp = Comparators.compare(o1.getTime(), o2.getTime());
            if (cmp != 0)
                return cmp;
            cmp = Double.compare(o1.getAbsQty(), o2.getAbsQty());
            if (cmp != 0)
                return cmp;
            return getId(o1).compareTo(getId(o2));
        }
    }

    /**
     * Time first, then pull order, then smaller absolute quantity, then originator id, where
     * production tree nodes use their nearest GOR's id.
     */
    static final class SaComparator implements Comparator<StoreActivity> {
        private final PropertyDefinition pullOrderPd;

        SaComparator(Superplan superplan) {
            ShopConfiguration conf = superplan.getShopConf();
            pullOrderPd = conf.getPropertyDefinition(GeneralizedActionRequest.class, "pullOrder");
        }

        /**
         * At equal time, customer requests come first and a GAR sorts by its pullOrder property; a
         * GAR without a value, every GAR when no pullOrder definition was found, and all other
         * originators sort last. E.g. a customer request, a GAR with pullOrder 3 and a supply
         * request come in that order.
         */
        private long getPullOrder(StoreActivity sa) {
            Object orig = sa.getOriginator();
            if (pullOrderPd != null && orig instanceof GeneralizedActionRequest) {
                // The property value is cast to Long, so a value of any other type fails here.
                Long pull = (Long) ((GeneralizedActionRequest) orig).getProperty(pullOrderPd);
                return pull == null ? Long.MAX_VALUE : pull;
            } else if (orig instanceof CustomerRequest)
                return Long.MIN_VALUE;
            else
                return Long.MAX_VALUE;
        }

        private static String getId(StoreActivity sa) {
            Object orig = sa.getOriginator();
            if (orig instanceof Identifiable) {
                if (orig instanceof ProductionTreeNode)
                    return ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) orig).getId();
                else
                    return ((Identifiable) orig).getId();
            }
            return "";
        }

        @Override
        public int compare(StoreActivity sa1, StoreActivity sa2) {
            int cmp = Long.compare(sa1.getTime(), sa2.getTime());
            if (cmp != 0)
                return cmp;

            cmp = Long.compare(getPullOrder(sa1), getPullOrder(sa2));
            if (cmp != 0)
                return cmp;

            cmp = Double.compare(sa1.getAbsQty(), sa2.getAbsQty());
            if (cmp != 0)
                return cmp;

            cmp = getId(sa1).compareTo(getId(sa2));
            return cmp;
        }

    }

}
