/*
 * Routes a set of released operations to one of two or three successor pipelines. Cumulative
 * operations take priority, then complete operation groups, then single operations. The result
 * pairs the chosen successor with a read-only view of one reused set.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.util.Tuple;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This processor forwards operations according to their types.
 * Types are cumulative operations, complete operation groups and single operations.
 */
public class OperationTypeSwitch extends Processor {

	private final static Logger log = LoggerFactory.getLogger(OperationTypeSwitch.class);

	/**
	 * Pairs each operation type with the stub class that must begin its pipeline.
	 */
	public enum PipelineTypeStubs {
		CUMULATIVE(CumulativePipelineStub.class),
		SINLGE(SinglePipelineStub.class),
		GROUP(GroupPipelineStub.class);

		private final Class<? extends Processor> stubClass;

		public Class<? extends Processor> getStubClass() {
			return stubClass;
		}

		private PipelineTypeStubs(Class<? extends Processor> stubClass) {
			this.stubClass = stubClass;
		}
	}

	private Processor singleProc;
	private Processor cumulProc;
	private Processor groupProc;

	/**
	 * A helper set of operations passed forward.
	 */
	private Set<Operation> planneableOps = Sets.newHashSet();
	private Set<Operation> planneableOpsView = Collections.unmodifiableSet(planneableOps);

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		// Successors are matched by exact class, so a subclass of a stub is rejected.
		Preconditions.checkArgument(successors.size() == 2 || successors.size() == 3);
		for (Processor proc : successors) {
			if (proc.getClass() == PipelineTypeStubs.SINLGE.getStubClass()) {
				this.singleProc = proc;
			} else if (proc.getClass() == PipelineTypeStubs.CUMULATIVE.getStubClass()) {
				this.cumulProc = proc;
			} else if (proc.getClass() == PipelineTypeStubs.GROUP.getStubClass()) {
				this.groupProc = proc;
			} else {
				throw new IllegalStateException(
						"OperationTypeSwitch must be followed by at least two processors from "
								+ Arrays.asList(PipelineTypeStubs.values()));
			}
		}
		Preconditions.checkNotNull(singleProc, "Single processor pipeline must be defined.");
		Preconditions.checkNotNull(cumulProc, "Cumulative processor pipeline must be defined.");
		// group processor pipeline is optional
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		// The returned view wraps this same set, so each call replaces the contents seen by the
		// previous caller.
		planneableOps.clear();
		Multimap<OperationGroup, Operation> releasedGroups = ArrayListMultimap.create();
		for (Operation op : ops) {
			Action action = op.getAction();
			if (action instanceof CumulativeAction) {
				// A cumulative operation inside a group stops processing with an
				// IllegalStateException.
				Preconditions.checkState(!op.isGrouped(), "Cumulative operation (%s) cannot be part of a group.", op);
				planneableOps.add(op);
			} else if (op.isGrouped()) {
				releasedGroups.put(op.getGroup(), op);
			}
		}

		// Any released group operation requires the optional group pipeline.
		Preconditions.checkState(releasedGroups.size() == 0 || this.groupProc != null,
				"There are some operation groups but group pipeline is not configured.");

		Processor selectedSuccessor;
		if (!planneableOps.isEmpty()) {
			selectedSuccessor = this.cumulProc;
		} else {
			for (Map.Entry<OperationGroup, Collection<Operation>> entry : releasedGroups.asMap()
					.entrySet()) {
				int groupSize = entry.getKey().size();
				int releasedCount = entry.getValue().size();
				// A group is forwarded only when all of its members are released. For example, a
				// group of 3 with 2 released operations waits.
				if (groupSize == releasedCount) {
					planneableOps.addAll(entry.getValue());
				}
			}
			if (!planneableOps.isEmpty()) {
				selectedSuccessor = this.groupProc;
			} else {
				selectedSuccessor = this.singleProc;
				for (Operation op : ops) {
					if (!op.isGrouped()) {
						planneableOps.add(op);
					}
				}
				// This is reached when there are no single operations and no complete group. Each
				// group with released members is moved back by one day (86,400,000 ms) from its
				// first member's bound, and the single pipeline receives an empty set.
				if (planneableOps.isEmpty()) {
					log.warn("Trying to recover from the state when only part of the group is planned.");
					for (OperationGroup group : releasedGroups.keySet()) {
						long groupBound = group.iterator().next().getBound().getTime(); // use bound of first
																						// opGroup item
						// postpone the whole group by one day
						group.updateBound(this, groupBound + 86400000L);
					}
				}
			}
		}
		return Tuple.create(selectedSuccessor, planneableOpsView);
	}
}
