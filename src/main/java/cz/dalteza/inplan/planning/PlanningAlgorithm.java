package cz.dalteza.inplan.planning;

/**
 * Planning algorithm. Planning algorithms do not contain an algorithm itself. They are just containers
 * for planning algorithm logic, a Superplan and a {@link PlanningAlgorithmSupport}.
 *
 */
public interface PlanningAlgorithm {
    /**
     * Returns the PlanningAlgorithmSupport associated with the algorithm.
     * @return PlanningAlgorithmSupport.
     * @see PlanningAlgorithmSupport
     */
    PlanningAlgorithmSupport getPlanningAlgorithmSupport();
}
