/*
 * Static helpers that edit and query a production tree rooted in a Superplan, whose order requests
 * (GORs) hold action requests (GARs), which hold action activities, and keep that tree in step
 * with the Plan's workplace and store schedules. Most edits follow one pattern: add or remove the
 * activity in the plan when a superplan can be reached, change the parent node through its unsafe
 * add/remove methods, then fire childChanged or run StartEndQtyUpdater so summary dates and
 * quantities follow. The quantity queries sum activity quantities up to a date. clearPlan and
 * cutInTime remove time ranges of workplace activities, can spare activities protected by a
 * FixationLevel, and can cancel actiongrams of orders left with no activities.
 */
package cz.dalteza.inplan.superplan;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.store.TransactionStoreActivity;
import cz.dalteza.inplan.store.TransactionStoreActivityTarget;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.IdentityHashSet;
import cz.dalteza.inplan.util.TimeSpan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class ProductionTreeAlgorithms {


  /**
   * Picks which edge of a GAR's activities unplanQty uses up first: BEGINING takes the
   * earliest-ending activities, END the latest-ending.
   */
  public enum UnplanFrom {
    BEGINING, END
  }

  private ProductionTreeAlgorithms() {
  }

  /**
   * Sets the date and truncates release dates first, then moves each GOR between PLANNING and
   * WILL_BE_RELEASED. Example with fixation 100: a PLANNING order starting at 80 becomes
   * WILL_BE_RELEASED; if fixation later moves to 50, the same order no longer starts before it and
   * goes back to PLANNING.
   */
  public static void changeFixationDate(Superplan superplan, long fixationDate) {
    // ulozime nove fixacni datum
    superplan.setFixationDate(fixationDate);

    // nastavime datovou expedici pro vsechny PTN tak, aby nezasahovaly do fixacni zony.
    ReleaseDateTruncator.updateFrom(superplan, fixationDate);

    // vyvodime stav objednavek ze vztahu k fixacni dobe
    List<GeneralizedOrderRequest> gors = superplan.getGors();
    for (GeneralizedOrderRequest gor : gors) {
      // zacina objednavka pred fixaci?
      boolean startBeforeFixation =
          GeneralizedOrderRequest.isDateValid(gor.getStartDate()) && gor.getStartDate() < fixationDate;

      // Orders in any other state are left as they are.
      switch (gor.getState()) {
        case PLANNING:
          // zacina pred fixaci? Pak bude uvolnena.
          if (startBeforeFixation) {
            gor.setState(GeneralizedOrderRequest.State.WILL_BE_RELEASED);
          }
          break;

        case WILL_BE_RELEASED:
          // nezacina pred fixaci? Pak se vraci do planovani.
          if (!startBeforeFixation) {
            gor.setState(GeneralizedOrderRequest.State.PLANNING);
          }
          break;
      }
    }
  }

  /**
   * The activity enters the plan only if the parent GAR is attached to a superplan; it is then
   * added to the GAR and childChanged is fired so the tree can react.
   */
  public static void addAa(ActionActivity aa, GeneralizedActionRequest parent) {
    if (parent.getSuperplan() != null) {
      parent.getSuperplan().getPlan().addActivity(aa);
    }

    parent.unsafeAddActivity(aa);
    parent.childChanged(aa);
  }

  public static void removeAa(ActionActivity aa, GeneralizedActionRequest parent) {
    // The parent is compared by reference, so a null parent passes only for an activity that has
    // no parent; the null check further down covers that case.
    if (parent != aa.getParent()) {
      throw new IllegalStateException(String.format("%s not a child of %s", aa, parent));
    }

    // The superplan is looked up through the activity before it is detached from its GAR.
    if (aa.getSuperplan() != null) {
      aa.getSuperplan().getPlan().removeActivity(aa);
    }

    if (parent != null) {
      parent.unsafeRemoveActivity(aa);
      parent.childChanged(aa);
    }
  }

  /**
   * Collects every action activity under the node, removes each from the plan and from its GAR
   * without firing childChanged, then runs StartEndQtyUpdater once on the topmost GOR below the
   * superplan. Returns the removed activities.
   */
  public static List<? extends ProductionTreeNode> removeRelatedActivities(ProductionTreeNode ptn) {
    List<ActionActivity> activities = RelatedActivitiesCollector.collectFrom(ptn);

    for (ActionActivity aa : activities) {
      if (ptn.getSuperplan() != null) {
        ptn.getSuperplan().getPlan().removeActivity(aa);
      }

      // The cast requires each collected activity's parent to be a GAR.
      GeneralizedActionRequest parent = (GeneralizedActionRequest) aa.getParent();
      if (parent != null) {
        parent.unsafeRemoveActivity(aa);
      }
    }

    StartEndQtyUpdater.updateFrom(getFarthestGor(ptn));
    return activities;
  }

  // ------------------------------- propocty -----------------------------------------------

  public static double inPlanTillDate(GeneralizedRequest gr, long date) {
    // Adds up only activities that end at or before the date; one that straddles the date counts
    // for nothing. Example: activities (end 10, qty 5) and (end 20, qty 3) with date 15 give 5. An
    // invalid date gives 0.
    double inPlanTillDate = 0;
    if (GeneralizedRequest.isDateValid(date)) {
      for (ActionActivity aa : RelatedActivitiesCollector.collectFrom(gr)) {
        if (aa.getEnd() <= date) {
          inPlanTillDate += aa.getQty();
        }
      }
    }
    return inPlanTillDate;
  }

  /**
   * Vraci mnozstvi naplanovane do zadaneho data vcetne mnozstvi mimo plan.
   */
  public static double plannedTillDate(GeneralizedRequest gr, long date) {
    double plannedTillDate = 0;
    if (GeneralizedRequest.isDateValid(date)) {
      // The out-of-plan quantity is added whatever the date. Continuing the example, an
      // out-of-plan quantity of 2 gives 5 + 2 = 7.
      plannedTillDate = inPlanTillDate(gr, date) + gr.getOutOfPlanQty();
    }
    return plannedTillDate;
  }

  /**
   * Completed minus planned-till-date: negative means behind plan. Example: completed 4 against
   * planned 7 gives -3. An invalid date gives 0.
   */
  public static double deviation(GeneralizedRequest gr, long date) {
    double deviation = 0;
    if (GeneralizedRequest.isDateValid(date)) {
      double completed = gr.getCompletedQty();
      deviation = completed - plannedTillDate(gr, date);
    }
    return deviation;
  }


  // ---------------------------- akcni poziavdky -------------------------------------------

  /**
   * Vraci true, pokud je garko aktivni (to jest je mozne zadavat vykazy nebo je zadan aktualni
   * plan. Aktivni se rovna true, pokud je GAR nedokoncene a predchudce je dokoncen.
   */
  public static boolean isGarActive(GeneralizedActionRequest gar) {
    // Quantities are compared with a tolerance of 1e-07. Example: requested 10, completed 10 gives
    // false; completed 3 gives true; completed 0 with a preceding GAR that has requested 5 and
    // completed 5 gives true.
    Preconditions.checkNotNull(gar);
    double requestedQty = gar.getRequestedQty();
    double completedQty = gar.getCompletedQty();
    boolean isActive;

    if (Comparators.compare(completedQty, requestedQty, 1e-07) >= 0) {
      // Vyrobene mnozstvi je vetsi nez pozadovane nebo se rovna. Pak je aktivita nedostupne.
      isActive = false;
    } else if (Comparators.compare(completedQty, 0.0, 1e-07) > 0) {
      // Aktivitu mame zapocatou. Ta je tedy aktivni.
      isActive = true;
    } else {
      // Aktivita je nezapoceta. Mame vlastne aktivitu k dispozici?
      Action act = gar.getAction();
      GeneralizedOrderRequest gor = getNearestGor(gar);

      // The GAR must lie under a GOR, and that GOR's selected actiongram is used to find the
      // preceding action.
      Preconditions.checkNotNull(gor);

      Actiongram actiongram = gor.getSelectedActiongram();
      Action precedingAction = actiongram.getPrecedingAction(act);

      if (precedingAction == null) {
        // Nemame predchozi aktivitu. Aktivita je tedy vzdy k dispozici, protoze je nezapoceta!
        isActive = true;
      } else {
        // The preceding GAR is looked up by action name within the same GOR.
        GeneralizedActionRequest precedingGar = gor.getGar(precedingAction.getName());
        if (Comparators.compare(precedingGar.getCompletedQty(), precedingGar.getRequestedQty(),
            1e-07) >= 0) {
          // Predchozi aktivita je kompletne dokoncena. Nase v tuto chvili zacina. Aktivita je tedy
          // dostupna.
          isActive = true;
        } else {
          // Predchozi aktivita je nedokoncena. Nase zacina potom. Aktivita tedy neni v tuto chvili
          // dostupna.
          isActive = false;
        }
      }

    }

    return isActive;
  }

  /**
   * Odebere z planu pozadovane mnozstvi GAR od zacatku (nebo od konce) jeho aktivit. Metoda vraci,
   * kolik se nepodarilo odplanovat (protoze nebylo dostatek planovaneho mnozstvi).
   */
  public static double unplanQty(GeneralizedActionRequest gar, final double qty, UnplanFrom unplanFrom) {
    if (gar == null) {
      throw new IllegalArgumentException("GAR must not be null.");
    }

    // Values down to -1e-07 are accepted and treated as nearly zero.
    if (qty < -1e-07) {
      throw new IllegalArgumentException("Qty must not be negative.");
    }

    double unplannedQty = qty;

    // Vytvorime si seznam aktivit k odplanovani serazeny od pozadovane hrany.
    List<ActionActivity> actsToProcess = Lists.newArrayList(gar.getActivities());
    // Orders by end, then by start; for END the whole order is reversed, so the latest-ending
    // activity comes first.
    Collections.sort(actsToProcess, new Comparator<ActionActivity>() {
      @Override
      public int compare(ActionActivity o1, ActionActivity o2) {
        int endTimeResult = Long.valueOf(o1.getEnd()).compareTo(Long.valueOf(o2.getEnd()));
        int compResult =
            endTimeResult != 0 ? endTimeResult : Long.valueOf(o1.getStart()).compareTo(
                o2.getStart());
        return unplanFrom == UnplanFrom.BEGINING ? compResult : -compResult;
      }
    });

    // Odplanovavame...
    Iterator<ActionActivity> aaIt = actsToProcess.iterator();
    // Subtracts each activity's quantity in turn. Example: activities 4 and 6 with qty 7: the
    // first is removed (3 left), then 3 - 6 = -3, so the second is cut to 3 and 0 is returned.
    // With qty 12 both are removed and 2 is returned as not unplanned.
    while (unplannedQty > 1e-07  && aaIt.hasNext()) {
      ActionActivity aa = aaIt.next();
      double aaQty = aa.getQty();
      unplannedQty -= aaQty;

      if (unplannedQty < -1e-07 ) {
        // aktivita je vetsi nez zbyvajici mnozstvi: zmensime ji na zbytek.
        // unplannedQty je v tuto chvili -1 * jak moc je activita vetsi.
        aa.setQty(Math.abs(unplannedQty));

      } else {
        // aktivita je pokryta zcela: muzeme ji odebrat.
        removeWorkplaceActivity(gar.getSuperplan(), aa);
      }
    }

    // A remainder below the tolerance is reported as zero.
    if (unplannedQty < 1e-07) {
      unplannedQty = 0;
    }

    // Fired once, with the GAR itself, even when nothing was removed.
    gar.childChanged(gar); // vyvolame udalost.

    return Math.max(unplannedQty, 0.0);
  }

  // ------------------------ plangramy a jejich zmeny -------------------------------------------------


  public static void cancelGorActiongram(GeneralizedOrderRequest gor) {
    // Strips every related activity from the plan and from its GAR, then cancels the GOR's
    // actiongram; no childChanged or StartEndQtyUpdater is run here.
    List<ActionActivity> activities = RelatedActivitiesCollector.collectFrom(gor);
    for (ActionActivity aa : activities) {
      if (gor.getSuperplan() != null) {
        gor.getSuperplan().getPlan().removeActivity(aa);
      }

      GeneralizedActionRequest parent = (GeneralizedActionRequest) aa.getParent();
      if (parent != null) {
        parent.unsafeRemoveActivity(aa);
      }
    }

    gor.unsafeCancelActiongram();
  }


  public static void chooseGorActiongram(GeneralizedOrderRequest gor, Actiongram actiongram) {
    Preconditions.checkNotNull(gor);
    Preconditions.checkNotNull(actiongram);
    // The actiongram must belong to the GOR's own product. Existing activities are not touched;
    // only the selection and summary data change.
    Preconditions.checkState(Collections3.containsObject(gor.getProduct().getActiongrams(),
        actiongram), "Cannot choose actiongram of different product for %s.", gor);

    gor.unsafeSetActiongram(actiongram);
    gor.updateSummaryData();
  }


  // ------------------------------- gory a jejich operace --------------------------

  public static void addGor(Superplan superplan, GeneralizedOrderRequest gor) {
    // Activities already under the GOR are registered in the plan before the GOR is attached and
    // childChanged is fired.
    for (ActionActivity aa : RelatedActivitiesCollector.collectFrom(gor)) {
      superplan.getPlan().addActivity(aa);
    }

    superplan.unsafeAddGor(gor);
    superplan.childChanged(gor);
  }

  /**
   * Returns removed nodes.
   */
  public static List<? extends ProductionTreeNode> removeGor(GeneralizedOrderRequest gor,
      Superplan parent) {
    // A null GOR is treated as already removed, so an empty list comes back.
    if (gor == null) {
      // No gor is same as removed gor
      return Collections.emptyList();
    }

    if (parent != gor.getParent()) {
      throw new IllegalStateException(String.format("%s not a child of %s", gor, parent));
    }

    // Activities are removed from the plan and from their GARs before anything else; the cast
    // requires each collected activity's parent to be a GAR.
    List<ActionActivity> activities = RelatedActivitiesCollector.collectFrom(gor);
    for (ActionActivity aa : activities) {
      if (gor.getSuperplan() != null) {
        gor.getSuperplan().getPlan().removeActivity(aa);
      }

      ((GeneralizedActionRequest) aa.getParent()).unsafeRemoveActivity(aa);
    }

    // Runs while the GOR is still attached: its parent is the Superplan, so getFarthestGor returns
    // the GOR itself.
    StartEndQtyUpdater.updateFrom(getFarthestGor(gor));

    parent.unsafeRemoveGor(gor);
    parent.childChanged(gor);

    // unregister stale gor
    gor.setPlan(null);

    // Runs after detaching, so transaction store activities that pointed at the removed order are
    // turned into external ones.
    updateStoresOnTargetRemoval(parent, gor);

    return activities;
  }

  /**
   * Finds transaction store activities whose target is this object by reference, among the
   * target's materials that the transaction schedule actually holds, and replaces each with an
   * ExternalStoreActivity of the same time, material and quantity.
   */
  protected static void updateStoresOnTargetRemoval(Superplan sp, TransactionStoreActivityTarget target) {

    // Matches are gathered first and changed in a second pass, so the schedule is not altered
    // while its activities are being iterated.
    List<StoreActivity> removedSas = Lists.newArrayList();

    Set<Material> affectedMaterials = getTargetedMaterials(target);

    StoreSchedule ss = sp.getPlan().getStoreSchedule(StoreType.TRANSACTION);
    Set<Material> affectedStoreMaterials = Sets.newHashSet(affectedMaterials);

    affectedStoreMaterials.retainAll(ss.getMaterials());

    for (StoreActivity sa : ss.activities(affectedStoreMaterials)) {
      // The cast requires every activity in the TRANSACTION schedule to be a
      // TransactionStoreActivity.
      TransactionStoreActivity trSa = (TransactionStoreActivity) sa;
      if (trSa.getTarget() == target) {
        removedSas.add(trSa);
      }
    }

    // remove & reset
    for (StoreActivity sa : removedSas) {
      sp.getPlan().removeActivity(sa);
      sp.getPlan().addActivity(new ExternalStoreActivity(sa.getTime(), sa.getMaterial(), sa.getQty()));
    }

  }

  /**
   * Only a GOR is accepted as a target; its product's materials plus the product itself are
   * returned, and any other target throws IllegalArgumentException.
   */
  private static Set<Material> getTargetedMaterials(TransactionStoreActivityTarget target) {
    if (target instanceof GeneralizedOrderRequest) {
      Product product = ((GeneralizedOrderRequest) target).getProduct();
      Set<Material> res = product.materials();
      res.add(product);
      return res;
    } else {
      throw new IllegalArgumentException();
    }

  }

  // ---------------------------- offline aktivity a rebuildy -------------------------

  public static void addOffline(Superplan superplan, OfflineActivity offline) {
    // Offline and rebuild activities go straight into the plan; they have no node in the
    // production tree.
    superplan.getPlan().addActivity(offline);
  }

  public static void addRebuild(Superplan superplan, RebuildActivity rebuild) {
    superplan.getPlan().addActivity(rebuild);
  }

  /**
   * Dispatches on type. Action activities go through removeAa. A cumulative activity has each
   * contained action activity removed from its GAR and the plan, then the container itself.
   * Rebuilds and offlines leave only the plan. Any other type throws.
   */
  public static void removeWorkplaceActivity(Superplan superplan, WorkplaceActivity wa) {
    if (wa instanceof ActionActivity) {
      ActionActivity aa = ((ActionActivity) wa);
      removeAa(aa, aa.getGar());
    } else if (wa instanceof CumulativeWorkplaceActivity) {
      CumulativeWorkplaceActivity cwa = (CumulativeWorkplaceActivity) wa;

      // Walks a copy of the contained activities while each one is removed.
      List<ActionActivity> subActivities =
          Lists.newArrayList(cwa.getActionActivities());

      for (ActionActivity aa : subActivities) {
        removeAa(aa, aa.getGar());
      }

      superplan.getPlan().removeActivity(wa);
    } else if (wa instanceof RebuildActivity || wa instanceof OfflineActivity) {
      superplan.getPlan().removeActivity(wa);
    } else {
      throw new IllegalStateException("Unknown workplace activity type.");
    }
  }

  /**
   * Posune zacatek aktivity tak, aby jeji delka odpovidala norme pro jeji mnozstvi (alespon 1).
   * Pokud by novy zacatek lezel pred puvodnim zacatkem, vyhodi IllegalStateException.
   */
  public static void changeStartToNorm(ActionActivity aa) {
    // vypocteme si dobu vyroby pro tuto operaci
    long timeToMake = aa.getAction().timeToMake(aa.getQty());
    // The duration is at least 1. Example: end 100 and timeToMake 30 give a start of 70, which is
    // accepted if the old start is 70 or earlier; an old start of 80 throws, so the activity can
    // only keep its length or get shorter.
    timeToMake = Math.max(1, timeToMake);
    long newStart = aa.getEnd() - timeToMake;
    if (newStart < aa.getStart()) {
      throw new IllegalStateException("New start date has to be >= old start date.");
    }

    aa.setStart(newStart);
  }
  
  /**
   * Runs the per-workplace cut for every workplace in the shop configuration; each of those calls
   * ends with StartEndQtyUpdater on the whole superplan.
   */
  public static void cutInTime(Superplan superplan, long time, boolean deleteAlternatives) {
    for (Workplace wp : superplan.getPlan().getShopConf().getWorkplaces()) {
      cutInTime(superplan, time, wp, deleteAlternatives);
    }
  }
  
  
  /**
   * Vyhodi vsechny aktivity z daneho pracoviste zacinajici v o nebo po pozadovanem case.
   * 
   */
  public static void cutInTime(Superplan superplan, long time, Workplace wp,
      boolean deleteAlternatives) {
    // vezmeme aktivity od pozadovaneho casu
    Iterator<WorkplaceActivity> waIterator =
        superplan.getPlan().getWorkplaceSchedule(wp).forwardIterator(time);

    // Collects first and removes afterwards. Only action and rebuild activities are taken; offline
    // and cumulative activities stay in the schedule.
    List<WorkplaceActivity> wasToRemove = new ArrayList<WorkplaceActivity>();
    while (waIterator.hasNext()) {
      WorkplaceActivity wa = waIterator.next();
      if (wa instanceof ActionActivity || wa instanceof RebuildActivity) {
        wasToRemove.add(wa);
      }
    }

    for (WorkplaceActivity wa : wasToRemove) {
      if (wa instanceof ActionActivity) {
        ActionActivity aa = ((ActionActivity) wa);
        // The activity is detached through its parent's unsafeRemoveChild without childChanged;
        // the StartEndQtyUpdater run at the end updates the tree instead.
        aa.getParent().unsafeRemoveChild(aa);
      }

      superplan.getPlan().removeActivity(wa);
    }


    // Checks every GOR in the superplan, not only those hit by the cut, and cancels the actiongram
    // of any that has no activities left; fixed or locked orders are not skipped here, unlike in
    // clearPlan.
    if (deleteAlternatives) {
      for (GeneralizedOrderRequest gor : superplan.getGors()) {
        if (RelatedActivitiesCollector.collectFrom(gor).isEmpty()) {
          gor.unsafeCancelActiongram();
        }
      }
    }

    StartEndQtyUpdater.updateFrom(superplan);
  }


  /**
   * For each GOR, clears GAR activities in order up to and including the first GAR whose action's
   * capability requirement is listed. Example: GARs A (cap x), B (cap y), C (cap z) with
   * bottlenecks [y] clear A and B and keep C; if nothing matches, every GAR is cleared. The plan
   * is passed to RebuildPlannerUtils.fixAndRegister afterwards.
   */
  public static void clearToFirstBottleneck(Superplan superplan, List<GeneralizedOrderRequest> gors, List<String> bottlenecks) {
    for (GeneralizedOrderRequest gor : gors) {
      clearToFirstBottleneck(gor, bottlenecks);
    }

    RebuildPlannerUtils.fixAndRegister(superplan.getPlan());
  }


  private static void clearToFirstBottleneck(GeneralizedOrderRequest gor, List<String> bottlenecks) {
    for (GeneralizedActionRequest gar : gor.getGars()) {
      gar.removeRelatedActivities();
      if (bottlenecks.contains(gar.getAction().getCapabilityReq())) {
        break;
      }
    }
  }


  // ----------------------- pomocne -----------------------------

  /**
   * Vraci nadrizeny superplan, nebo null, pokud korenem stromu neni superplan.
   */
  public static Superplan getSuperplan(ProductionTreeNode ptn) {
    // Returns the root only when it is a Superplan, so a detached subtree gives null.
    ProductionTreeNode furthestParent = getRoot(ptn);
    return (furthestParent instanceof Superplan) ? (Superplan) getRoot(ptn) : null;
  }

  /**
   * Vraci nejvzdalenejsiho rodice nebo ptn samotny, pokud jej nikdo nema.
   */
  public static ProductionTreeNode getRoot(ProductionTreeNode ptn) {
    if (ptn == null) {
      throw new IllegalArgumentException("PTN cannot be null");
    }

    ProductionTreeNode res = ptn;
    while (res.getParent() != null) {
      res = res.getParent();
    }

    return res;
  }

  public static GeneralizedOrderRequest getNearestGor(ProductionTreeNode ptn) {
    if (ptn == null) {
      throw new IllegalArgumentException("PTN cannot be null");
    }

    ProductionTreeNode res = ptn;
    // Starts with the node itself, so a GOR returns itself; if no ancestor is a GOR, the walk runs
    // off the root and null is returned.
    while ( (res instanceof GeneralizedOrderRequest)==false && res != null) {
      res = res.getParent();
    }

    return (GeneralizedOrderRequest) res;
  }

  /**
   * Vraci nejvzdalenejsiho rodice, ktery je typu GOR. Pokud ptn nema rodice, vraci null.
   */
  public static GeneralizedOrderRequest getFarthestGor(ProductionTreeNode ptn) {
    if (ptn == null) {
      throw new IllegalArgumentException("PTN cannot be null");
    }

    // A node with no parent, including the superplan itself, gives null.
    if (ptn.getParent() == null) {
      return null;
    }

    ProductionTreeNode res = ptn;
    // Climbs until the next parent is a Superplan. Example: activity, then GAR, then GOR, then
    // Superplan yields the GOR; a GOR directly under the superplan returns itself.
    while (res.getParent() instanceof Superplan == false && res.getParent() != null) {
      res = res.getParent();
    }
    return (GeneralizedOrderRequest) res;
  }
  
  
  
  /**
   * Same as the full form with updatePtns true and protectBlockedGARs false.
   */
  public static ClearResult clearPlan(Superplan superplan, List<Workplace> workplaceList, Long from, Long to,
      boolean clearOfflines, boolean clearAas, boolean clearRebuilds, boolean deleteOverlapping, boolean deleteAlternatives, FixationLevel fixationProtection) {
    return clearPlan(superplan, workplaceList, from, to, clearOfflines, clearAas, clearRebuilds, deleteOverlapping, deleteAlternatives, true, fixationProtection);
  }

  public static ClearResult clearPlan(Superplan superplan, List<Workplace> workplaceList, Long from, Long to,
      boolean clearOfflines, boolean clearAas, boolean clearRebuilds, boolean deleteOverlapping, boolean deleteAlternatives, boolean updatePtns, FixationLevel fixationProtection) {
    // Same as the full form with protectBlockedGARs false.
    return clearPlan(superplan, workplaceList, from, to, clearOfflines, clearAas, clearRebuilds, deleteOverlapping, deleteAlternatives, updatePtns, fixationProtection, false);
  }
  /**
   * Collects matching activities on each listed workplace within [from, to], skipping protected
   * ones, then removes them from the plan and their GARs. It can then cancel actiongrams of
   * affected orders that have no activities left and update the tree, and returns what was removed
   * and which orders changed.
   */
  public static ClearResult clearPlan(Superplan superplan, List<Workplace> workplaceList, Long from, Long to,
      boolean clearOfflines, boolean clearAas, boolean clearRebuilds, boolean deleteOverlapping, boolean deleteAlternatives, boolean updatePtns, FixationLevel fixationProtection, boolean protectBlockedGARs) {
    // Hodnota null u 'from' a 'to' znamena neomezeny interval na dane strane.
    if (workplaceList == null) {
      throw new NullPointerException("Parameter 'workplaceList' must not be null");
    }

    if (superplan == null) {
      throw new NullPointerException("Parameter 'superplan' must not be null");
    }

    if (from != null && to != null && from >= to) {
      throw new IllegalArgumentException("'from' argument must be smaller than 'to' argument.");
    }

    List<WorkplaceActivity> clearedWAList = new ArrayList<WorkplaceActivity>();

    Plan plan = superplan.getPlan();

    // The flags are taken once, before the loop, so each workplace gets its own bounds even though
    // from and to are overwritten inside the loop.
    boolean fromMinusInf = from == null;
    boolean toPlusInf = to == null;

    Set<WorkplaceActivity> protectedWas = Sets.newHashSet();

    // Fixed activities are only gathered when action activities are being cleared; collectFixedWas
    // returns a new mutable set, so blocked-GAR activities can be added to it.
    if (clearAas) {
      protectedWas = collectFixedWas(superplan, fixationProtection);
    }
    
    if(protectBlockedGARs) {
      protectedWas.addAll(collectBlockedGarAas(superplan));
    }
    

    for (Workplace workplace : workplaceList) {
      WorkplaceSchedule schedule = plan.getWorkplaceSchedule(workplace);

      if (fromMinusInf) {
        // Urceni MINUSNEKONECNA v case se resi tak, ze nastavime minimalni cas na minimalni cas
        // aktivity na danem pracovisti. Ale muze tam byt tak i nejaka offline aktivita.
        List<WorkplaceActivity> allActivities = schedule.getActivities();
        // An empty schedule leaves from at Long.MAX_VALUE, and to at Long.MIN_VALUE below, so
        // nothing is cleared on that workplace.
        long workplaceStart = Long.MAX_VALUE;
        for (WorkplaceActivity wa : allActivities) {
          if (wa.getStart() < workplaceStart) {
            workplaceStart = wa.getStart();
          }
        }

        from = workplaceStart;
      }

      if (toPlusInf) {
        // Urceni PLUSNEKONECNA v case se resi tak, ze nastavime maximalni cas na maximum casu konce
        // aktivity na danem pracovisti. Ale muze tam byt tak i nejaka offline aktivita.
        List<WorkplaceActivity> allActivities = schedule.getActivities();
        long workplaceEnd = Long.MIN_VALUE;
        for (WorkplaceActivity wa : allActivities) {
          if (wa.getEnd() > workplaceEnd) {
            workplaceEnd = wa.getEnd();
          }
        }

        to = workplaceEnd;
      }

      Iterator<WorkplaceActivity> waIterator = schedule.forwardIterator(from, deleteOverlapping);
      while (waIterator.hasNext()) {
        WorkplaceActivity wa = waIterator.next();

        long waEnd = wa.getEnd();
        long waStart = wa.getStart();

        
        // Depends on the iterator going forward in time: once an activity starts at or after to,
        // or runs past to while overlaps are kept, the scan of this workplace stops. Example with
        // to 100: an activity from 90 to 110 stops the scan when deleteOverlapping is false and is
        // cleared when it is true.
        if (waStart >= to || (waEnd > to && deleteOverlapping == false)) {
          // Odrezali jsme v horizontu. Dal to nema smysl hledat.
          break;
        }

        if (waEnd > to && (waStart >= to || deleteOverlapping == false)) {
          // Aktivita se overlapuje, ale nemame zadane, ze chceme smazat overlapujici, protoze je
          // z prava mimo rozsah. Proto ji nechame v planu.
          continue;
        }

        // Cumulative activities are cleared through their contained action activities, each
        // checked against protection; the container itself is not added to the result.
        if (((wa instanceof ActionActivity) && clearAas)//
            || ((wa instanceof CumulativeWorkplaceActivity) && clearAas)//
            || ((wa instanceof RebuildActivity) && clearRebuilds)//
            || ((wa instanceof OfflineActivity) && clearOfflines)) {
          if (wa instanceof CumulativeWorkplaceActivity) {
            CumulativeWorkplaceActivity cwa = (CumulativeWorkplaceActivity) wa;
            for (ActionActivity aa : cwa.getActionActivities()) {
              if (!protectedWas.contains(aa)) {
                clearedWAList.add(aa);
              }
            }
          } else if (!protectedWas.contains(wa)) {
            clearedWAList.add(wa);
          }
        }
      }
    }

    // na zaver je treba updatnout objednavky, kterym byly vyhozeny aktivity
    IdentityHashSet<GeneralizedOrderRequest> changedGors = new IdentityHashSet<GeneralizedOrderRequest>();

    // Each activity leaves the plan first and is then detached from its GAR; the identity set
    // records each affected GOR once.
    for (WorkplaceActivity wa : clearedWAList) {
      plan.removeActivity(wa);

      if (wa instanceof ActionActivity) {
        ActionActivity aa = (ActionActivity) wa;

        GeneralizedActionRequest gar = (GeneralizedActionRequest) aa.getParent();

        if (gar != null) {

          GeneralizedOrderRequest gor = getNearestGor(gar);

          if (gor != null) {
            changedGors.add(gor);
          }
          
          gar.unsafeRemoveActivity(aa);
        }
      }
    }

    // Only orders touched by this clear are checked, and fixed or actiongram-locked orders are
    // left alone.
    if(deleteAlternatives){
      for(GeneralizedOrderRequest gor : changedGors){
        if(gor.isFixed() || gor.isActiongramLocked()){
          // pokud je pozadavek fixovany nebo zamceny, nedelam s nim nic. 
          continue;
        }
        
        if(RelatedActivitiesCollector.collectFrom(gor).isEmpty()){
          // smazat selected action gram tehdy, zustane-li objednavka bez vygenerovanych aktivit.  
          gor.unsafeCancelActiongram();
        }
        
      }
    }

    // potrebujem zaktualizovat hodnoty v superplanu
    if (updatePtns) {
      // Passing updatePtns false lets a caller skip this update and run it later.
      StartEndQtyUpdater.updateFrom(superplan);
    }
    

    return new ClearResult(clearedWAList, changedGors);

  }
  
  
  
  /**
   * Gathers the activities of every blocked GAR in every GOR, so clearPlan can leave them in
   * place.
   */
  private static Set<WorkplaceActivity> collectBlockedGarAas(Superplan superplan){
    Set<WorkplaceActivity> retVal = Sets.newHashSet();
    
    for(GeneralizedOrderRequest gor : superplan.getGors()){
      for(GeneralizedActionRequest gar : gor.getGars()){
        boolean blocked = gar.isBlocked();
        
        if(blocked){
          retVal.addAll(gar.getActivities()); 
        }        
      }      
    }
    
    return retVal;    
  }

  

  /**
   * Sets what collectFixedWas protects: NOTHING protects nothing; GOR protects whole orders
   * starting before fixation; GAR and GAR_REBUILD protect whole GARs starting before it, with
   * GAR_REBUILD also adding rebuild chains; AA protects activities starting before it;
   * FULLY_IN_FIXATION protects only activities that also end by the fixation date.
   */
  public enum FixationLevel {
    NOTHING, FULLY_IN_FIXATION, AA, GAR, GAR_REBUILD, GOR
  }

  /**
   * Vraci aktivity chranene fixaci podle zadane urovne (zacinajici v okne "[0, fixace)").
   * Pokud neni pritomna fixacni zona nebo je uroven NOTHING, vraci prazdnou mnozinu.
   */
  protected static Set<WorkplaceActivity> collectFixedWas(Superplan superplan, FixationLevel fixationLevel) {
    // Example with fixation 100, a GOR starting at 50 and a GAR starting at 60 with activities
    // [60,90], [95,120] and [130,150]: AA protects the first two, FULLY_IN_FIXATION only the
    // first.
    Set<WorkplaceActivity> fixedAas = Sets.newHashSet();

    long fixation = superplan.getFixationDate();

    if (fixationLevel == FixationLevel.NOTHING || GeneralizedRequest.isDateValid(fixation) == false) {
      return fixedAas;
    }

    for (GeneralizedOrderRequest gor : superplan.getGors()) {
      // An order starting at or after fixation contributes nothing at any level.
      if (gor.getStartDate() >= fixation) {
        continue;
      }
      
      if (fixationLevel == FixationLevel.GOR) {
        fixedAas.addAll(RelatedActivitiesCollector.collectFrom(gor)); 
      } else{

        for (GeneralizedActionRequest gar : gor.getGars()) {
          if (gar.getStartDate() >= fixation) {
            continue;
          }
  
          if(fixationLevel == FixationLevel.GAR || fixationLevel == FixationLevel.GAR_REBUILD){
            fixedAas.addAll(RelatedActivitiesCollector.collectFrom(gar));
          } else {
            for (ActionActivity aa : gar.getActivities()) {
              if (aa.getStart() >= fixation) {
                continue;
              }
  
              if (fixationLevel == FixationLevel.AA || aa.getEnd() <= fixation) {
                fixedAas.add(aa);
              }
            }
          }
        }
      }
    }
    
    if(fixationLevel == FixationLevel.GAR_REBUILD){
      collectRebuildFixedWas(superplan, fixedAas);
    }

    return fixedAas;
  }

  /**
   * Prida do pozadovaneho setu rebuildy a navazujici akce za fixaci, pokud posledni aktivita pred
   * fixaci na pracovisti byl rebuild.
   */
  protected static void collectRebuildFixedWas(Superplan superplan, Set<WorkplaceActivity> fixedWas) {
    // On each workplace, offline activities are skipped, and the walk remembers whether the last
    // activity starting before fixation was a rebuild. Past fixation, if it was, every following
    // rebuild is added until the first action or cumulative activity, whose GARs' activities are
    // all added before the walk stops; any other type stops it. Example with fixation 100: rebuild
    // at 90, rebuild at 105, action at 110 adds the 105 rebuild and every activity of the action's
    // GAR.
    long fix = superplan.getFixationDate();
    Preconditions.checkState(GeneralizedRequest.isDateValid(fix));

    for (Workplace wp : superplan.getShopConf().getWorkplaces()) {
      WorkplaceSchedule wps = superplan.getPlan().getWorkplaceSchedule(wp);
      Iterator<WorkplaceActivity> iter = wps.forwardIterator();
      
      boolean rebuildFound = false;
      while(iter.hasNext()){
        WorkplaceActivity wa = iter.next(); 
        if(wa instanceof OfflineActivity){
          // offly ignoruji!
          continue;
          
        } else if(wa.getStart() < fix){
          // jsme pred rezem
          rebuildFound = wa instanceof RebuildActivity;
          
        } else {
          // jsme za hranici rezu - pokud se drive nasel rebuild, pridavame do fixed
          if(rebuildFound == false){
            // posledni aktivita pred fixaci nebyl rebuild => konec.
            break;
          }
          
          // bokem prochazim parenty
          if(wa instanceof ActionActivity){
            fixedWas.addAll(RelatedActivitiesCollector.collectFrom(((ActionActivity)wa).getGar()));
            break;
          } else if (wa instanceof CumulativeWorkplaceActivity){
            for(ActionActivity aa : ((CumulativeWorkplaceActivity) wa).getActionActivities()){
              fixedWas.addAll(RelatedActivitiesCollector.collectFrom(aa.getGar()));
            }
            break;
          } else if(wa instanceof RebuildActivity){
            fixedWas.add(wa);
          } else {
            // jiny typ => konec.
            break;
          }
          
        }
      }
    }
  }


  /**
   * Result of clearPlan: the activities taken out of the plan and the orders that lost any of
   * them.
   */
  public record ClearResult(Collection<WorkplaceActivity> removedWas, Collection<GeneralizedOrderRequest> affectedGors) {}
  
  
  
  // ------------------------------ PROPERTIES -------------------------------------------------------------------- //


  public static TimeSpan getTimeBounds(ProductionTreeNode ptn){
    // If no visited request has a valid release or due date, the bounds stay at Long.MAX_VALUE and
    // Long.MIN_VALUE when passed to TimeSpan.
    TimeBoundsVisitor tbv = new TimeBoundsVisitor(); 
    ptn.accept(tbv, false);
    
    return TimeSpan.fromStartEnd(tbv.minTime, tbv.maxTime);
  }
  
  
  /**
   * Only GORs and GARs are visited, so activity start and end times do not affect the bounds.
   */
  private static class TimeBoundsVisitor extends ProductionTreeVisitorAdapter {
    public long minTime = Long.MAX_VALUE;
    public long maxTime = Long.MIN_VALUE;
    
    /**
     * Both release and due dates feed both bounds. Example: release 10 and due 50 on one request
     * and due 80 on another give a span from 10 to 80.
     */
    private final void updateBounds (GeneralizedRequest r){
      long rd = r.getReleaseDate();
      if(GeneralizedRequest.isDateValid(rd)){
        if(minTime > rd){
          minTime = rd;
        }
        
        if(maxTime < rd){
          maxTime = rd;
        }
      }
      
      long dd = r.getDueDate();
      if(GeneralizedRequest.isDateValid(dd)){
        if(minTime > dd){
          minTime = dd;
        }
        
        if(maxTime < dd){
          maxTime = dd;
        }
      }
      
    }

    @Override
    public void visit(GeneralizedOrderRequest gor) {
      updateBounds(gor);
    }


    @Override
    public void visit(GeneralizedActionRequest gar) {
      updateBounds(gar);
    }
    
    
    
  } 
  
  

  /**
   * Odplanuje z GAR mnozstvi naplanovane nad pozadovane mnozstvi.
   */
  public static void cutOverplannedGars(ProductionTreeNode ptn) {
    // Visits the tree and, for each GAR planned above its requested quantity, unplans the excess
    // from the latest activities backwards.
    OverplannedCutter cutter = new OverplannedCutter();
    ptn.accept(cutter, true);
    
  }
  
  
  private static class OverplannedCutter extends ProductionTreeVisitorAdapter{
    
    @Override
    public void visit(GeneralizedActionRequest gar) {
      // The excess is capped by the in-plan quantity, since only activities in the plan can be
      // removed. Example: requested 10, planned 14 and in-plan 3 unplan just 3.
      if (gar.getPlannedQty() > gar.getRequestedQty()){
        unplanQty(gar, Math.min(gar.getPlannedQty() - gar.getRequestedQty(), gar.getInPlanQty()), UnplanFrom.END);
      }
    }
  }

}
