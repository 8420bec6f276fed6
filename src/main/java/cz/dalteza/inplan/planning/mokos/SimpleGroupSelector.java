package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple processor which filter planning for operations which belongs to single operation group chosen greedily from operations.
 */
public class SimpleGroupSelector extends Processor {

	private static final Logger log = LoggerFactory.getLogger(SimpleGroupSelector.class);

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		Set<Operation> outOps;
		// An empty output ends the pipeline pass with nothing planned.
		if (ops.size() > 0) {
			// just get some group
			outOps = Sets.newIdentityHashSet();
			// The output holds the whole group of an arbitrary input operation, and that may
			// include operations not in ops.
			outOps.addAll(ops.iterator().next().getGroup().getOperations());
			// retain the first planning in all output operations.
			for (Operation op : outOps) {
				// Drops every other planning. Each operation in the group must have at least one
				// planning.
				op.retainPlanning(op.getPlannings().get(0));
			}
		} else {
			// no output operation
			outOps = Collections.emptySet();
		}
		return Tuple.<Processor, Set<Operation>>create(getDefaultSuccessor(), outOps);
	}
}
