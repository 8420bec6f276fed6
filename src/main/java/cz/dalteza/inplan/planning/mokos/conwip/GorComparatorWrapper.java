/*
 * Lets ConwipFilter order GOR wrappers, including its sorted waiting set, by any GOR comparator.
 */
package cz.dalteza.inplan.planning.mokos.conwip;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.Comparator;

/**
 * Wrapper for comparing GOR wrappers based on their GORs.
 */
class GorComparatorWrapper implements Comparator<GorWrapper> {

    private final Comparator<GeneralizedOrderRequest> gorComparator;

    GorComparatorWrapper(Comparator<GeneralizedOrderRequest> gorComparator) {
        this.gorComparator = gorComparator;
    }

    @Override
    public int compare(GorWrapper o1, GorWrapper o2) {
        // Wrapper order is just the order of the wrapped GORs.
        return gorComparator.compare(o1.getGor(), o2.getGor());
    }
}
