package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.util.Tuple;

import java.util.Set;

/**
 * Updates min. group operation bounds by using max. min. bound computed for each operation.
 * 
 * Considers at most the input set.
 */
public class GroupBoundUpdater extends Processor {

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		// Identity set, so each group is handled once even when several input operations share it.
		Set<OperationGroup> groups = Sets.newIdentityHashSet();
		for (Operation op : ops) {
			if (op.isGrouped()) {
				groups.add(op.getGroup());
			}
		}

		for (OperationGroup group : groups) {
			// reset the group bound so it can be recomputed from the operation bounds
			group.updateBound(this, Long.MIN_VALUE);
			// Starts below any real time, so the largest operation bound wins. An empty group
			// keeps Long.MIN_VALUE.
			long maxMinBound = Long.MIN_VALUE;
			for (Operation op : group) {
				long opBound = op.getBound().getTime();
				if (opBound > maxMinBound) {
					maxMinBound = opBound;
				}
			}
			group.updateBound(this, maxMinBound);
		}
		return Tuple.create(getDefaultSuccessor(), ops);
	}
}
