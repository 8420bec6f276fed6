/*
 * Turns the store quantity timeline of one material into offline activities, one for each period
 * where the quantity stays below the threshold, producing one period per prepareNext call.
 */
package cz.dalteza.inplan.planning.algorithms;

import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.util.AbstractComparableIterator;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Tuple;

import java.util.Iterator;

/**
 * Iterator that iterates material offlines according to limit quantity in the store.
 */
public class MatOfflineIterator extends AbstractComparableIterator<OfflineActivity> {

	private final double threshold;
	private final Iterator<Tuple<Long,Double>> it;

	public MatOfflineIterator(StoreSchedule storeSch, Material mat, long start, double threshold) {
		this.threshold = threshold;
		this.it = storeSch.quantityIterator(mat, true, start);
		prepareNext();
	}

	@Override
	protected void prepareNext() {
		// Long.MAX_VALUE marks that no period is open; with threshold 5 and points (10,7), (20,3),
		// (30,4), (40,6), a period opens at 20 and closes at 40, giving an offline from 20 to 40.
		long blockStart = Long.MAX_VALUE;
		while (it.hasNext()) {
			Tuple<Long,Double> qtyInfo = it.next();
			long time = qtyInfo.getFirst();
			double qty = qtyInfo.getSecond();
			if (Comparators.compare(qty, threshold, 1e-07) < 0 && blockStart == Long.MAX_VALUE) {
				blockStart = time;
			} else if (Comparators.compare(qty, threshold, 1e-07) >= 0 && blockStart != Long.MAX_VALUE) {
				setNext(new OfflineActivity(blockStart, time, null, true));
				// early return
				return;
			}
		}
		// A period still open when the timeline ends runs up to Long.MAX_VALUE; with no period at
		// all, null is handed to setNext.
		if (blockStart != Long.MAX_VALUE) {
			setNext(new OfflineActivity(blockStart, Long.MAX_VALUE, null, true));
		} else {
			setNext(null);
		}
	}

}
