/*
 * Builds the demand list for one material by merging withdrawals from the possible-estimate store
 * schedule with the demands passed in. The merge orders entries by time, then by quantity.
 */
package cz.dalteza.inplan.mrp3;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class DefaultDemandsCollector implements DemandsCollector {

    private static final double DOUBLE_COMPARISON_GRANULARITY = 1e-07;

    @Override
    @Nonnull
    public Collection<Demand> collectDemands(Superplan superplan, Material m, Collection<Demand> demands) {
        List<Demand> res = Lists.newArrayList();
        // Keeps only activities below minus the tolerance, which are withdrawals; a withdrawal of
        // 5 becomes a demand of 5 through getAbsQty. The given demands are merged as they come, so
        // the result is ordered only if they already are.
        List<StoreActivity> sas = Lists.newArrayList(superplan.getPlan().getStoreSchedule(StoreType.POSSIBLE_ESTIMATE_VIEW).getActivities(m))
                .stream().filter(sa -> sa.getQty() < -DOUBLE_COMPARISON_GRANULARITY).sorted(
                        Comparator.comparingLong(StoreActivity::getTime).thenComparingDouble(StoreActivity::getAbsQty)).collect(Collectors.toList());
        Iterator<StoreActivity> saIterator = sas.iterator();
        Iterator<Demand> demandIterator = demands.iterator();
        StoreActivity sa = saIterator.hasNext() ? saIterator.next() : null;
        Demand d = demandIterator.hasNext() ? demandIterator.next() : null;
        // merges store withdrawals and given demands ordered by time and qty
        while (sa != null || d != null) {
            if (sa != null && d != null) {
                // On equal time the smaller quantity goes first, and a tie on both takes the given
                // demand. Example: a withdrawal of 3 at time 10 comes before a given demand of 5
                // at 10.
                if (sa.getTime() < d.getTime() || (sa.getTime() == d.getTime() && sa.getAbsQty() < d.getQty())) {
                    res.add(new GenericDemand(sa.getTime(), sa.getAbsQty(), sa.getMaterial()));
                    sa = saIterator.hasNext() ? saIterator.next() : null;
                } else {
                    res.add(d);
                    d = demandIterator.hasNext() ? demandIterator.next() : null;
                }
            } else if (d == null) {
                res.add(new GenericDemand(sa.getTime(), sa.getAbsQty(), sa.getMaterial()));
                sa = saIterator.hasNext() ? saIterator.next() : null;
            } else {
                res.add(d);
                d = demandIterator.hasNext() ? demandIterator.next() : null;
            }
        }
        return res;
    }
}
