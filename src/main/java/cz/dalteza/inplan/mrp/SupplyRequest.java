/*
 * Represents a supply request for a material: a material request whose quantity is kept in its
 * store activity and whose state decides which store type that activity is filed under. Both the
 * constructor and setState derive the store type from the state through getStoreType, so the state
 * and the activity type stay in step. Changing the state takes the activity out of its plan and
 * puts it back.
 */
package cz.dalteza.inplan.mrp;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.util.Localizer;

public class SupplyRequest extends MaterialRequest {

    /**
     * Lifecycle state of the request; only INACTIVE moves the store activity to a different store
     * type.
     */
    public static enum State {
        PROPOSED, CONFIRMED, CANCEL_PROPOSAL, VIRTUAL, INACTIVE;

        @Override
        public String toString() {
            // Each constant maps to its own localizer key; the default branch cannot be reached
            // while the switch lists all five constants.
            switch (this) {
                case PROPOSED:
                    return Localizer.getString("supply_request.state.proposed");
                case CONFIRMED:
                    return Localizer.getString("supply_request.state.confirmed");
                case CANCEL_PROPOSAL:
                    return Localizer.getString("supply_request.state.cancel_proposal");
                case VIRTUAL:
                    return Localizer.getString("supply_request.state.virtual");
                case INACTIVE:
                    return Localizer.getString("supply_request.state.inactive");
                default:
                    throw new IllegalStateException();
            }
        }
    }

    private State state;

    public SupplyRequest(String id, Material material, long time, double qty) {
        this(id, material, time, qty, State.PROPOSED);
    }

    public SupplyRequest(String id, Material material, long time, double qty, State state) {
        super(id, time, material, qty);
        // Runs after the superclass constructor, which has already received the quantity; zero or
        // negative throws IllegalArgumentException.
        Preconditions.checkArgument(qty > 0, "Quantity of SupplyRequset must be positive.");
        this.state = state;
        // A null state is not checked here and fails in getStoreType with a NullPointerException
        // from the switch.
        storeAct.setType(getStoreType(state));
    }

    @Override
    public double getQty() {
        return getStoreActivity().getQty();
    }

    @Override
    public void setQty(double qty) {
        // Zero or negative quantities are rejected before the store activity is touched.
        Preconditions.checkArgument(qty > 0, "Quantity of CustomerRequset must be positive.");
        setSaQty(qty);
    }

    @Override
    public String toString() {
        return "SupplyRequest(" + getId() + ", " + getMaterial().getName() + ", " + getTime() + ", " + getQty() + ")";
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        Preconditions.checkNotNull(state);

        // The plan is saved first so the activity returns to the same plan, and its type is
        // switched only while it is out of that plan.
        Plan p = storeAct.getPlan();
        removeSaFromPlan();
        storeAct.setType(getStoreType(state));
        this.state = state;  // TODO Je tady toto prirazeni supply requestu vubec slusne? Proc?
        addSaToPlan(p);
    }

    /**
     * Jaky typ doby na sklade odpovida danemu stavu supply requestu.
     */
    private static StoreType getStoreType(State state) {
        switch (state) {
            case PROPOSED:
            case CONFIRMED:
            case CANCEL_PROPOSAL:
            case VIRTUAL:
                return StoreType.INPLAN_ACTUAL;
            case INACTIVE:
                return StoreType.INPLAN_POSSIBLE;
            default:
                // Impossible.
                throw new IllegalStateException();
        }
    }
}
