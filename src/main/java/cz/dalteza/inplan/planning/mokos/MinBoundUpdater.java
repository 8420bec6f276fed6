/*
 * Keeps from each incoming set only the operations with the smallest bound time and hands them to
 * the single successor through planneableOpsView, a set view of planneableOps. If no such time
 * exists, the list is emptied and the scheduler is told to stop planning. lastMinTime records the
 * last minimum found; a lower minimum is only logged, with details at debug level.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.util.Tuple;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinBoundUpdater extends Processor {
	private static final Logger log = LoggerFactory.getLogger(MinBoundUpdater.class);

	protected List<Operation> planneableOps;
	protected Set<Operation> planneableOpsView;
	protected long lastMinTime;

	public MinBoundUpdater() {
		this.planneableOps = Lists.newArrayList();
		// Shares the list, so the view handed on reflects each refill.
		this.planneableOpsView = new FakeSet<>(planneableOps);
		this.lastMinTime = Long.MIN_VALUE;
	}

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		checkOneSuccessor();
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		long minTime = Long.MAX_VALUE;
		for (Operation op : ops) {
			MinimalTimeBound.BoundDefinition boundDef = op.getBound();
			// A strictly lower time drops the earlier candidates; an equal time keeps them and
			// adds this one.
			if (boundDef.getTime() > minTime) {
				continue;
			} else if (boundDef.getTime() < minTime) {
				planneableOps.clear();
				minTime = boundDef.getTime();
			}
			planneableOps.add(op);
		}

		// Reached for an empty set or when every bound is Long.MAX_VALUE, in which case those
		// collected operations are dropped.
		if (minTime == Long.MAX_VALUE) {
			planneableOps.clear();
			getScheduler().stopPlanning();
		} else {
			if (minTime < lastMinTime) {
				log.warn("MinTime is lower than the lastMinTime. Troubles may occur.");
				if (log.isDebugEnabled()) {
					log.debug("Current minTime: {} {}", minTime, new Date(minTime));
					log.debug("   Last minTime: {} {}", lastMinTime, new Date(lastMinTime));

					for (Operation op : ops) {
						if (op.getBound().getTime() < lastMinTime) {
							log.debug("Operation below last min time: {}, bounds:\n{}", op, op.getBounds());
						}
					}
				}
			}
			lastMinTime = minTime;
		}

		return Tuple.create(getDefaultSuccessor(), planneableOpsView);
	}

}
