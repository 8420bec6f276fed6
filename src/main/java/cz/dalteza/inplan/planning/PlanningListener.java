package cz.dalteza.inplan.planning;

import java.util.EventListener;

/**
 * Planning algorithm event listener.
 *
 */
public interface PlanningListener extends EventListener {

    /**
     * Plannig canceled event processing method.
     * @param e   The PlanningCanceledEvent.
     */
    void onCancel(PlanningCanceledEvent e);

    /**
     * Plannig progress event processing method.
     * @param e   The PlanningProgressEvent.
     */
    void onProgress(PlanningProgressEvent e);

    /**
     * Planning finished event processing method.
     * @param e   The PlanningFinishedEvent.
     */
    void onFinish(PlanningFinishedEvent e);

}
