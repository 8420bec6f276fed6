/*
 * Records a waiting span blamed on the capacity of a capability, along with the resource
 * requirement and the production, offline and unused norm times. It hands itself to a
 * WaitingVisitor so that the visitor's overload for this type runs.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nonnull;

public class CapacityWaiting extends AbstractWaiting implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String capability;
    private final String capabilityDesc;
    /**
     * The requirement and the three norm times are durations in milliseconds, since toString
     * converts each of them to hours.
     */
    private final long resourceRequirement;
    private final long normtimeProduction;
    private final long normtimeOfflines;
    private final long normtimeUnused;

    /**
     * Capability and its description must be non-null: Preconditions.checkNotNull throws
     * NullPointerException here, at construction, rather than later in a getter or toString. The
     * other values are stored as given, with no range checks.
     */
    public CapacityWaiting(GeneralizedOrderRequest gor, GeneralizedActionRequest gar, @Nonnull String capability, @Nonnull String capabilityDesc, long resourceRequirement, long from, long length, long normtimeProduction, long normtimeOfflines, long normtimeUnused) {
        super(gor, gar, from, length);
        this.capability = Preconditions.checkNotNull(capability);
        this.capabilityDesc = Preconditions.checkNotNull(capabilityDesc);
        this.resourceRequirement = resourceRequirement;
        this.normtimeProduction = normtimeProduction;
        this.normtimeOfflines = normtimeOfflines;
        this.normtimeUnused = normtimeUnused;
    }

    @Nonnull
    public String getCapability() {
        return capability;
    }

    @Nonnull
    public String getCapabilityDesc() {
        return capabilityDesc;
    }

    public long getResourceRequirement() {
        return resourceRequirement;
    }

    public long getNormtimeProduction() {
        return normtimeProduction;
    }

    public long getNormtimeOfflines() {
        return normtimeOfflines;
    }

    public long getNormtimeUnused() {
        return normtimeUnused;
    }

    /** {@inheritDoc} */
    @Override
    public void accept(WaitingVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Every duration is divided by 1000 and by 3600, so 7200000 ms prints as 2.0 h;
        // capabilityDesc is left out.
        return "CapacityWaiting{" +
                "gor=" + gor.getId() +
                ", gar=" + gar.getAction() +
                ", capability='" + capability + '\'' +
                ", resourceRequirement=" + ((double) resourceRequirement)/1000/3600 + " h" +
                ", from=" + new Date(from) +
                ", length=" + ((double) length)/1000/3600 + " h" +
                ", normtimeProduction=" + ((double) normtimeProduction)/1000/3600 + " h" +
                ", normtimeOfflines=" + ((double) normtimeOfflines)/1000/3600 + " h" +
                ", normtimeUnused=" + ((double) normtimeUnused)/1000/3600 + " h" +
                '}';
    }

}
