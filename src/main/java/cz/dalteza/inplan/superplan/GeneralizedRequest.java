package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.property.PropertySupport;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

/**
 * Generalized request as a representation of all represented requests.
 */
public abstract class GeneralizedRequest implements ProductionTreeNode, Propertized {

	/**
	 * Marker for an unset date. A large negative number is used, distinct from Long.MIN_VALUE
	 * and Long.MAX_VALUE, so those remain available for other values.
	 */
	public static final long UNSET_DATE = Long.MIN_VALUE + 100;
	
	/**
	 * Null for a root node; childChanged and setOutOfPlanQty stop passing changes upward when it
	 * is null.
	 */
	private ProductionTreeNode parent;

	/**
	 * Summary value: time, when first activity in PTN under this GeneralizedRequest starts.
	 */
	private long startDate = Long.MAX_VALUE;

	/**
	 * Summary value: time, when last activity in PTN under this GeneralizedRequest can end.
	 */
	private long endDate = Long.MIN_VALUE;

	/**
	 * Summary value: Sum of plannedDuration from all children.
	 */
	private long plannedDuration;

	/**
	 * Summary value: total directly requested quantity (sum of all children's request's data + my informal amout)
	 */
	private double totalRequestedQty;

	/**
	 * Informal value: What was initially requested from outside, expected tobe completed by the end of the planning period.
	 */
	private double requestedQty;
	
	/**
	 * Informal value: How much is already production completed.
	 */
	private double completedQty;	
	
	/**
	 * Informal value: How much is already in plan.
	 */
	private double inPlanQty;

	/**
	 * Informal value; How much is planned, but not initially requested.
	 */
	private double outOfPlanQty;
	
	/**
	 * Summary value: total already completed quantity (sum of all children's request's completed data + my completed data)
	 */
	private double totalCompletedQty;

	/**
	 * Summary value: total already planned quantity.
	 */
	private double totalPlannedQty;
	
	/**
	 * Computed as totalPlannedQty/totalRequestedQty.
	 */
	public double getPlannedRatio() {
		// Returns NaN for 0/0, and infinity when only totalRequestedQty is 0; nothing here guards
		// the division.
		return getTotalPlannedQty() / getTotalRequestedQty();
	}
	
	@Getter @Setter
	private String description;

	private long releaseDate;
	
	/**
	 * Planned delivery time.
	 */
	private long dueDate;
	
	public ProductionTreeNode getParent() {
		return parent;
	}
	
	/**
	 * Summary fields keep their defaults: startDate Long.MAX_VALUE and endDate Long.MIN_VALUE.
	 * isDateValid rejects both until updateStartEnd replaces them.
	 */
	protected GeneralizedRequest(double requestedQty, long releaseDate, long dueDate) {
		this.releaseDate = releaseDate;
		this.dueDate = dueDate;
		this.requestedQty= requestedQty;
		this.inPlanQty = 0;
		this.outOfPlanQty = 0;
		this.completedQty = 0;
		this.description = "";
		propertySupport = new PropertySupport();
	}

	/**
	 * Returns due date for this request.
	 */
    public long getDueDate() {
        return this.dueDate;
    }

    /**
     * Indicates if the dueDate is unset.
     */
    public boolean isDueDateUnset() {
        // Compares only against UNSET_DATE; Long.MIN_VALUE and Long.MAX_VALUE count as set here,
        // unlike in isDateValid.
        return dueDate == UNSET_DATE;
    }

    /**
     * Sets the dueDate. Does not invoke any PTN update.
     */
    public void unsafeSetDueDate(long value) {
        dueDate = value;
    }

    /**
     * Returns date of a release for this request
     */
    public long getReleaseDate() {
        return this.releaseDate;
    }

    /**
     * Sets the releaseDate. Does not invoke any PTN update.
     */
    public void unsafeSetReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * Indicates if the releaseDate is unset.
     */
    public boolean isReleaseDateUnset() {
        return releaseDate == UNSET_DATE;
    }

    public double getAmount() {
		// Remaining quantity, clamped at 0 when more is planned than requested: requested 10, in
		// plan 4, out of plan 8 gives 0, not -2.
		double retVal = getRequestedQty() - getPlannedQty();
		if (retVal < 0)
			return 0.0;
		else
			return retVal;
	}

	public long getStartDate() {
		return startDate;
	}

	public long getEndDate() {
		return endDate;
	}

    protected void unsafeSetStartDate(long startDate) {
		this.startDate = startDate;
	}

    protected void unsafeSetEndDate(long endDate) {
		this.endDate = endDate;
	}
	
	public double getRequestedQty() {
		return requestedQty;
	}

	public void unsafeSetRequestedQty(double d) {
		this.requestedQty = d;
	}
	
	public double getPlannedQty() {
		// Planned quantity includes both in-plan and out-of-plan quantity.
		return getInPlanQty() + getOutOfPlanQty();
	}

	public double getInPlanQty() {
		return inPlanQty;
	}
	
	public double getOutOfPlanQty() {
		return outOfPlanQty;
	}

	public double getCompletedQty() {
		return completedQty;
	}
	
	public void setCompletedQty(double completedQty) {
		this.completedQty = completedQty;
	}
	
	public void unsafeSetInPlanQty(double d) {
		this.inPlanQty = d;
	}

	public long getPlannedDuration() {
		return this.plannedDuration;
	}

    protected void unsafeSetPlannedDuration(long plannedDuration) {
		this.plannedDuration = plannedDuration;
	}

	public double getTotalRequestedQty() {
		return totalRequestedQty;
	}

	protected void unsafeSetTotalRequestedQty(double totalRequestedQty) {
		this.totalRequestedQty = totalRequestedQty;
	}
	
	public double getTotalCompletedQty() {
		return totalCompletedQty;
	}
	
	protected void unsafeSetTotalCompletedQty(double totalCompletedQty) {
		this.totalCompletedQty = totalCompletedQty;
	}
	
	public double getTotalPlannedQty() {
		return totalPlannedQty;
	}
	
	protected void unsafeSetTotalPlannedQty(double totalPlannedQty) {
		this.totalPlannedQty = totalPlannedQty;
	}

	@Override
	public void unsafeSetParent(ProductionTreeNode parent) {
		this.parent = parent;
	}
	
	public void unsafeSetOutOfPlanQty(double unplannedQty) {
		this.outOfPlanQty = unplannedQty;
	}

	/**
	 * Overwrites totalPlannedQty with this node's own planned quantity only, then notifies the
	 * parent so ancestors recompute.
	 */
	public void setOutOfPlanQty(double unplannedQty) {
		unsafeSetOutOfPlanQty(unplannedQty);
		unsafeSetTotalPlannedQty(getPlannedQty());
		if (getParent() != null)
			getParent().childChanged(this);
	}

	public abstract void updateStartEnd();

	public abstract void updateSummaryData();

	/**
	 * Summary data is refreshed before start/end. The call then climbs to the root, so every
	 * ancestor recomputes once per change.
	 */
	public void childChanged(ProductionTreeNode child) {
		updateSummaryData();
		updateStartEnd();
		if (getParent() != null)
			getParent().childChanged(this);
	}

    public static boolean isDateValid(final long time) {
		// Rejects the unset marker and both extremes; the extremes are the initial startDate and
		// endDate.
		return time != GeneralizedRequest.UNSET_DATE && time != Long.MIN_VALUE && time != Long.MAX_VALUE;
    }

	///////////////////
	// Properties...
	
	private PropertySupport propertySupport;

	@Override
	public void setProperties(final @Nullable Map<PropertyDefinition, String> properties, final @Nonnull PropertyDefinitions definitions) {
		// getClass() passes the concrete subclass, so property handling follows the runtime type.
		propertySupport.setProperties(getClass(), properties, definitions);
	}

	@Override
	public void resetProperties(final @Nonnull Map<PropertyDefinition, Object> properties) {
		propertySupport.resetProperties(getClass(), properties);
	}
	
	@Override
	public void setProperty(final @Nonnull PropertyDefinition pd, Object value) {
		propertySupport.setProperty(getClass(), pd, value);
	}

	@Override
	public Object getProperty(final @Nonnull String name) {
		return propertySupport.getProperty(name);
	}

	@Override
	public Object getProperty(final @Nonnull PropertyDefinition def) {
		return propertySupport.getProperty(getClass(), def);
	}
	
	@Override
	@Nonnull
	public Map<PropertyDefinition, Object> getProperties() {
		return propertySupport.getProperties();
	}

}
