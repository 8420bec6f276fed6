/*
 * Chooses one operation and one of its plannings by comparing the configured score properties key
 * by key. The first key on which two plannings differ decides the winner, using that key's
 * LARGE_FIRST or SMALL_FIRST ordering; later keys act only as tie-breakers. Score definitions must
 * be supplied through setScoreKeys or setScoreDefs before process runs. While scanning, plannings
 * of losing operations are cleared, and the winner retains only its selected planning, so the
 * input operations are changed in place. Full ties keep the planning seen first and are reported
 * in a warning.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects operation with highest lexicographical scores (processing function).
 *
 * Scores are defined as |Operation| x |PlanningScore| matrix.
 *
 * Lexicographic order is the "ordering of words based on the alphabetical order of their component letters", i.e. "apple" < "apricot".
 */
public class LexicographicSelector extends Processor {

	private static final Logger log = LoggerFactory.getLogger(LexicographicSelector.class);

	private static final boolean DEBUG = false;

	/**
	 * Holds one definition per key in priority order, with index 0 the most significant. Both
	 * setters replace the whole array.
	 */
	private MokosScoreDefinition[] scoreDefs;

	/**
	 * Builds definitions that carry only a property name, so each key's ordering is whatever
	 * MokosScoreDefinition uses by default. A null array or a null element fails with
	 * NullPointerException.
	 */
	public void setScoreKeys(String... scoreKeys) {
		Preconditions.checkNotNull(scoreKeys);
		this.scoreDefs = new MokosScoreDefinition[scoreKeys.length];
		for (int i = 0; i < scoreKeys.length; i++) {
			Preconditions.checkNotNull(scoreKeys[i]);
			this.scoreDefs[i] = new MokosScoreDefinition();
			this.scoreDefs[i].setScoreProperty(scoreKeys[i]);
		}
	}

	/**
	 * Stores the array as given. A null or empty array is rejected only later, by the check at the
	 * start of process.
	 */
	public void setScoreDefs(MokosScoreDefinition... scoreDefs) {
		this.scoreDefs = scoreDefs;
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		Preconditions.checkState(this.scoreDefs != null && this.scoreDefs.length != 0, "No score definitions.");

		// Empty input returns before the "None of the input operations was planned" check, so it
		// is not treated as an error.
		if (ops.isEmpty()) return Tuple.create(getDefaultSuccessor(), ops);

		Operation selectedOp = null;
		Operation.OperationPlanning selectedPlanning = null;
		int dominantKey = -1;
		int planningCnt = 0;
		// Holds, per key, the score of the currently selected planning. It is compared against
		// each later planning.
		Object[] hiScores = new Object[scoreDefs.length];
		// equivalent planning count
		int hiEquivCnt = 0;

		for (Operation op : ops) {
			for (Operation.OperationPlanning planning : op.getPlannings()) {
				// Validating every planning up front lets the comparison below cast each score to
				// Comparable.
				checkScoresValid(op, planning);
				planningCnt++;

				if (selectedPlanning == null) {
					// first score, just store it
					selectedOp = op;
					selectedPlanning = planning;
					for (int i = 0; i < scoreDefs.length; i++) {
						hiScores[i] = planning.getProperty(this.scoreDefs[i].getScoreProperty());
					}
				} else {
					// check against best previous
					for (int i = 0; i < scoreDefs.length; i++) {
						Comparable<Object> score = (Comparable<Object>) planning.getProperty(this.scoreDefs[i].getScoreProperty());
						int scoreComparison = score.compareTo(hiScores[i]);
						// Example with keys (a LARGE_FIRST, b SMALL_FIRST) and a best of (5, 3). A
						// candidate (5, 2) ties on a and wins on b. A candidate (4, 0) loses on a,
						// and the break stops b from being consulted.
						if (scoreComparison != 0) {
							// difference in score
							if (((this.scoreDefs[i].getOrdering() == MokosScoreDefinition.Ordering.LARGE_FIRST) && (scoreComparison > 0)) ||
									((this.scoreDefs[i].getOrdering() == MokosScoreDefinition.Ordering.SMALL_FIRST) && (scoreComparison < 0))) {
								// When a different operation takes the lead, the previous leader's
								// plannings are all dropped at once.
								if (op != selectedOp) {
									// cleanup non-winning scores
									selectedOp.clearPlannings();
								}
								selectedOp = op;
								selectedPlanning = planning;
								// Only keys from i onward are refreshed, because keys before i
								// compared equal and already hold the same values.
								for (int j = i; j < scoreDefs.length; j++) {
									hiScores[j] = planning.getProperty(this.scoreDefs[j].getScoreProperty());
								}
								dominantKey = i;
								// Ties counted so far were against the replaced planning, so the
								// count restarts at zero.
								hiEquivCnt = 0;
							} else {
								dominantKey = Math.max(dominantKey, i);
							}
							break;
						}
						// Reached only when every key compared equal, since any difference breaks
						// out of the loop earlier.
						if (i == scoreDefs.length - 1) {
							hiEquivCnt++;
						}
					}
				}
			}
			// Runs after all of op's plannings have been seen. An operation that never took the
			// lead loses all its plannings, including an operation that has no plannings at all.
			if (op != selectedOp) {
				// cleanup non-winning scores
				op.clearPlannings();
			}
		}

		// Fails when the input was not empty but no operation offered any planning.
		Preconditions.checkState(selectedOp != null, "None of the input operations was planned.");

		// Keeps only the winning planning on the selected operation.
		selectedOp.retainPlanning(selectedPlanning);
		if (hiEquivCnt > 0) {
			log.warn("Found {} operation plannings that scored equivalently as the selected one. Results may vary across MoKoS runs.", hiEquivCnt);
		}
		return Tuple.create(getDefaultSuccessor(), Collections.singleton(selectedOp));
	}

	/**
	 * Every key must be present and Comparable on every planning; otherwise
	 * IllegalArgumentException names the property, the operation and the planning.
	 */
	private void checkScoresValid(Operation op, Operation.OperationPlanning planning) {
		for (MokosScoreDefinition scoreDef : this.scoreDefs) {
			Object score = planning.getProperty(scoreDef.getScoreProperty());
			Preconditions.checkArgument(score != null, "Missing property '%s'. Operation '%s'; planning '%s'.", scoreDef.getScoreProperty(), op, planning);
			Preconditions.checkArgument(score instanceof Comparable, "All scores must implement 'Comparable' interface. '%s' of %s is %s.", scoreDef.getScoreProperty(), planning, score.getClass());
		}
	}
}
