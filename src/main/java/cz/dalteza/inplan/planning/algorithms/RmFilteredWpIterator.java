/*
 * Filtering iterator that turns each activity contained in a given set into a bubble and leaves
 * every other activity unchanged.
 */
package cz.dalteza.inplan.planning.algorithms;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.WorkplaceActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class RmFilteredWpIterator extends FilteringWpIterator {

	private Set<? extends WorkplaceActivity> changes;

	public RmFilteredWpIterator(Set<? extends WorkplaceActivity> changes, Iterator<WorkplaceActivity> waIt, long cutTime, Direction dir) {
		super(waIt, cutTime, dir);
		// A null set filters nothing; otherwise the set is copied, so later changes to the
		// caller's set have no effect.
		if (changes == null) {
			this.changes = Collections.emptySet();
		} else {
			this.changes = Sets.newHashSet(changes);
		}
	}

	@Override
	protected boolean filterWa(WorkplaceActivity wa) {
		return changes.contains(wa);
	}

}
