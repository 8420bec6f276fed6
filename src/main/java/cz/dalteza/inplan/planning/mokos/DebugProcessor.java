/*
 * Forwards the operation set unchanged to its single default successor, logging at debug level. It
 * counts calls and remembers the previous set's hash so that each log line can say whether the
 * operations changed since the last call.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugProcessor extends Processor {
	private static final Logger log = LoggerFactory.getLogger(DebugProcessor.class);

	private final String name;
	private int processCnt;
	private int lastHash;

	public DebugProcessor() {
		this(DebugProcessor.class.getSimpleName());
	}

	public DebugProcessor(String name) {
		this.name = name;
	}

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		// Validation runs after the list is stored and uses the processor's check for exactly one
		// successor.
		checkOneSuccessor();
	}

	@Override
	public void onOperationPlanned(Operation op) {
		super.onOperationPlanned(op);

		if (log.isDebugEnabled()) {
			log("Planned " + op);
		}
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		if (log.isDebugEnabled()) {
			int hash = ops.hashCode();
			// Equal hashes are reported as no change. lastHash starts at 0 before the first call.
			if (hash != lastHash) {
				log("operations " + ops.size());
			}
			else {
				log("no change in operations");
			}
			lastHash = hash;
		}

		// The counter is incremented even when debug logging is off, and only after logging, so a
		// message shows how many earlier calls there were.
		processCnt++;

		return Tuple.create(getDefaultSuccessor(), ops);
	}

	private void log(String s) {
		// This produces lines such as "DebugProcessor(3): operations 12".
		log.debug(String.format("%s(%d): %s", name, processCnt, s));
	}

}
