package cz.dalteza.inplan.planning;

/**
 * Adapter with empty implementation of PlanningListener. Applications should subclass this and implement the
 * actual methods.
 *
 */
public abstract class PlanningAdapter implements PlanningListener {

    /**
     * Every callback is empty, so a subclass overrides only the events it needs.
     */
    @Override
    public void onCancel(PlanningCanceledEvent e) {
    }

    @Override
    public void onProgress(PlanningProgressEvent e) {
    }

    @Override
    public void onFinish(PlanningFinishedEvent e) {
    }

}
