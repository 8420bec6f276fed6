package cz.dalteza.inplan.planning;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.planning.jmx.PlanningController;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.validation.PlanNotValidException;
import cz.dalteza.inplan.validation.ValidationResult;

import java.lang.management.ManagementFactory;

import javax.annotation.Nonnull;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Planning runner. Handles management of a {@link PlanningAlgorithm} which takes a planning unit and
 * modifies its plan.
 *
 */
public abstract class PlanningRunner<T extends PlanningAlgorithm> {

    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(PlanningRunner.class);

    /** True if a new superplan was created. */
    private boolean createdNewSuperplan = false;

    /** Planned superplan. */
    protected Superplan superplan;

    /** The planning algorithm. */
    private T algorithm;

    /** True if JMX controller shall be registered. */
    private boolean registerJmx;

    /**
     * Protected constructor to prevent direct instantiation of the runner.
     */
    protected PlanningRunner() {
    }

    /**
     * Sets the superplan to be planned.
     *
     * @param superplan the superplan to be planned.
     * @throws PlanNotValidException if the submitted plan is not valid for planning.
     */
    public void setSuperplan(Superplan superplan) throws PlanNotValidException {
        // The algorithm is built from the superplan and cached, so the superplan cannot change
        // afterwards.
        Preconditions.checkState(algorithm == null, "cannot set superplan after getPlanningAlgorithm");

        // Validated before it is stored. On failure, the previous superplan stays.
        ValidationResult validationResult = validate(superplan);
        if (!validationResult.isValid()) {
            throw new PlanNotValidException("Submitted plan is not valid for further planning.");
        }
        this.superplan = superplan;
    }

    /**
     * Performs subclass validation of the submitted superplan. Primarily validates whether the superplan has all
     * information required by this particular planning algorithm implementation. Informational validation and
     * error fixing validation is not expected to be performed here but in subclass runner UI.
     *
     * @param superplan the superplan to validate.
     * @return validation result.
     */
    protected abstract ValidationResult validate(Superplan superplan);

    /**
     * Returns the superplan being planned.
     *
     * @return the superplan being planned.
     */
    public Superplan getSuperplan() {
        return superplan;
    }

    /**
     * Returns true if the algorithm had to create a new superplan upon running.
     *
     * @return true if the algorithm had to create a new superplan upon running.
     */
    public boolean hasCreatedNewSuperplan() {
        return createdNewSuperplan;
    }

    /**
     * Called by the algorithm when a new superplan was created.
     *
     * @param superplan the newly created superplan being planned.
     */
    protected void setNewSuperplan(Superplan superplan) {
        // Called by the algorithm itself, so this skips both validation and the check on an
        // existing algorithm.
        this.superplan = superplan;
        createdNewSuperplan = true;
    }

    /**
     * Checks whether the PlanningController JMX bean should be registered upon running the planning algorithm.
     *
     * @return true if the PlanningController JMX bean should be registered upon running the planning algorithm.
     */
    public boolean isRegisterJmx() {
        return registerJmx;
    }

    /**
     * Sets whether the PlanningController JMX bean should be registered upon running the planning algorithm.
     *
     * @param registerJmx true if the PlanningController JMX bean should be registered upon running the planning
     *                    algorithm.
     */
    public void setRegisterJmx(boolean registerJmx) {
        this.registerJmx = registerJmx;
    }

    /**
     * Creates the planning algorithm.
     *
     * @return the planning algorithm. Must not be null.
     */
    @Nonnull
    protected abstract T createPlanningAlgorithm();

    /**
     * Gets or creates the planning algorithm. Throws an exception if a superplan was not set.
     * Null-value of the planning algorithm returned by the implementation is raised as an exception,
     * indicating a error in the runner implementation.<br>
     * The method is intended to be used by tests to obtain the planning algorithm for assertions.
     *
     * @return the planning algorithm. Never null.
     */
    @Nonnull
    @VisibleForTesting
    public T getPlanningAlgorithm() {
        // Checked on every call, including when a cached algorithm exists.
        Preconditions.checkState(superplan != null, "Superplan must be set in %s.", getClass().getSimpleName());
        // Created lazily once. Every later call, and thus the controller and the JMX bean, refers
        // to the same instance.
        if (algorithm != null) {
            return algorithm;
        }

        algorithm = createPlanningAlgorithm();
        Preconditions.checkState(algorithm != null, "Planning algorithm cannot be null.");

        return algorithm;
    }

    /**
     * Gets the planning algorithm control object.
     *
     * @return PlanningAlgorithmController for the planning algorithm.
     */
    public PlanningAlgorithmController getPlanningAlgorithmController() {
        // Creates the algorithm if needed, which freezes the superplan and needs it already set.
        return getPlanningAlgorithm().getPlanningAlgorithmSupport();
    }

    /**
     * Main run method.
     */
    public final void run() {
        // JMX problems only log a warning; planning runs regardless.
        ObjectName mcName = null;
        if (registerJmx) {
            try {
                // The name is fixed, so only one registered runner can exist per JVM. A second
                // concurrent run gets InstanceAlreadyExistsException and proceeds without JMX.
                mcName = new ObjectName("cz.dalteza.inplan.planning.jmx:type=PlanningController");
                // This creates the algorithm, so with JMX enabled a missing superplan fails here
                // with an uncaught IllegalStateException.
                ManagementFactory.getPlatformMBeanServer()
                        .registerMBean(new PlanningController(getPlanningAlgorithmController()), mcName);
            } catch (MalformedObjectNameException | InstanceAlreadyExistsException | NotCompliantMBeanException |
                    MBeanRegistrationException e) {
                log.warn("Cannot register JMX controller. {}", e.getMessage());
                // Cleared so the unregister step is skipped for a bean that was never registered.
                mcName = null;
            }
        }

        doRun();

        // Unregisters only what this run registered.
        if (mcName != null) {
            try {
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(mcName);
            } catch (MBeanRegistrationException | InstanceNotFoundException e) {
                log.warn("Cannot unregister JMX controller. {}", e.getMessage());
            }
        }
    }

    /**
     * Method that performs the actual run. Called from the final run method;
     */
    protected abstract void doRun();
}
