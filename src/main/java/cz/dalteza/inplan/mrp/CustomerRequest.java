package cz.dalteza.inplan.mrp;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.util.Localizer;

/**
 * Declares customer qty of material on a certain time. Its StoreActivity always has
 * qty less than 0.
 */
public class CustomerRequest extends MaterialRequest {
    /**
     * ACTIVE maps to StoreType.INPLAN_ACTUAL and INACTIVE to StoreType.INPLAN_POSSIBLE, via
     * getStoreType.
     */
    public enum State {
        /**
         * This is the normal state.
         * CR is mapped to the StoreArea with type INPLAN_ACTUAL.
         */
        ACTIVE,

        /**
         * In this state, the CR StoreActivity is inactive and will not impact the mats on store.
         * It is NOT permanently discarded though.
         * CR is mapped to the StoreArea with type INPLAN_POSSIBLE.
         */
        INACTIVE;

        @Override
        public String toString() {
            switch (this) {
                case ACTIVE:
                    return Localizer.getString("customer_request.state.active");
                case INACTIVE:
                    return Localizer.getString("customer_request.state.inactive");
                default:
                    throw new IllegalStateException();
            }
        }
    }

    private State state;
    private int priority;

    public CustomerRequest(String id, Material material, long dueDate, double qty, int priority) {
        // Demand is stored as a negative store quantity, e.g. qty 5 becomes -5. Java requires the
        // super call first, so the checks below run after it.
        super(id, dueDate, material, -qty);
        Preconditions.checkArgument(qty > 0, "Quantity of CustomerRequset must be positive.");
        Preconditions.checkArgument(priority >= 1 && priority <= 10, "Priority of CustomerRequest must be between 1 and 10.");

        this.priority = priority;
        this.state = State.ACTIVE;
    }

    /**
     * Creates a new customer request with an initial state.
     */
    public CustomerRequest(String id, Material material, long dueDate, double qty, int priority, State state) {
        this(id, material, dueDate, qty, priority);
        this.state = state;
        // The one-argument constructor set the type for ACTIVE; it must follow the given state.
        this.storeAct.setType(getStoreType(state));
    }

    @Override
    public double getQty() {
        // Undoes the negation, so callers always see a positive qty.
        return -(getStoreActivity().getQty());
    }

    @Override
    public void setQty(double qty) {
        Preconditions.checkArgument(qty > 0, "Quantity of CustomerRequset must be positive.");
        setSaQty(-qty);
    }

    public boolean isRequestsProduction() {
        return getMaterial() instanceof Product;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Unlike the constructor, this does not check the 1..10 range.
        this.priority = priority;
    }

    public State getState() {
        return state;
    }

    /**
     * Changes the CR state and updates its corresponding StoreActivity.
     */
    public void setState(State state) {
        Preconditions.checkNotNull(state);

        // The plan is read before the SA is detached, and the type changes only while the SA is
        // out of the plan.
        Plan plan = storeAct.getPlan();

        removeSaFromPlan();
        this.storeAct.setType(getStoreType(state));
        this.state = state;
        addSaToPlan(plan);
    }

    @Override
    public String toString() {
        return "CustomerRequest(" + getId() + ", " + getMaterial().getName() + ", " + getTime() + ", " + getQty() + ")";
    }

    private static StoreType getStoreType(State state) {
        switch (state) {
            case ACTIVE:
                return StoreType.INPLAN_ACTUAL;
            case INACTIVE:
                return StoreType.INPLAN_POSSIBLE;
            default:
                throw new IllegalStateException();
        }
    }

}
