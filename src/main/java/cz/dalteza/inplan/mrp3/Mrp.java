package cz.dalteza.inplan.mrp3;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MRP processing class.
 */
public class Mrp {

  private final Superplan superplan;

  private final AlternativeSelector alternativeSelector;

  private final ActiveSetGetter activeSetGetter;

  private final Balancer balancer;

  /**
   * Creates the MRP, passing the immutable input data.
   */
  public Mrp(@Nonnull Superplan superplan,
             AlternativeSelector alternativeSelector, ActiveSetGetter activeSetGetter, Balancer balancer) {
    this.superplan = Preconditions.checkNotNull(superplan);
    this.alternativeSelector = alternativeSelector;
    this.activeSetGetter = activeSetGetter;
    this.balancer = balancer;
  }

  /**
   * Runs the MRP and returns an immutable instance containing the results of the MRP.
   */
  public Result run() {
    // Selection happens before the try block. If selectAlternatives throws, nothing has been set
    // yet that needs undoing.
    Map<GeneralizedOrderRequest, Actiongram> selectedAlternatives = alternativeSelector.selectAlternatives(superplan);

    // These carry leftover events forward. A later material in the active set receives what
    // earlier ones produced for it. Leftovers for a material that was already processed stay
    // unresolved, so the order of the active set matters.
    Multimap<Material, Supply> unresolvedSupplies = ArrayListMultimap.create();
    Multimap<Material, Demand> unresolvedDemands = ArrayListMultimap.create();

    // The finally block cancels the selection even on success. The superplan keeps the
    // alternatives only once Result.apply sets them again.
    try {
      // set alternatives to the superplan
      selectAlternatives(selectedAlternatives);

      // balance the supplies for each material of the active set
      List<Supply> finalSupplies = Lists.newArrayList();
      for (Material m : activeSetGetter.getActiveSet(superplan)) {
        // get(m) returns live views of the multimaps, so the collections in this Events change
        // when m's entries are removed below.
        Tuple<Collection<Supply>, Events> result =
                balancer.balanceMaterial(superplan, m, new Events(unresolvedSupplies.get(m), unresolvedDemands.get(m)));
        finalSupplies.addAll(result.getFirst());
        // m's inputs are cleared before the leftovers are added, so events given to the balancer
        // are not counted twice. Leftovers for other materials are appended to what those
        // materials already hold.
        unresolvedSupplies.removeAll(m);
        unresolvedDemands.removeAll(m);
        unresolvedSupplies.putAll(Multimaps.index(result.getSecond().supplies, MatEvent::getMaterial));
        unresolvedDemands.putAll(Multimaps.index(result.getSecond().demands, MatEvent::getMaterial));
      }

      // Result keeps these multimaps and the list as passed.
      return new Result(
          selectedAlternatives,
          finalSupplies,
          unresolvedSupplies,
          unresolvedDemands
      );
    } finally {
      // return the input data to the initial state (alternatives are not selected)
      unselectAlternatives(selectedAlternatives);
    }
  }

  /**
   * Selects the given alternatives in the superplan
   */
  private void selectAlternatives(Map<GeneralizedOrderRequest, Actiongram> selectedAlternatives) {
    // A GOR from another superplan throws after the earlier entries were already set. The finally
    // block in run then cancels entries until it reaches the same GOR and throws again.
    for (Map.Entry<GeneralizedOrderRequest, Actiongram> entry : selectedAlternatives.entrySet()) {
      GeneralizedOrderRequest gor = entry.getKey();
      Actiongram ag = entry.getValue();
      if (gor.getSuperplan() != superplan) {
        throw new IllegalStateException();
      }
      gor.setActiongram(ag);
    }
  }

  /**
   * Unselects the GORs (turns them back to freely-selectable alternatives)
   */
  private void unselectAlternatives(Map<GeneralizedOrderRequest, Actiongram> selectedAlternatives) {
    // This cancels rather than restores, so an actiongram a GOR held before run is not brought
    // back.
    for (Map.Entry<GeneralizedOrderRequest, Actiongram> entry : selectedAlternatives.entrySet()) {
      GeneralizedOrderRequest gor = entry.getKey();
      if (gor.getSuperplan() != superplan) {
        throw new IllegalStateException();
      }
      gor.cancelActiongram();
    }
  }

  /**
   * An immutable class, stores the result of the calculation.
   */
  public static class Result {

    private static final Logger LOG = LoggerFactory.getLogger(Result.class);

    private final Map<GeneralizedOrderRequest, Actiongram> selectedActiongrams;

    private final Collection<Supply> finalSupplies;

    private final Multimap<Material, Supply> unresolvedSupplies;

    private final Multimap<Material, Demand> unresolvedDemands;

    private Result(Map<GeneralizedOrderRequest, Actiongram> selectedActiongrams,
                   Collection<Supply> finalSupplies,
                   Multimap<Material, Supply> unresolvedSupplies,
                   Multimap<Material, Demand> unresolvedDemands) {
      this.selectedActiongrams = selectedActiongrams;
      this.finalSupplies = finalSupplies;
      this.unresolvedSupplies = unresolvedSupplies;
      this.unresolvedDemands = unresolvedDemands;
    }

    /**
     * All selected actiongrams.
     */
    public Map<GeneralizedOrderRequest, Actiongram> getSelectedActiongrams() {
      return selectedActiongrams;
    }

    /**
     * The actiongram selected for the GOR.
     */
    public Actiongram getSelectedActiongram(GeneralizedOrderRequest gor) {
      // Returns null for a GOR with no selected alternative.
      return selectedActiongrams.get(gor);
    }

    /**
     * All supplies added to the superplan.
     */
    public Collection<Supply> getFinalSupplies() {
      return finalSupplies;
    }

    /**
     * All supplies that could not yet be eliminated.
     */
    public Collection<Supply> getUnresolvedSupplies() {
      // A live view of the multimap, not a snapshot.
      return unresolvedSupplies.values();
    }

    /**
     * All still unresolved supplies for the specified material/product.
     */
    public Collection<Supply> getUnresolvedSupplies(Material matprod) {
      // Returns an empty collection, never null, for a material with no entries.
      return unresolvedSupplies.get(matprod);
    }

    /**
     * All demands that could not yet be eliminated.
     */
    public Collection<Demand> getUnresolvedDemands() {
      return unresolvedDemands.values();
    }

    /**
     * All still unresolved demands for the specified material/product.
     */
    public Collection<Demand> getUnresolvedDemands(Material matprod) {
      return unresolvedDemands.get(matprod);
    }

    /**
     * Applies the result to the superplan (sets alternatives and adds generated supplies).
     * @param superplan superplan the MRP run was executed on
     */
    public void apply(Superplan superplan) {
      // The superplan must be the one the run used, or this throws. Alternatives are set before
      // supplies are inserted. A failure partway leaves earlier alternatives and supplies already
      // applied.
      LOG.info("Applying MRP result to superplan...");

      // apply alternatives
      LOG.info("Setting alternatives...");
      for (Map.Entry<GeneralizedOrderRequest, Actiongram> entry : selectedActiongrams.entrySet()) {
        GeneralizedOrderRequest gor = entry.getKey();
        Actiongram ag = entry.getValue();
        if (gor.getSuperplan() != superplan) {
          throw new IllegalStateException("GOR " + gor + " is not in the superplan.");
        }
        gor.setActiongram(ag);
      }
      LOG.info("Setting alternatives finished.");

      // insert supplies
      LOG.info("Inserting supplies...");
      for (Supply supply : finalSupplies) {
        supply.accept(new SupplyVisitor<Void>() {
          @Override
          public Void visit(EsaSupply supply) {
            // ESA supplies wrap activities that already exist in the store schedule, so only SR
            // and GOR supplies may be inserted.
            throw new IllegalStateException("Attempted to insert ESA supply which is forbidden.");
          }

          @Override
          public Void visit(SrSupply supply) {
            // An unbound supply has no request to add, so it throws. Supplies earlier in the list
            // stay inserted.
            if (!supply.isBound()) {
              throw new IllegalStateException("Supply " + supply + " is to be added to the superplan but is not bound.");
            } else {
              superplan.addSupplyRequest(supply.getSr());
            }
            return null;
          }

          @Override
          public Void visit(GorSupply supply) {
            if (!supply.isBound()) {
              throw new IllegalStateException("Supply " + supply + " is to be added to the superplan but is not bound.");
            } else {
              superplan.addGor(supply.getGor());
            }
            return null;
          }
        });
      }
      LOG.info("Inserting supplies finished.");

      LOG.info("MRP result applied to the superplan.");
    }
  }

}
