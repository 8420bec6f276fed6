/*
 * Scores a planning by the end of the item returned by Util.getLastPlannedWa, under the name
 * "end_score".
 */
package cz.dalteza.inplan.planning.mokos;

public class PlanningEndScorer extends AbstractPlanningScorer<Long> {

	public PlanningEndScorer() {
		super("end_score");
	}

	@Override
	protected Long getPlanningScore(Operation op, Operation.OperationPlanning planning) {
		return Util.getLastPlannedWa(planning).getEnd();
	}

}
