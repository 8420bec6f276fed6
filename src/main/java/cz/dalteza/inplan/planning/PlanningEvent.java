package cz.dalteza.inplan.planning;

import java.util.EventObject;

/**
* Superclass of planning algorithm events.
*
*/
public abstract class PlanningEvent extends EventObject {

    /** Serial Version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor. Initializes source.
     * @param source the updated PlanningAlgorithmSupport.
     */
    public PlanningEvent(PlanningAlgorithmSupport source) {
        // Only a PlanningAlgorithmSupport is accepted, so getSource() can always be cast to it.
        // EventObject rejects a null source.
        super(source);
    }
}
