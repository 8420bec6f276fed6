package cz.dalteza.inplan.superplan.evaluation;

/**
 * Enumeration that names objective functions that Superplan evaluation can evaluate.
 *
 */
public enum ObjectiveFunction {

	/**
	 * Sum of lateness past due date; early completion counts as zero.
	 */
	TOTAL_TARDINESS,

	FLOWTIME,

	MAKESPAN
}
