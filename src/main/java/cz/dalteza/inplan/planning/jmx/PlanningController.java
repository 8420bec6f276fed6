/*
 * Exposes a planning algorithm controller's cancel and stop as JMX operations, passing each call
 * straight to the wrapped controller, which must not be null.
 */
package cz.dalteza.inplan.planning.jmx;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.planning.PlanningAlgorithmController;

public class PlanningController implements PlanningControllerMBean {
    private final PlanningAlgorithmController pac;

    public PlanningController(PlanningAlgorithmController pac) {
        this.pac = Preconditions.checkNotNull(pac);
    }

    @Override
    public void cancel() {
        pac.cancel();
    }

    @Override
    public void stop() {
        pac.stop();
    }
}
