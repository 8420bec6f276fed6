/*
 * Gives SaEdgeMaker the supply and demand activities of one material from the actual-estimate
 * store schedule, both sorted by the same comparator so that pairing follows that order.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.util.Tuple;

import java.util.Comparator;
import java.util.List;

/**
 * Edge maker straightforwardly connecting uphill SAs with downhill SAs
 * according to priority (is customer request of higher priority?) and FIFO
 * principle (first requested first served).
 */
public class PriorityFifoEdgeMaker extends SaEdgeMaker {

    /**
     * Same ordering but with customer-request priority checked first; nodeMode comes from the
     * superclass.
     */
    private final SaComparators.PriorityFifoSaComparator prioritySaComparator =
        new SaComparators.PriorityFifoSaComparator(true, nodeMode);
    private final SaComparators.PriorityFifoSaComparator saComparator =
        new SaComparators.PriorityFifoSaComparator(false, nodeMode);

    PriorityFifoEdgeMaker(StoreDependencyGraphBuilder b) {
        super(b);
    }

    @Override
    protected Tuple<Iterable<StoreActivity>, Iterable<StoreActivity>> collectActivities(Material mat) {
        StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
        List<StoreActivity> sas = ss.getActivities(mat);
        // Time-first ordering unless some activity of this material comes from a customer request,
        // in which case both lists use the priority ordering.
        Comparator<StoreActivity> matSaComparator = saComparator;
        List<StoreActivity> srcSas = Lists.newArrayListWithCapacity(sas.size());
        List<StoreActivity> dstSas = Lists.newArrayListWithCapacity(sas.size());
        for (StoreActivity sa : sas) {
            if (sa.getOriginator() instanceof CustomerRequest)
                matSaComparator = prioritySaComparator;

            // Positive quantity is supply; zero or negative quantity counts as demand.
            if (sa.getQty() > 0)
                srcSas.add(sa);
            else
                dstSas.add(sa);
        }

        srcSas.sort(matSaComparator);
        dstSas.sort(matSaComparator);
        return Tuple.create(srcSas, dstSas);
    }

}
