/*
 * Collects the string keys under which operation scorers record their scores. The class only holds
 * constants and cannot be instantiated.
 */
package cz.dalteza.inplan.planning.mokos;

public class DefaultOperationPropertyKeys {

	public static final String DUE_DATE_SCORE = "due_date_score";

	public static final String MAX_TIME_SCORE = "max_time_score";

	public static final String PRIORITY_SCORE = "priority_score";

	public static final String QTY_SCORE = "qty_score";

	public static final String SAME_REBUILD_SCORE = "same_rebuild_score";

	public static final String TIGHT_DATE_SCORE = "tight_date_score";

	public static final String TIGHT_REBUILD_SCORE = "tight_rebuild_score";

	public static final String WORKPLACE_BASED_SCORE = "workplace_based_score";

	public static final String ID_SCORE = "id_score";

	public static final String END_SCORE = "end_score";

	public static final String WEAK_FIXATION_SCORE = "weak_fix_score";

	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private DefaultOperationPropertyKeys() {
	}

}
