package cz.dalteza.inplan.shop;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.property.PropertySupport;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.MathUtils;
import cz.dalteza.inplan.util.Triple;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Class representing the basic object loaded into the scheduler kernel.
 * It may for example represent a task which processes some input and gives
 * out an output.
 *
 */
public class Action implements Propertized {

    /**
     * Local alternative name given to actions whose builder never sets one.
     */
    public static final String DEFAULT_LOCAL_ALT = "*";

    public static enum Divisibility {
        /** Action cannot be divided.*/
        INDIVISIBLE,
        /** Action can be divided.*/
        DIVISIBLE
    }

    private final Bom bom;
    private final String name;
    private final String description;
    private final double qtyCoef;
    private final Product product;
    private final String capabilityReq;
    private final long minTimeToPrepare;
    private final long maxTimeToPrepare;

    private final double transferBatch;

    private final List<MaterialQuantity> produces;
    private final ArrayList<MaterialQuantity> producesMod;
    private List<Triple<String, Double, Double>> producesNames;

    /** The amount of time to make one unit of qty. */
    final long productionTime;
    private final Divisibility divisibility;
    /** Defines the minimum producable quantity.
     *  Has to be 0, if no restriction is intended. */
    private final double granularity;

    private final String rebuildType;

    private final boolean joinedWithFollowing;
    private LocalAlternativeGroup lag;
    private String localAltName;

    private final PropertySupport propertySupport;

    /**
     * Assignment order matters: productionTime must be set before the granularity check, which
     * calls timeToMake.
     */
    protected Action(Builder bob) {
        this.name = bob.name;
        this.description = Strings.nullToEmpty(bob.description);
        this.product = bob.product;
        this.qtyCoef = bob.qtyCoef;

        if (bob.bom == null) {
            this.bom = new Bom(Collections.<MaterialQuantity>emptyList());
        } else {
            this.bom = bob.bom;
        }

        // Must be positive because canBeMade divides by it and the granularity fallback below uses
        // 1 / productionTime.
        if (bob.productionTime <= 0) throw new IllegalArgumentException("productionTime has to be > 0");
        this.productionTime = bob.productionTime;
        Preconditions.checkNotNull(bob.rebuildType, "rebuildType cannot be null.");
        this.rebuildType = bob.rebuildType;

        this.capabilityReq = bob.capabilityReq;
        this.minTimeToPrepare = bob.minTimeToPrepare;
        this.maxTimeToPrepare = bob.maxTimeToPrepare;
        this.transferBatch = bob.transferBatch;

        // A null producesNames later marks an action whose products are already resolved, so it
        // must start non-null.
        if (bob.producesNames == null) throw new NullPointerException("The list of action products must not be null.");
        this.producesNames = bob.producesNames;
        // produces is a read-only view of producesMod, which stays empty until resolveProducibles
        // fills it.
        this.producesMod = new ArrayList<>();
        this.produces = Collections.unmodifiableList(producesMod);

        if (bob.granularity < 0.0) throw new IllegalArgumentException("Action granularity must be >= 0.");
        // timeToMake runs here before the remaining fields are assigned, so an override of it
        // cannot rely on them.
        if (bob.granularity > 0.0) {
            // Only a granularity whose time lies within 1e-7 of zero maps to 0, e.g.
            // productionTime 10 and granularity 1e-9. It is raised to 1 / productionTime (0.1
            // here), which takes one time unit. This also changes the builder's value.
            if (timeToMake(bob.granularity) == 0) {
                // a nonzero granularity must take a nonzero time to make
                bob.granularity = 1.0 / productionTime;
            }
        }
        this.granularity = bob.granularity; // 0.0 = continuous, > 0 ... discrete
        this.divisibility = bob.divisibility;
        this.joinedWithFollowing = bob.joinedWithFollowing;
        // Stays null until makeMemberOfLag puts the action into a local alternative group.
        this.lag = null;
        this.localAltName = bob.localAltName;

        propertySupport = new PropertySupport();
    }

    /**
     * Returns the Bill of Material contained within the Action.
     * The BOM contains quantities of ingredients in this Action.
     * @return the Bill of Materials
     */
    public Bom getBom() {
        return bom;
    }

    public long getProductionTime() {
        return productionTime;
    }

    /**
     * Returns the granularity of the action, used when rounding quantities.
     * 0.0 = continuous.
     */
    public double getGranularity() {
        return granularity;
    }

    public String getRebuildType() {
        return rebuildType;
    }

    /**
     * Returns the name of the action, such as "Production", "Assembly", "Household work" etc.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of the action, such as "Producing the flange".
     * In this case the action =='Production', product== the flange and the description
     * is the more detailed description needed to display the action to the user.
     */
    @Nonnull
    public String getDescription() {
        return description;
    }

    /**
     * Returns the product of the action -- an action produces (a quantity of) the product.
     */
    public Product getProduct() {
        return product;
    }

    public double getQtyCoef() {
        return qtyCoef;
    }

    /**
     * Evaluates amount of the time to produce qty of this action. This does not include the
     * minimum prepare time, the transfer batch time nor the rebuild time.
     * By default, returns qty * productionTime rounded up, but may be overriden in some actions.
     *
     * @param qty
     */
    public long timeToMake(double qty) {
        // Small negative values from floating-point noise, down to -1e-7, are accepted and clamped
        // to 0.
        Preconditions.checkArgument(qty > -1e-07, "The qty must be greater than or equal to 0.");
        if (qty < 0.0) qty = 0.0;
        double doubleTime = qty * productionTime;
        long timeConsumption;
        // A time within 1e-7 above a whole number counts as that number, so float noise does not
        // add a unit. For example, 25.00000001 gives 25, while 0.25 * 10 = 2.5 rounds up to 3.
        if (Comparators.equals(doubleTime, Math.floor(doubleTime), 1e-07)) {
            timeConsumption = Math.round(doubleTime);
        } else {
            timeConsumption = Math.round(Math.ceil(doubleTime));
        }
        return timeConsumption;
    }

    /**
     * This method returns time consumed to produce this [qty] of action's product.
     * This does not include the minimum prepare time, the transfer batch time nor the rebuild time.
     * By default, the same as timeToMake(double), but may be overriden in some actions.
     *
     * @param qty
     */
    public long normtime(double qty) {
        return timeToMake(qty);
    }

    public String getCapabilityReq() {
        return capabilityReq;
    }

    /**
     * Given a time limit should return how much qty can we create.
     * By default, works as an inverse of timeToMake(double), but may be overridden in subclasses.
     *
     * @param time
     */
    public double canBeMade(long time) {
        // Zero returns early; negative times are rejected.
        if (time < 0) {
            throw new IllegalArgumentException("Time has to be >= 0");
        } else if (time == 0) {
            return 0.0;
        }
        // For example, time 25 and productionTime 10 give 2.5 before granularity rounding.
        double qty = (double) time / productionTime;
        qty = roundQtyWrtGranularityDown(qty);
        // Written as a negated range check so that NaN is rejected too.
        if (!(qty <= Long.MAX_VALUE && qty >= Long.MIN_VALUE)) {
            throw new IllegalArgumentException("Time too large.");
        }
        return qty;
    }

    public double roundQtyWrtGranularityDown(double qty) {
        return MathUtils.roundQtyWrtGranularityDown(qty, granularity);
    }

    public double roundQtyWrtGranularityUp(double qty) {
        return MathUtils.roundQtyWrtGranularityUp(qty, granularity);
    }

    /**
     * For example, 4 requested with qtyCoef 2.5 gives 10.
     */
    public double computeRequestedQty(double requestedQty) {
        return requestedQty * getQtyCoef();
    }


    public long getMinTimeToPrepare() {
        return minTimeToPrepare;
    }

    public long getMaxTimeToPrepare() {
        return maxTimeToPrepare;
    }

    /**
     * If != -1 then represents the quantity that needs to be made before the shop can begin to process this action.
     */
    public double getTransferBatch() {
        // Builder.reset sets -1, while a fresh Builder leaves 0.
        return transferBatch;
    }

    /**
     * Returns the time needed to make the transfer batch.
     */
    public long getTransferBatchTime() {
        // With transferBatch -1 this fails the precondition in timeToMake, so callers must check
        // for -1 first.
        return timeToMake(transferBatch);
    }

    public boolean isJoinedWithFollowing() {
        return joinedWithFollowing;
    }

    /**
     * Returns a list of materials, which are produced by this action.
     * Normally, only product is produced, but some actions may also produce some side-product
     * that is then stored.
     */
    public List<MaterialQuantity> getProduces() {
        return produces;
    }

    /**
     * Postprocessing of action that needs to happen after it has been loaded
     * into kernel.
     *
     * Fills produces ArrayList with real data
     */
    public List<Problem> resolveProducibles(Map<String, ? extends Material> matprods) {

        // producesNames is nulled at the end of the first full run, so a second call lands here.
        if (producesNames == null) {
            throw new IllegalStateException("Action.resolveProducibles must be called only once.");
        }

        // This early return leaves producesNames set, so the once-only guard does not cover such
        // actions.
        if (producesNames.isEmpty() && !hasLocalAlts()) {
            return Collections.emptyList();
        }

        List<Problem> problems = Lists.newLinkedList();
        for (Triple<String, Double, Double> pn : producesNames) {
            Material material = matprods.get(pn.getFirst());
            // An unknown material name is reported as a problem and skipped; the remaining
            // products are still resolved.
            if (material == null) {
                Problem problem = Problem.createProblem2("04100",
                        this, getProduct(), pn.getFirst());
                problems.add(problem);
                continue;
            }
            MaterialQuantity prodItem = new MaterialQuantity(
                    material,
                    pn.getSecond(),
                    pn.getThird()
            );
            producesMod.add(prodItem);
        }
        producesNames = null;
        // Only the main alternative resolves the group. The skip of 1 drops the main itself, which
        // is the first in the group, so each alternative is resolved exactly once.
        if (hasLocalAlts() && isMainLocalAlt()) {
            // resolve local alternatives
            for (Action alt : Iterables.skip(getLocalAlts(), 1)) {
                problems.addAll(alt.resolveProducibles(matprods));
            }
        }
        return Collections.unmodifiableList(problems);
    }

    List<Triple<String, Double, Double>> getProducesNames() {
        return producesNames;
    }

    /**
     * Package-private; a second call throws IllegalStateException.
     */
    void makeMemberOfLag(LocalAlternativeGroup lag) {
        Preconditions.checkState(this.lag == null, "LocalAlternativeGroup can be set only once");
        this.lag = lag;
    }

    public String getLocalAltName() {
        return localAltName;
    }

    public boolean isMainLocalAlt() {
        // The first action of a group is by definition its main local alternative.
        return lag == null || lag.getActions().get(0) == this;
    }

    public Action getMainLocalAlt() {
        return lag == null ? this : lag.getActions().get(0);
    }

    public Iterable<Action> getLocalAlts() {
        return lag == null ? Collections.singleton(this) : lag;
    }

    public boolean hasLocalAlts() {
        return lag != null && lag.getActions().size() > 1;
    }

    /**
     * Returns null when no alternative matches. Calls equals on each alternative's name, so those
     * names must be non-null.
     */
    public Action getLocalAlt(String localAltName) {
        Action res = null;
        if (lag != null) {
            for (Action alt : lag) {
                if (alt.localAltName.equals(localAltName)) {
                    res = alt;
                    break;
                }
            }
        } else {
            if (this.localAltName.equals(localAltName)) {
                res = this;
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return String.format("%s(%s, prod=%s)", getClass().getName(), getName(), getProduct());
    }

    @Nonnull
    public Divisibility getDivisibility() {
        return divisibility;
    }

    /**
     * @deprecated Always returns 0.
     */
    @Deprecated
    public long getRebuildTime() {
        return 0;
    }

    @Override
    public void setProperties(Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions definitions) {
        propertySupport.setProperties(this.getClass(), properties, definitions);
    }

    @Override
    public void resetProperties(@Nonnull Map<PropertyDefinition, Object> properties) {
        propertySupport.resetProperties(this.getClass(), properties);
    }

    @Override
    public void setProperty(@Nonnull PropertyDefinition pd, Object value) {
        propertySupport.setProperty(this.getClass(), pd, value);
    }

    @Override
    public Object getProperty(@Nonnull String name) {
        return propertySupport.getProperty(name);
    }

    @Override
    public Object getProperty(@Nonnull PropertyDefinition def) {
        return propertySupport.getProperty(this.getClass(), def);
    }

    @Nonnull
    @Override
    public Map<PropertyDefinition, Object> getProperties() {
        return propertySupport.getProperties();
    }

    @Nonnull
    @Override
    public String getId() {
        // Actions cannot be looked up by id; this always throws.
        throw new UnsupportedOperationException("Actions do not have unique ids (yet).");
    }

    public static class Builder {
        private Bom bom;
        private String name;
        private String description;
        private Product product;
        private double qtyCoef = 1.0;
        private String capabilityReq;
        private long minTimeToPrepare;
        private long maxTimeToPrepare;
        private double transferBatch;
        private List<Triple<String, Double, Double>> producesNames;
        private long productionTime;

        /**
         * Defaults to whole units. Set 0.0 for continuous quantities.
         */
        private double granularity = 1.0;
        private Divisibility divisibility = Divisibility.DIVISIBLE;
        private String rebuildType;
        boolean joinedWithFollowing;
        private String localAltName = DEFAULT_LOCAL_ALT;

        public Builder() {
        }

        /**
         * Collects both unresolved names and already resolved products, so copying works before or
         * after resolveProducibles. The copy has no local alternative group and no properties.
         */
        public Builder(Action action) {
            setBom(action.bom);
            setCapabilityReq(action.capabilityReq);
            setGranularity(action.granularity);
            setMaxTimeToPrepare(action.maxTimeToPrepare);
            setMinTimeToPrepare(action.minTimeToPrepare);
            setTransferBatch(action.transferBatch);
            setName(action.name);
            setDescription(action.description);
            List<Triple<String, Double, Double>> producesNames = Lists.newArrayList();
            if (action.producesNames != null) producesNames.addAll(action.producesNames);
            for (MaterialQuantity pi : action.producesMod) {
                producesNames.add(new Triple<>(pi.getMaterial().getName(), pi.getQty(), pi.getBatch()));
            }
            setProducesNames(producesNames);
            setProduct(action.product);
            setQtyCoef(action.qtyCoef);
            setProductionTime(action.productionTime);
            setRebuildType(action.rebuildType);
            setLocalAltName(action.localAltName);
            setJoinedWithFollowing(action.joinedWithFollowing);
            setDivisibility(action.divisibility);
        }

        public void setBom(Bom bom) {
            this.bom = bom;
        }

        public void setRebuildType(String type) {
            this.rebuildType = type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setProduct(Product product) {
            this.product = product;
        }

        public void setQtyCoef(double qtyCoef) {
            this.qtyCoef = qtyCoef;
        }

        public void setCapabilityReq(String capabilityReq) {
            this.capabilityReq = capabilityReq;
        }

        public void setMinTimeToPrepare(long minTimeToPrepare) {
            this.minTimeToPrepare = minTimeToPrepare;
        }

        public void setMaxTimeToPrepare(long maxTimeToPrepare) {
            this.maxTimeToPrepare = maxTimeToPrepare;
        }

        public void setTransferBatch(double transferBatch) {
            this.transferBatch = transferBatch;
        }

        public void setProducesNames(List<Triple<String, Double, Double>> producesNames) {
            this.producesNames = producesNames;
        }

        public void setProductionTime(long productionTime) {
            this.productionTime = productionTime;
        }

        public void setGranularity(double granularity) {
            this.granularity = granularity;
        }

        public void setJoinedWithFollowing(boolean joinWithFollowing) {
            this.joinedWithFollowing = joinWithFollowing;
        }

        public void setLocalAltName(String localAltName) {
            this.localAltName = localAltName;
        }

        public void setDivisibility(Divisibility divisibility) {
            this.divisibility = divisibility;
        }

        /**
         * Mirrors the constructor's checks so that build fails early. maxTimeToPrepare may be
         * NO_MAX_TIME_TO_PREPARE (-1). bom, qtyCoef and transferBatch are not checked.
         */
        public boolean isValid() {
            return
                    (maxTimeToPrepare >= 0 || maxTimeToPrepare == NO_MAX_TIME_TO_PREPARE) &&
                    minTimeToPrepare >= 0 &&
                    name != null &&
                    producesNames != null &&
                    product != null &&
                    productionTime > 0 &&
                    rebuildType != null &&
                    granularity >= 0.0 &&
                    divisibility != null;
        }

        public void reset() {
            setBom(null);
            setCapabilityReq(null);
            setMaxTimeToPrepare(0);
            setMinTimeToPrepare(0);
            // Unlike a new Builder, which starts with transferBatch 0, reset sets -1.
            setTransferBatch(-1);
            setName(null);
            setDescription(null);
            setProducesNames(null);
            setProduct(null);
            setProductionTime(0);
            setRebuildType(null);
            setGranularity(1.0);
            setQtyCoef(1.0);
            setDivisibility(Divisibility.DIVISIBLE);
            setJoinedWithFollowing(false);
            setLocalAltName(DEFAULT_LOCAL_ALT);
        }

        public Action build() {
            Preconditions.checkState(isValid(), "Cannot build action. Properties of the action are not valid.");
            return new Action(this);
        }
    }

    /**
     * Marks an action without an upper limit on preparation time; isValid accepts it in place of a
     * non-negative value.
     */
    public static final long NO_MAX_TIME_TO_PREPARE = -1;
}
