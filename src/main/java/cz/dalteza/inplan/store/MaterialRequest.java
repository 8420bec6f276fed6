package cz.dalteza.inplan.store;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.property.PropertySupport;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Identifiable;
import cz.dalteza.inplan.util.UserSelectable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * MaterialRequest is general requirement for material of given quantity at given time
 * An order of fabrication of component type with given ID would be implemented as MR
 */
public abstract class MaterialRequest implements StoreActivityOwner, TransactionStoreActivityTarget, UserSelectable, Propertized, Identifiable {
    /**
     * General unique identification of the object. The getId method must return a string
     * representation of this field.
     */
    private final String id;
    /**
     * The only store activity of this request. It is created in the constructor and never
     * replaced, so storeActList always holds exactly this object.
     */
    protected InPlanMatReqStoreActivity storeAct;
    private List<InPlanMatReqStoreActivity> storeActList;
    private boolean userSelected = false;
    /**
     * running quantity offset
     */
    private double qtyOffset = 0;
    private long timeOffset = 0;
    /**
     * Supports properties for this object.
     */
    private PropertySupport propertySupport;

    /**
     * Throws NullPointerException for a null id or material, and IllegalArgumentException for a
     * time that GeneralizedRequest rejects. The store activity is created in INPLAN_ACTUAL with
     * this request as owner and is not added to any plan.
     */
    public MaterialRequest(String id, long time, Material material, double saQty) {
        Preconditions.checkNotNull(id, "ID of material request cannot be null.");
        Preconditions.checkNotNull(material, "Material in material request cannot be null.");
        Preconditions.checkArgument(GeneralizedRequest.isDateValid(time), "Time of material request must be valid.");
        this.id = id;
        this.storeAct = new InPlanMatReqStoreActivity(StoreType.INPLAN_ACTUAL, time, material, saQty, this);
        this.storeActList = Collections.singletonList(this.storeAct);
        this.propertySupport = new PropertySupport();
    }

    public InPlanStoreActivity getStoreActivity() {
        return storeAct;
    }

    @java.lang.Override
    @Nonnull
    public String getId() {
        return id;
    }

    public Material getMaterial() {
        return storeAct.getMaterial();
    }

    public abstract double getQty();

    public abstract void setQty(double qty);

    /**
     * WARNING: qty should be always positive
     * @param qty positive quantity of the associated store activity
     */
    protected void setSaQty(double qty) {
        qtyOffset = 0; // update basis due to user change
        // The plan is read before removal so the activity can be re-added to the same plan
        // afterwards. It leaves the plan while its quantity changes, so the plan never holds it
        // under the old quantity.
        Plan plan = getPlan();
        removeSaFromPlan();
        storeAct.setQty(qty);
        addSaToPlan(plan);
    }

    public double getQtyOffset() {
        return qtyOffset;
    }

    public void setQtyOffset(double offset) {
        // Only the difference from the previous offset is applied. With qty 10 and offset 0,
        // setQtyOffset(3) gives 13; a later setQtyOffset(5) gives 13 + 5 - 3 = 15.
        setQty(getQty() + offset - qtyOffset);
        // Assigned after setQty, so a reset to 0 by setSaQty during that call does not persist.
        qtyOffset = offset;
    }

    /**
     * Sets value of quantity offset but does not change anything other
     * It is used when the quantity itself was set somehow but we need to set quantityOffset
     * to same value
     */
    public void setQtyOffsetOnly(double offset) {
        qtyOffset = offset;
    }

    /**
     * Sets value of time offset but does not change anything other
     * It is used when the time itself was set somehow but we need to set timeOffset
     * to same value
     */
    public void setTimeOffsetOnly(long offset) {
        timeOffset = offset;
    }

    /**
     * Sets quantity and updates the quantity offset.
     * @param qty new quantity
     */
    public void setQtyWithOffset(double qty) {
        // The offset is measured from the current quantity and replaces the old offset. With qty
        // 10, setQtyWithOffset(12) sets the offset to 2, whatever it was before.
        double offset = qty - getQty();
        setQty(qty);
        qtyOffset = offset;
    }

    /**
     * Sets absolute time and updates the time offset.
     * @param time new time
     */
    public void setTimeWithOffset(long time) {
        // Same as setQtyWithOffset: a time 100 moved to 160 gives timeOffset 60.
        long offset = time - getTime();
        setTime(time);
        timeOffset = offset;
    }

    public long getTime() {
        return storeAct.getTime();
    }

    public void setTime(long time) {
        timeOffset = 0; // update basis due to user change
        Plan plan = getPlan();
        removeSaFromPlan();
        storeAct.setTime(time);
        addSaToPlan(plan);
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long offset) {
        // Applies only the change of offset. With time 1000 and offset 0, setTimeOffset(50) gives
        // 1050; then setTimeOffset(20) gives 1020.
        setTime(getTime() + offset - timeOffset);
        timeOffset = offset;
    }

    /**
     * @return assigned plan or null
     */
    public Plan getPlan() {
        return storeAct.getPlan();
    }

    @Override
    public void setPlan(Plan plan) {
        // Removing first keeps the activity out of two plans at once. A null plan just detaches
        // it.
        removeSaFromPlan();
        addSaToPlan(plan);
    }

    protected void removeSaFromPlan() {
        Plan plan = storeAct.getPlan();
        if (plan != null) {
            plan.removeActivity(this.storeAct);
        }
    }

    protected void addSaToPlan(Plan plan) {
        if (plan != null) {
            plan.addActivity(this.storeAct);
        }
    }

    @Override
    public List<InPlanMatReqStoreActivity> getStoreActivities() {
        return storeActList;
    }

    @Override
    public boolean isUserSelected() {
        return userSelected;
    }

    @Override
    public void setUserSelected(boolean selected) {
        userSelected = selected;
    }

    @Override
    public void setProperties(Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions pds) {
        propertySupport.setProperties(getClass(), properties, pds);
    }

    @Override
    public void resetProperties(@Nonnull Map<PropertyDefinition, Object> properties) {
        propertySupport.resetProperties(getClass(), properties);
    }

    @Override
    public void setProperty(@Nonnull PropertyDefinition pd, Object value) {
        propertySupport.setProperty(getClass(), pd, value);
    }

    @Override
    public Object getProperty(@Nonnull String name) {
        return propertySupport.getProperty(name);
    }

    @Override
    public Object getProperty(@Nonnull PropertyDefinition def) {
        return propertySupport.getProperty(getClass(), def);
    }

    @Override
    @Nonnull
    public Map<PropertyDefinition, Object> getProperties() {
        return propertySupport.getProperties();
    }
}
