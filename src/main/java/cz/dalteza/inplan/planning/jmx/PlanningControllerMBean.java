/*
 * Standard MBean interface declaring the cancel and stop management operations.
 */
package cz.dalteza.inplan.planning.jmx;

public interface PlanningControllerMBean {
    public void cancel();
    public void stop();
}
