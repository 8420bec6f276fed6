/*
 * Filtering iterator that replaces each rebuild activity whose target type is the given one with a
 * bubble, and records the rebuilds it replaced.
 */
package cz.dalteza.inplan.planning.algorithms;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.shop.RebuildType;

import java.util.Iterator;
import java.util.Set;

public class RebEatingWpIterator extends FilteringWpIterator {

	private final RebuildType rt;
	private Set<RebuildActivity> eaten;

	public RebEatingWpIterator(RebuildType rt, Iterator<WorkplaceActivity> waIt, long cutTime, Direction dir) {
		super(waIt, cutTime, dir);
		this.rt = rt;
		this.eaten = Sets.newHashSet();
	}

	@Override
	protected void filteringWa(WorkplaceActivity wa) {
		eaten.add((RebuildActivity)wa);
	}

	@Override
	protected boolean filterWa(WorkplaceActivity wa) {
		return wa instanceof RebuildActivity && ((RebuildActivity)wa).getToType() == rt;
	}

	/**
	 * The returned set fills only as iteration reaches such rebuilds, so it is complete only after
	 * the iterator is exhausted.
	 */
	public Set<RebuildActivity> getEatenRebs() {
		return eaten;
	}


}
