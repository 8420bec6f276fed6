package cz.dalteza.inplan.planning;

/**
 * Planning finished event.
 *
 */
public class PlanningFinishedEvent extends PlanningProgressEvent {

    /** Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor. Initializes source.
     * @param source the updated PlanningAlgorithmSupport.
     */
    public PlanningFinishedEvent(PlanningAlgorithmSupport source) {
        // Inherits the progress snapshot, so the finish event carries the final counters that
        // LoggingListener.onFinish reads.
        super(source);
    }
}
