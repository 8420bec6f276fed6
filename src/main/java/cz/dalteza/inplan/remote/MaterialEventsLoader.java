package cz.dalteza.inplan.remote;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.remote.common.MaterialEvent;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.store.TransactionStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates {@link StoreActivity} instances for each corresponding {@link MaterialEvent}
 * and adds each store activity to the plan.
 */
public class MaterialEventsLoader {

  private static final Logger log = LoggerFactory.getLogger(MaterialEventsLoader.class);

  private final Superplan superplan;

  private final Plan plan;

  private final ShopConfiguration conf;

  private final List<Problem> problems;

  private MaterialEventsLoader(Superplan superplan) {
    this.superplan = superplan;
    this.plan = superplan.getPlan();
    this.conf = superplan.getShopConf();
    this.problems = Lists.newArrayList();
  }

  /**
   * Removes all activities of the external and transaction store schedules.
   */
  private void clearStoreActivities() {
    plan.getStoreSchedule(StoreType.EXTERNAL).removeAllActivities();
    plan.getStoreSchedule(StoreType.TRANSACTION).removeAllActivities();
  }

  private void loadEvents(List<MaterialEvent> materialEvents) {
    problems.clear();
    for (MaterialEvent me : materialEvents) {
      StoreActivity sa = null;

      // Interpreting the event.
      Material material = conf.getMatprod(me.getMaterial());
      Date date = me.getDate();
      if (date == null) {
        log.warn("Skipping material event {} that doesn't have date set.", me);
        problems.add(Problem.createProblem2("01300", me));
        continue;
      }
      if (material == null) {
        log.warn("Skipping material event {} because it has unknown material.", me);
        problems.add(Problem.createProblem2("01500", me));
        continue;
      }
      long time = date.getTime();

      switch (me.getLinkingType()) {
        case GOR:
          GeneralizedOrderRequest gor = superplan.getGor(me.getLinkTarget());
          if (gor == null) {
            // Unknown target GOR: fall back to an external activity and report a problem.
            log.warn("Target GOR not found for material event {}. Creating external activity instead.", me);
            problems.add(Problem.createProblem2("03750", me));
            sa = new ExternalStoreActivity(time, material, me.getQty(), me.getDescription());
          } else {
            sa = new TransactionStoreActivity(time, material, me.getQty(), gor);
          }
          break;
        case UNLINKED:
          sa = new ExternalStoreActivity(time, material, me.getQty(), me.getDescription());
          break;
        default:
          throw new IllegalStateException("Unknown material event linking type received.");
      }

      // Adding the result where appropriate.
      if (sa != null) {
        plan.addActivity(sa);
      }
    }
  }

  /** Non-fatal problems that might need to be notified. */
  public List<Problem> getProblems() {
    return problems;
  }

  /**
   * Reloads all material events into schedule. Existing external and
   * transaction store activities are removed first.
   *
   * @param superplan        {@link Superplan} to be manipulated
   * @param materialEvents   Events to be loaded
   */
  public static MaterialEventsLoader reloadMaterialEvents(Superplan superplan, List<MaterialEvent> materialEvents) {
    final MaterialEventsLoader loader = new MaterialEventsLoader(superplan);
    loader.clearStoreActivities();
    loader.loadEvents(materialEvents);
    return loader;
  }
}
