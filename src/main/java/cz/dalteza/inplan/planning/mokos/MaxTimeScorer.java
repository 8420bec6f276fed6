/*
 * Scores each planning of each operation whose action has a maximum preparation time (not -1): the
 * start of its first planned action activity minus the previous operation's end plus that maximum.
 * Without a maximum, previous end or planned activity the default score is used. The score is
 * stored as a planning property and the operations pass on unchanged.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Set;

public class MaxTimeScorer extends Processor {

	private String scoreProperty;
	private long defaultScore;

	public MaxTimeScorer() {
		scoreProperty = "max_time_score";
		defaultScore = Long.MIN_VALUE;
	}

	public void setScoreProperty(String scoreProperty) {
		this.scoreProperty = scoreProperty;
	}

	public String getScoreProperty() {
		return scoreProperty;
	}

	public void setDefaultScore(long defaultScore) {
		this.defaultScore = defaultScore;
	}

	public long getDefaultScore() {
		return defaultScore;
	}

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		checkOneSuccessor();
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		for (Operation op : ops) {
			long maxTime = op.getAction().getMaxTimeToPrepare();
			long prevEnd = 0L;
			if (maxTime != -1L) {
				prevEnd = Util.getPreviousOperationEnd(op);
			}

			for (Operation.OperationPlanning planning : op.getPlannings()) {
				long score = defaultScore;
				if (maxTime != -1L && prevEnd != Long.MIN_VALUE) {
					ActionActivity firstAa = Util.getFirstPlannedAa(planning);
					if (firstAa != null) {
						// Example: previous end 100, max 50, first start 170 give 20; a negative
						// value means a start within the allowed time.
						score =  firstAa.getStart() - (prevEnd + maxTime);
					}
				}
				planning.setProperty(scoreProperty, score);
			}
		}
		return Tuple.create(getDefaultSuccessor(), ops);
	}

}
