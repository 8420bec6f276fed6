package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.ImmutableMap;

import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

import java.util.Objects;

/**
 * Scores a planning by order state, main local alternative and a hash of the order and action identifiers.
 */
public class IdScorer extends AbstractPlanningScorer<Long> {

	public IdScorer() {
		super("id_score");
	}

	/**
	 * Only RELEASED adds a state point. A state absent from this map makes get return null, and
	 * the unboxing then throws.
	 */
	private final static ImmutableMap<GeneralizedOrderRequest.State, Long> STATE_SCORE = ImmutableMap.<GeneralizedOrderRequest.State, Long>builder()
			.put(GeneralizedOrderRequest.State.PAUSED, 0L)
			.put(GeneralizedOrderRequest.State.PLANNING, 0L)
			.put(GeneralizedOrderRequest.State.PROPOSED, 0L)
			.put(GeneralizedOrderRequest.State.RELEASED, 1L)
			.put(GeneralizedOrderRequest.State.RUNNING, 0L)
			.put(GeneralizedOrderRequest.State.VIRTUAL, 0L)
			.put(GeneralizedOrderRequest.State.WILL_BE_RELEASED, 0L)
			.build();

	/**
	 * Compact state to 0/1, GOR ID, ACTG name, Action name, Local Alt. name, WP name
	 */
	@Override
	protected Long getPlanningScore(Operation op, Operation.OperationPlanning planning) {
		GeneralizedActionRequest gar = op.getGar();
		GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
		Actiongram ag = gor.getSelectedActiongram();
		Action action = op.getAction();
		// Only the workplace of the first planned activity enters the hash.
		Workplace wp = Util.getFirstPlannedWa(planning).getWorkplace();

		// The bit levels sit 2^32 apart and the int hash spans less than that, so state outranks
		// main alternative, which outranks the hash. Example: a released main-alternative
		// operation scores 12884901888 plus its hash.
		long score = (STATE_SCORE.get(gor.getState()) << 33);
		// simple score for main alt.
		score += ((action.isMainLocalAlt() ? 1L : 0L) << 32);
		score += Objects.hash(gor.getId(), ag.getName(), action.getName(), action.getLocalAltName(), wp.getName());

		return score;
	}

}
