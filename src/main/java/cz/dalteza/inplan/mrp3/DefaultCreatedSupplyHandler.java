/*
 * Turns supplies created during balancing into concrete plan requests through a visitor over
 * supply kinds. An SrSupply gets a new proposed SupplyRequest no earlier than the fixation date
 * plus the material horizon, and causes no further events. A GorSupply gets a new proposed order
 * request using the product's default actiongram. Its action requests are then walked from last to
 * first, stepping time back by production and preparation lengths, emitting by-product supplies
 * and ingredient demands, and optionally setting latest start and end times. Id counters persist
 * per material across calls and are checked against the superplan given at construction.
 */
package cz.dalteza.inplan.mrp3;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Collections3;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCreatedSupplyHandler extends SupplyVisitorAdapter<Events> implements CreatedSupplyHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultCreatedSupplyHandler.class);
    /**
     * Next counter to try in order-request ids, per product; it only grows, so a number already
     * tried is not tried again.
     */
    private Map<Material, Integer> gorNos;
    private Map<Material, Integer> srNos;
    private Superplan superplan;
    @Nullable
    private final PropertyDefinition latestPossibleStartPd;
    @Nullable
    private final PropertyDefinition latestPossibleEndPd;
    private final long productionBuffer;
    private final long timeToPrepareBuffer;

    public DefaultCreatedSupplyHandler(Superplan superplan,
                                       @Nullable String latestPossibleStartProperty, @Nullable String latestPossibleEndProperty,
                                       long productionBuffer, long timeToPrepareBuffer) {
        super(Events.EMPTY);
        this.superplan = superplan;
        // A configured property name must exist for GARs and be of type long, since times are
        // stored in it; a bad name fails at construction rather than during balancing.
        if (latestPossibleStartProperty != null) {
            PropertyDefinition pd = Preconditions.checkNotNull(superplan.getShopConf().getPropertyDefinition(GeneralizedActionRequest.class,  latestPossibleStartProperty),
                    "Property \"" + latestPossibleStartProperty + "\" is not present in the configuration (for GARs).");
            Preconditions.checkArgument(pd.getType() == PropertyDefinition.PropertyType.LONG,
                    "Property \"" + latestPossibleStartProperty + "\" for GARs is not of type long.");
            this.latestPossibleStartPd = pd;
        } else {
            this.latestPossibleStartPd = null;
        }
        if (latestPossibleEndProperty != null) {
            PropertyDefinition pd = Preconditions.checkNotNull(superplan.getShopConf().getPropertyDefinition(GeneralizedActionRequest.class,  latestPossibleEndProperty),
                    "Property \"" + latestPossibleEndProperty + "\" is not present in the configuration (for GARs).");
            Preconditions.checkArgument(pd.getType() == PropertyDefinition.PropertyType.LONG,
                    "Property \"" + latestPossibleEndProperty + "\" for GARs is not of type long.");
            this.latestPossibleEndPd = pd;
        } else {
            this.latestPossibleEndPd = null;
        }
        this.productionBuffer = productionBuffer;
        this.timeToPrepareBuffer = timeToPrepareBuffer;
        gorNos = Maps.newHashMap();
        srNos = Maps.newHashMap();
    }

    public DefaultCreatedSupplyHandler(Superplan superplan, @Nullable String latestPossibleStartProperty,  @Nullable String latestPossibleEndProperty) {
        this(superplan, latestPossibleStartProperty, latestPossibleEndProperty, 0, 0);
    }

    @Override
    @Nonnull
    public Events handle(Supply supply) {
        return supply.accept(this);
    }

    @Override
    public Events visit(SrSupply supply) {
        // A supply that already reports being bound is rejected with IllegalStateException.
        Preconditions.checkState(!supply.isBound(), "A SrSupply to be handled is already bound!");
        Material m = supply.getMaterial();
        // If the horizon is not a valid date, no request is created, the supply is left without
        // one and only a warning is logged.
        if (GeneralizedRequest.isDateValid(m.getMaterialHorizon())) {
            SupplyRequest sr = new SupplyRequest(
                    getSrId(m),
                    m,
                    Math.max(supply.getTime(), superplan.getFixationDate() + m.getMaterialHorizon()),
                    supply.getQty(),
                    SupplyRequest.State.PROPOSED);
            supply.setSr(sr);
        } else {
            LOG.warn("A SR supply with infinite material horizon requested. No SR created.");
        }
        return Events.EMPTY;
    }

    @Override
    public Events visit(GorSupply supply) {
        Events events = new Events(Lists.newArrayList(), Lists.newArrayList());
        Product prod = (Product)supply.getMaterial();
        long time = supply.getTime();
        Actiongram ag = prod.getDefaultActiongram();
        // Converts the wanted product quantity into runs of the root action: if the root action
        // yields 4 of the product and 10 are needed, the order request asks for 2.5. If the search
        // yields null, checkNotNull fails with the given message.
        double targetQty = supply.getQty() / Preconditions.checkNotNull(
                Collections3.search(ag.getRootAction().getProduces(), mq -> mq.getMaterial() == prod), "Root action does not produce desired product.").getQty();
        GeneralizedOrderRequest gor = new GeneralizedOrderRequest(getGorId(prod), prod, targetQty, superplan.getFixationDate(), time, GeneralizedOrderRequest.State.PROPOSED);
        gor.setActiongram(ag);
        // The order request is added to the superplan and removed again at once, before its action
        // requests are read below.
        dipGor(gor);
        supply.setGor(gor);
        // Only the last action's output of the product itself is skipped, since that is the supply
        // being handled; every other output, including the product from earlier actions, becomes a
        // new supply.
        boolean lastAction = true;
        // Walks actions from last to first so time steps backwards from the supply time. Example:
        // time 1000, last action production length 50 plus buffer 10, preparation 20 with buffer:
        // its end is 1000, its latest start 940, its ingredients are demanded at 920, and the
        // previous action ends at 920.
        for (GeneralizedActionRequest gar : Lists.reverse(gor.getGars())) {
            long prodLength = estimateProductionLength(gar) + productionBuffer;
            long minTimeToPrepare = gar.getAction().getMinTimeToPrepare() + timeToPrepareBuffer;
            for (MaterialQuantity mq : gar.getAction().getProduces()) {
                if (lastAction && mq.getMaterial() == prod) {
                    continue;
                }
                // By-product supplies are timed at this action's end and scale with the order
                // request's requested quantity, not with the supply's quantity.
                events.supplies.add(new GorSupply(gor, time, gor.getRequestedQty() * mq.getQty(), mq.getMaterial()));
            }
            if (latestPossibleEndPd != null) {
                gar.setProperty(latestPossibleEndPd, time);
            }
            time -= prodLength;
            if (latestPossibleStartPd != null) {
                gar.setProperty(latestPossibleStartPd, time);
            }
            time -= minTimeToPrepare;
            for (MaterialQuantity mq : gar.getAction().getBom().ingredients()) {
                events.demands.add(new GenericDemand(time, gor.getRequestedQty() * mq.getQty(), mq.getMaterial()));
            }
            lastAction = false;
        }
        return events;
    }

    private long estimateProductionLength(GeneralizedActionRequest gar) {
        // Per-unit production time times the requested quantity, rounded up: 2.5 units at 3 per
        // unit gives 7.5, so 8.
        return (long) Math.ceil(gar.getAction().getProductionTime() * gar.getRequestedQty());
    }

    /**
     * Ids are the product id, a colon and a counter. computeIfAbsent yields the current counter,
     * or 0 for a new product, before computeIfPresent advances it, and the loop skips any id the
     * superplan already has.
     */
    private String getGorId(Product prod) {
        String id;
        do {
            id = prod.getId() + ":" + gorNos.computeIfAbsent(prod, m -> 0);
            gorNos.computeIfPresent(prod, (m, i) -> i + 1);
        } while (superplan.getGor(id) != null);
        return id;
    }

    /**
     * Same scheme as getGorId, with separate counters checked against the superplan's supply
     * requests.
     */
    private String getSrId(Material mat) {
        String id;
        do {
            id = mat.getId() + ":" + srNos.computeIfAbsent(mat, m -> 0);
            srNos.computeIfPresent(mat, (m, i) -> i + 1);
        } while (superplan.getSupplyRequest(id) != null);
        return id;
    }

    // adds and immediately removes the GOR from the superplan
    private void dipGor(GeneralizedOrderRequest gor) {
        superplan.addGor(gor);
        superplan.removeGor(gor);
    }

}
