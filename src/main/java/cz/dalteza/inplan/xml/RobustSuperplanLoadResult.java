package cz.dalteza.inplan.xml;

import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.ResultWithProblems;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.List;

/**
 * Result of a robust superplan deserialization.
 *
 * In addition to the superplan it also contains superplan's seralization problems
 */
public class RobustSuperplanLoadResult extends ResultWithProblems<Superplan> {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected, so instances come from this package or subclasses; problems found while loading
	 * travel with the superplan rather than aborting the load.
	 */
	protected RobustSuperplanLoadResult(Superplan superplan, List<Problem> problems) {
		super(superplan, problems);
	}

	/**
	 * Returns the deserialized superplan.
	 */
	public Superplan getSuperplan() {
		// Same object as getResult(), under a superplan-specific name.
		return getResult();
	}
}
