package cz.dalteza.inplan.store;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.Localizer;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * StoreActivity represents a single activity of incoming/outgoing part (with given quantity) 
 * at given position/deadline in time to/from given store.
 */
public abstract class StoreActivity extends Activity {
    /**
     * Type of the store activity refers to the store schedule where it should be scheduled.
     */
    private StoreType storeType;

    /**
     * Reference to the material type.
     */
    private Material material;

    /**
     * Quantity used in this store activity. It must be positive number for input activity 
     * and negative number for output ones.
     */
    private double qty;

    /**
     * Creates activity with quantity for given material in given time.
     * 
     * @param type
     *            type of the store activity refers to the store schedule where it should be scheduled
     * @param time
     *            scheduled valid time
     * @param material
     *            material which is the subject of the store activity
     * @param qty
     *            quantity of material that flows in given time
     */
    public StoreActivity(StoreType type, long time, Material material, double qty) {
        // The quantity passes through setQty, so 0 is rejected.
        super();
        if (material == null) {
            throw new IllegalArgumentException("Material in StoreActivity must not be null.");
        }
        if (type == null) {
            throw new IllegalArgumentException("Type in StoreActivity must not be null.");
        }
        this.storeType = type;
        this.material = material;
        setQty(qty);
        // setTime calls getTime first, which relies on a fresh Activity having equal start and
        // end.
        setTime(time);
    }

    /**
     * The quantity is copied straight from an already validated activity, skipping the zero check.
     */
    protected StoreActivity(StoreActivity other) {
        this.storeType = other.storeType;
        this.material = other.material;
        this.qty = other.qty;
        setTime(other.start);
    }

    /**
     * Returns the time of the SA; start and end must be equal.
     */
    public long getTime() {
        // Throws IllegalStateException once start and end differ, so setStartEnd must not be used
        // with different values here.
        if (getStart() == getEnd()) { // user sanity check
            return getStart();
        } else {
            throw new IllegalStateException("If using get/setTime then setStart/End should not be used separately.");
        }
    }

    /**
     * Sets time to both start and end.
     * 
     * @param time to set
     */
    public void setTime(long time) {
        // setStartEnd runs only when the time actually changes.
        if (time != getTime()) {
            setStartEnd(time, time);
        }
    }

    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    /**
     * Quantity is stored as signed but gui manipulates them as absolute
     * values so we provide this method.
     */
    public double getAbsQty() {
        return Math.abs(qty);
    }

    /**
     * Sets quantity that must not 0 since this would be pointless store activity.
     * 
     * @param qty
     *            new quantity for the kind of the store activity
     */
    public void setQty(double qty) {
        // The sign gives the direction: positive for incoming, negative for outgoing.
        if (qty == 0) {
            throw new IllegalArgumentException("Store activity quantity must not be 0");
        }
        this.qty = qty;
    }

    /**
     * @return type of the store schedule where this activity is scheduled.
     */
    public StoreType getStoreType() {
        return storeType;
    }

    /**
     * preSetPlan and postSetPlan find the schedule by the current type. A type changed while the
     * activity is in a plan makes removal look in the new type's schedule.
     */
    public void setType(StoreType type) {
        this.storeType = type;
    }

    public double getQty() {
        return qty;
    }

    public abstract Object getOriginator();

    @Override
    protected void preSetPlan() {
        // Detaches the activity from the old plan's store schedule for its type.
        Plan oldPlan = getPlan();
        if (oldPlan != null) {
            oldPlan.getStoreSchedule(getStoreType()).removeActivity(this);
        }
    }

    @Override
    protected void postSetPlan() {
        Plan plan = getPlan();
        if (plan != null) {
            // Registers the activity in the new plan's schedule matching its store type.
            plan.getStoreSchedule(getStoreType()).addActivity(this);
        }
    }

    @Override
    public final String toString() {
        Object otime;
        // convertDatesInToString chooses a readable Date over raw milliseconds.
        if (convertDatesInToString) {
            otime = new Date(getTime());
        } else {
            otime = getTime();
        } 
        // This method is final; subclasses add fields through toStringAdditional.
        return String.format("%s(time=%s, st=%s, mat=%s, q=%f%s)", this.getClass().getSimpleName(), otime, storeType, material, getQty(), toStringAdditional());
    }

    protected String toStringAdditional() {
        return "";
    }

    public static Comparator<StoreActivity> timeQtyRevComparator() {
        return TIME_QTY_REV_COMPARATOR;
    }

    /**
     * Sorts store activities by time ascending and, at the same time, by quantity
     * descending so that incoming activities come before outgoing ones.
     */
    private static final Comparator<StoreActivity> TIME_QTY_REV_COMPARATOR = (o1, o2) -> {
        // At equal times the larger quantity comes first, so +5 sorts before -3.
        int res = Comparators.compare(o1.getTime(), o2.getTime());
        if (res == 0) {
            res = Comparators.compare(o2.getQty(), o1.getQty());
        }
        return res;
    };

    public static String getStoreActivityDetail(StoreActivity sa, NumberFormat numberFormat, boolean showTime, boolean showAmount) {
        StringBuilder sb = new StringBuilder(512);
        appendStoreActivityDetail(sa, numberFormat, showTime, showAmount, sb);
        return sb.toString();
    }

    public static void appendStoreActivityDetail(StoreActivity sa, NumberFormat numberFormat, boolean showTime, boolean showAmount, StringBuilder sb) {
        // The label carries the direction, so the amount below is shown as an absolute value.
        if (sa.getQty() < 0) {
            sb.append(Localizer.getString("timepanel.store_item_renderer.allocation"));
        } else {
            sb.append(Localizer.getString("timepanel.store_item_renderer.lay_in"));
        }

        if (showTime) {
            sb.append(' ');
            sb.append(Formatter.formatShortDateTime(sa.getTime()));
        }
        if (showAmount) {
            sb.append("   ");
            sb.append(numberFormat.format(sa.getAbsQty()));
        } else {
            // Without an amount, a colon separates the label from the owner text.
            sb.append(":");
        }
        if (sa instanceof TransactionStoreActivity) {
            TransactionStoreActivityTarget target = ((TransactionStoreActivity) sa).getTarget();
            sb.append(" ");
            // Other transaction targets append only the space.
            if (target instanceof GeneralizedOrderRequest) {
                sb.append(Localizer.getString("timepanel.store_item_renderer.tx_gor", ((GeneralizedOrderRequest) target).getId()));
            }
        } else if (sa instanceof InPlanStoreActivity) {
            // in plantune case the owner can be ActionActivity, RebuildActivity,
            // GeneralizedActionRequest, GeneralizedOrderRequest, CustomerRequest or SupplyRequest
            StoreActivityOwner owner = ((InPlanStoreActivity)sa).getOwner();
            sb.append(" ");
            if (owner instanceof ActionActivity) {
                ActionActivity aa = (ActionActivity)owner;
                sb.append(Localizer.getString("timepanel.store_item_renderer.ipsa_aa",
                                              aa.getAction().getName(),
                                              ProductionTreeAlgorithms.getFarthestGor(aa).getId()));
            } else if (owner instanceof RebuildActivity) {
                RebuildActivity ra = (RebuildActivity)owner;
                sb.append(Localizer.getString("timepanel.store_item_renderer.ipsa_ra", ra.getToType().getName()));
            } else if (owner instanceof GeneralizedActionRequest) {
                GeneralizedActionRequest gar = (GeneralizedActionRequest)owner;
                // A positive GAR activity is an output of the action and uses its own text key.
                if (sa.getQty() > 0) {
                    sb.append(Localizer.getString("timepanel.store_item_renderer.ipsa_gar_pos",
                                                  gar.getAction().getName(),
                                                  ProductionTreeAlgorithms.getFarthestGor(gar).getId()));
                } else {
                    sb.append(Localizer.getString("timepanel.store_item_renderer.ipsa_gar",
                                                  gar.getAction().getName(),
                                                  ProductionTreeAlgorithms.getFarthestGor(gar).getId()));
                }
            } else if (owner instanceof GeneralizedOrderRequest) {
                GeneralizedOrderRequest gor = (GeneralizedOrderRequest)owner;
                sb.append(Localizer.getString("timepanel.store_item_renderer.ipsa_gor", gor.getId()));
            } else if (owner instanceof CustomerRequest) {
                CustomerRequest cr = (CustomerRequest)owner;
                sb.append(Localizer.getString("timepanel.store_item_renderer.ipsa_custreq", cr.getId()));
            } else if (owner instanceof SupplyRequest) {
                SupplyRequest sr = (SupplyRequest)owner;
                sb.append(Localizer.getString("timepanel.store_item_renderer.ipsa_supreq", sr.getId()));
            } else {
                // Every new owner type needs a branch here, or rendering throws.
                throw new IllegalStateException("Unexpected store activity owner in " + sa);
            }
        } else if (sa instanceof ExternalStoreActivity) {
            // A null description appends nothing.
            if (((ExternalStoreActivity)sa).getDescription() != null) {
                sb.append(" ");
                sb.append(((ExternalStoreActivity)sa).getDescription());
            }
        } else {
            // Each new StoreActivity subclass needs a branch here.
            throw new IllegalStateException("Unknown kind of store activity " + sa);
        }
    }
}
