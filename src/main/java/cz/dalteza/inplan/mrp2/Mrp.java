package cz.dalteza.inplan.mrp2;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Encapsulates the entire Material Requirements Planning process.
 * @param <PT> Type of per Supply Metadata to be transferred/used in the MRP process.
 */
public class Mrp<PT> {

    protected final Superplan superplan;
    protected final ShopConfiguration conf;
    protected final MaterialChangesCollector materialChangesCollector;
    protected final SupplyFactory supplyFactory;
    protected final PairingAlgorithm pairingAlgorithm;
    protected final PropertyTransferer<PT> propertyTransferer;

    /** Construct MRP procedure. */
    public Mrp(@Nonnull final Superplan superplan, @Nonnull final MaterialChangesCollector materialChangesCollector,
               @Nonnull final PairingAlgorithm pairingAlgorithm, @Nonnull final PropertyTransferer<PT> propertyTransferer,
               @Nonnull final DefaultSupplyFactory supplyFactory)
    {
        this.superplan = Preconditions.checkNotNull(superplan);
        this.conf = superplan.getShopConf();
        this.materialChangesCollector = Preconditions.checkNotNull(materialChangesCollector);
        this.pairingAlgorithm = Preconditions.checkNotNull(pairingAlgorithm);
        this.propertyTransferer = Preconditions.checkNotNull(propertyTransferer);
        this.supplyFactory = Preconditions.checkNotNull(supplyFactory);
    }


    /**
     * Run the complete MRP process with default parameters.
     * @param superplan Superplan instance to analyse and take results from.
     */
    @Nonnull
    public static List<Supply> run(@Nonnull final Superplan superplan) {
        return run(superplan, ModifySuperplan.MODIFY);
    }

    /**
     * Run the complete {@link Mrp} process with default parameters and specific modifySuperplan behaviour.
     * @param superplan         Superplan instance to analyse and take results from.
     * @param modifySuperplan   Whether to modify the superplan instance or not. If modification
     *                          is not wanted, then invalidateSDGraph must be invoked before trying to work
     *                          with superplan SD/DD graphs.
     */
    @Nonnull
    public static List<Supply> run(@Nonnull final Superplan superplan, @Nonnull final ModifySuperplan modifySuperplan) {
        // Invalid due dates are replaced first so that sort keys and property transfer read a real
        // date. The change stays in the superplan in both modes, because the finally block only
        // removes registered supplies.
        fixGorDds(superplan);
        return new Mrp<>(superplan, new DefaultMaterialChangesCollector(),
                new SortedPairingAlgorithm<>(new PrDdSortKeyExtractor()), new PrioPropertyTransferer(superplan),
                new DefaultSupplyFactory(superplan, new MaterialIncrementalMrpNamingStrategy(superplan))
            ).run(modifySuperplan);
    }


    /** Registers new supplies with the superplan. */
    protected static void registerSupplies(@Nonnull final Superplan superplan, @Nonnull final List<Supply> supplies) {
        // Only GOR and SR supplies are added to the superplan; other Supply kinds in the list are
        // skipped.
        for(final GorSupply gorSupply : Iterables.filter(supplies, GorSupply.class)) {
            superplan.addGor(gorSupply.getGor());
        }
        for(final SrSupply srSupply : Iterables.filter(supplies, SrSupply.class)) {
            superplan.addSupplyRequest(srSupply.getSr());
        }
    }

    /** Unregisters new supplies with the superplan. */
    protected static void unregisterSupplies(@Nonnull final Superplan superplan, @Nonnull final List<Supply> supplies) {
        for(final GorSupply gorSupply : Iterables.filter(supplies, GorSupply.class)) {
            superplan.removeGor(gorSupply.getGor());
        }
        for(final SrSupply srSupply : Iterables.filter(supplies, SrSupply.class)) {
            superplan.removeSupplyRequest(srSupply.getSr());
        }
    }

    /** Fix all invalid due dates on the GORs. */
    public static void fixGorDds(@Nonnull final Superplan superplan) {
        for(final GeneralizedOrderRequest gor : superplan.getGors()) {
            if(!GeneralizedRequest.isDateValid(gor.getDueDate())) {
                gor.setDueDate(superplan.getFixationDate());
            }
        }
    }

    /**
     * Run the complete MRP process.
     * @param modifySuperplan   Whether to modify the superplan instance or not. If modification
     *                          is not wanted, then invalidateSDGraph must be invoked before trying to work
     *                          with superplan SD/DD graphs.
     */
    @Nonnull
    public List<Supply> run(@Nonnull final ModifySuperplan modifySuperplan) {
        // Collects the supplies of every product processed so far. If a later product throws, the
        // finally block can still remove everything already registered.
        final List<Supply> newSupplies = Lists.newArrayList();
        try {
            // for all known products in reverse sorted order
            for (final Product p : Lists.reverse(conf.getSortedProducts())) {
                // collect MaterialChanges for the Product
                final MaterialChanges materialChanges = materialChangesCollector.collect(superplan, p);

                // run the PairingAlgorithm to create a Pairing that embodies Supplies to be created
                final Pairing pairing = pairingAlgorithm.createPairing(materialChanges);

                // generate the Supplies from the Pairing
                final List<Supply> supplies = pairing.completeSupplies(supplyFactory);

                // Runs before registration, so the superplan receives supplies whose priority and
                // due date are already set.
                transferProperties(pairing);

                newSupplies.addAll(supplies);

                // add all generated supplies into the Superplan so that the SDGraph can capture
                // corresponding changes.
                registerSupplies(superplan, supplies);
            }
        } finally {
            // Removal alone does not invalidate the SD graph. Callers choosing DO_NOT_MODIFY must
            // invalidate it themselves, as the javadoc states.
            if (modifySuperplan == ModifySuperplan.DO_NOT_MODIFY) {
                unregisterSupplies(superplan, newSupplies);
            } else {
                // Due to changes in the superplan, SDGraph is out of date
                superplan.invalidateSDGraph();
            }
        }

        return newSupplies;
    }

    /**
     * Perform a given Pairing's property transfer on all Demands to all Supplies.
     */
    protected void transferProperties(@Nonnull final Pairing pairing) {
        // A supply with no demands still gets called with an empty list. That is how the
        // transferer detects superfluous supplies.
        for (final Supply supply : pairing.getAllSupplies()) {
            final List<Demand> demands = pairing.getDemands(supply);
            final List<PT> demandsProps = Lists.newArrayListWithCapacity(demands.size());
            for (Demand demand : demands) {
                demandsProps.add(demand.extractProperties(propertyTransferer));
            }
            supply.apply(propertyTransferer, demandsProps);
        }
    }


    /**
     * DEBUG function that dumps info regarding a given Pairing.
     */
    @Nonnull
    protected String dumpPairing(@Nonnull final Pairing pairing) {
        // Always uses a fresh PrDdSortKeyExtractor, whatever extractor the pairing algorithm was
        // built with.
        final PrDdSortKeyExtractor ske = new PrDdSortKeyExtractor();
        final StringBuilder sb = new StringBuilder();
        sb.append(pairing.getClass().getSimpleName()).append('\n');
        for (final Supply supply : pairing.getAllSupplies()) {
            sb.append(" sup: ").append(supply).append(" sk=").append((Object) supply.getSortKey(ske)).append('\n');
            for (final Demand demand : pairing.getDemands(supply)) {
                sb.append("  dem: ").append(demand).
                        append(" props=").append((Object) demand.extractProperties(propertyTransferer)).append('\n');
            }
        }
        return sb.toString();
    }


    //--- Inner definitions ------

    /**
     * Specific behaviour of the {@link Mrp} process with regards to the potential modification
     * of the {@link Superplan} passed in as an argument to {@link Mrp#run}.
     */
    public enum ModifySuperplan {
        /** Modify and leave the superplan as is, i.e. with new Supplies. */
        MODIFY,
        /** Do not modify the superplan, run with new Supplies and then remove them. */
        DO_NOT_MODIFY
    }
}
