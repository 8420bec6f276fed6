/*
 * Implements PropertyTransferer with a Properties value that holds priority, due date, remaining
 * cumulative ttm and id. Customer requests, GORs and materials on the demand side are each turned
 * into Properties. A supply GOR then takes the most urgent of its demands' values, adds its own
 * remaining time to make to rcttm, and can record which demand ids it feeds. A supply request with
 * no demands is marked as a cancel proposal. The rcttm GOR property must be defined when the
 * object is built, while feeds is optional.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Comparators;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Property transferer that transfers priority, due date and ttm.
 */
public class PrioPropertyTransferer implements PropertyTransferer<PrioPropertyTransferer.Properties> {

    /**
     * Priority used for supply GORs that have no demands, and for Properties built from a
     * material.
     */
    protected static final int SUPERFLUOUS_GOR_PRIORITY = 10;

    protected final PropertyDefinition rcttmProperty;
    protected final PropertyDefinition feedsProperty;
    /**
     * Fixation date of the superplan, used as the due date of Properties built from a material.
     */
    protected final long ssTime;

    public PrioPropertyTransferer(final Superplan superplan) {
        final ShopConfiguration configuration = superplan.getShopConf();
        this.rcttmProperty = Preconditions.checkNotNull(
                configuration.getPropertyDefinition(GeneralizedOrderRequest.class, "rcttm"),
                "rcttm GOR property is required");
        // May be null; setFeedsProperty then writes nothing.
        this.feedsProperty = configuration
                .getPropertyDefinition(GeneralizedOrderRequest.class, "feeds");
        this.ssTime = superplan.getFixationDate();
    }

    //--- Inner definitions ------

    // transferred properties set
    protected static class Properties implements Comparable<Properties> {
        protected final int priority;
        protected final long dueDate;
        protected final long remainingCumulativeTtm;
        protected final String id;
        protected Properties(final int priority, final long dueDate,
                             final long remainingCumulativeTtm, final String id) {
            this.priority = priority;
            this.dueDate = dueDate;
            this.remainingCumulativeTtm = remainingCumulativeTtm;
            this.id = id;
        }

        @Override
        public int compareTo(@Nonnull final Properties o) {
            // On a priority tie, the values are ordered by latest start, which is due date minus
            // rcttm. A demand due at 1000 with rcttm 300 (700) sorts before one due at 800 with
            // rcttm 0 (800), even though its due date is later.
            int res = Comparators.compare(priority, o.priority);
            if(res == 0) { // adjust dueDate by the ttm
                res = Comparators.compare(
                        (dueDate - remainingCumulativeTtm), (o.dueDate - o.remainingCumulativeTtm));
            }
            if(res == 0) {
                // Last tiebreak on id; the comparator is told to put null ids last.
                res = Comparators.compareNullsLast(id, o.id);
            }
            return res;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("priority", priority)
                    .add("dueDate", dueDate)
                    .add("remainingCumulativeTtm", remainingCumulativeTtm)
                    .add("id", id)
                    .toString();
        }
    }


    @Nonnull
    @Override
    public Properties getProperties(@Nonnull final CustomerRequest demand) {
        return new Properties(demand.getPriority(), demand.getTime(), 0, demand.getId());
    }

    @Nonnull
    @Override
    public Properties getProperties(@Nonnull final GeneralizedOrderRequest demand) {
        long rcttm = 0;
        // A missing rcttm value counts as 0, so compareTo falls back to the plain due date for
        // this GOR.
        final Long rcttmL = (Long) demand.getProperty(rcttmProperty);
        if(rcttmL != null) {
            rcttm = rcttmL;
        }
        return new Properties(demand.getPriority(), demand.getDueDate(), rcttm, demand.getId());
    }

    @Nonnull
    @Override
    public Properties getProperties(@Nonnull final Material material) {
        // Material demands get priority 10, the fixation date, no ttm and the material name as id.
        return new Properties(SUPERFLUOUS_GOR_PRIORITY, ssTime, 0, material.getName());
    }

    protected void setFeedsProperty(@Nonnull final GeneralizedOrderRequest supply,
                                    @Nonnull final List<Properties> demandsProps) {
        if(feedsProperty != null) {
            final StringBuilder sb = new StringBuilder();
            for(final Properties demandProps : demandsProps) {
                // Joins the ids with commas in list order. An empty list still writes an empty
                // string when feeds is defined.
                if(sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(demandProps.id);
            }
            supply.setProperty(feedsProperty, sb.toString());
        }
    }

    @Override
    public void setProperties(@Nonnull final GeneralizedOrderRequest supply,
                              @Nonnull final List<Properties> demandsProps)
    {
        if(!demandsProps.isEmpty()) {
            // Collections.min uses compareTo, so it picks the lowest priority and then the
            // earliest latest start. The supply copies that demand's raw due date and accumulates
            // rcttm: with a demand rcttm of 300 and getRemainingTimeToMake(true) of 200, it stores
            // 500. When this GOR is later read through getProperties as a demand, that sum is
            // carried on.
            final Properties min = Collections.min(demandsProps);
            supply.setPriority(min.priority);
            supply.setDueDate(min.dueDate);
            supply.setProperty(rcttmProperty, min.remainingCumulativeTtm + supply.getRemainingTimeToMake(true));
        } else {
            // superfluous GOR
            supply.setPriority(SUPERFLUOUS_GOR_PRIORITY);
        }
        // Runs in both branches, so a GOR with no demands gets an empty feeds value.
        setFeedsProperty(supply, demandsProps);
    }

    @Override
    public void setProperties(@Nonnull final SupplyRequest supply,
                              @Nonnull final List<Properties> demandsProps)
    {
        // A supply request with demands is left unchanged; one with none becomes a cancel
        // proposal.
        if(demandsProps.isEmpty()) {
            supply.setState(SupplyRequest.State.CANCEL_PROPOSAL);
        }
    }

}
