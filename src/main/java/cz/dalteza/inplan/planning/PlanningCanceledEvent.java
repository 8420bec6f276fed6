package cz.dalteza.inplan.planning;

/**
 * Planning canceled event.
 *
 */
public class PlanningCanceledEvent extends PlanningEvent {

    /** Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor. Initializes source.
     * @param source the updated PlanningAlgorithmSupport.
     */
    public PlanningCanceledEvent(PlanningAlgorithmSupport source) {
        // Carries no progress data; listeners needing state read it from the source.
        super(source);
    }
}
