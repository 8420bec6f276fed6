/*
 * Static checks over a shop configuration or a plan that add Problem entries to one shared list.
 * The result is wrapped in a ValidationResult, which derives the overall validity from the problem
 * levels. validate(Plan) runs, in order, the overlap checks for each workplace, the rebuild check,
 * the action length checks, the negative store check and the fill checks for cumulative
 * workplaces, so problems appear in the result in that order.
 */
package cz.dalteza.inplan.validation;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils.Rebuild;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.IdentityHashSet;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains static operations for plan validation. The operations go
 * through the schedules and activities of the plan, checking all attributes
 * and combinations of attributes against various modelling rules.
 *
 */
public final class Validator {

  /**
   * The maximum time tolerance for floating point errors.
   */
  public static final long TIME_TOLERANCE = 60_000;

  private Validator() {
  }

  /**
   * Validates the shop configuration.
   *
   * @param shopConfiguration
   *          configuration
   * @return validation result
   */
  public static ValidationResult validate(final ShopConfiguration shopConfiguration) {
    List<Problem> res = new ArrayList<>();

    for (Product product : shopConfiguration.getProducts()) {
      for (Actiongram actiongram : product.getActiongrams()) {
        for (Action action : actiongram.getActions()) {

          // Only workplaces that meet the action's capability requirement are checked against it.
          List<Workplace> feasibleWps = shopConfiguration.getWorkplaces(action.getCapabilityReq());

          checkCumulatives(res, action, feasibleWps);
        }
      }
    }

    return new ValidationResult(res);
  }

  /**
   * Adds one problem for each pair where exactly one of the workplace and the action is
   * cumulative; matching pairs add nothing.
   */
  private static void checkCumulatives(List<Problem> res, Action action, List<Workplace> feasibleWps) {
    for (Workplace wp : feasibleWps) {
      if (wp.isCumulative() && !(action instanceof CumulativeAction)) {
        res.add(Problem.createProblem2("02200", action, wp));
      }
      if (!wp.isCumulative() && action instanceof CumulativeAction) {
        res.add(Problem.createProblem2("02300", action, wp));
      }
    }
  }

  /**
   * Validates the whole plan from all aspects.
   *
   * @param plan
   *          plan
   * @return validation result
   */
  public static ValidationResult validate(final Plan plan) {
    ArrayList<Problem> res = new ArrayList<>();

    for (Workplace wp : plan.getShopConf().getWorkplaces()) {
      checkOverlaps(plan.getWorkplaceSchedule(wp), res);
    }

    checkRebuilds(plan, res);

    for (Workplace wp : plan.getShopConf().getWorkplaces()) {
      checkActionLengths(plan.getWorkplaceSchedule(wp), res);
    }

    checkNegativeStore(plan, res);

    for (Workplace wp : plan.getShopConf().getWorkplaces()) {
      if (wp.isCumulative()) {
        checkMaxFills(plan.getWorkplaceSchedule(wp), res);
      }
    }

    return new ValidationResult(res);
  }

  /**
   * Keeps the activity with the latest end seen so far and reports each later activity that starts
   * before that end. Example: A 0–10, B 2–5, C 7–12 reports A/B and A/C; B never replaces A
   * because 5 < 10, and C then becomes the latest with end 12.
   */
  private static void checkOverlaps(WorkplaceSchedule ws, List<Problem> res) {
    long latestEnd = Long.MIN_VALUE;
    WorkplaceActivity latestA = null;

    for (WorkplaceActivity wa : ws.activities()) {
      if (latestA != null && latestEnd > wa.getStart()) {
        res.add(Problem.createProblem2("02400", latestA, wa));
      }

      if (wa.getEnd() > latestEnd) {
        latestA = wa;
        latestEnd = wa.getEnd();
      }

    }
  }

  /**
   * fix2 returns rebuilds to delete and rebuilds to add. A deletion and an addition on the same
   * workplace object with the same end are paired as one changed rebuild. Additions left unpaired
   * are new rebuilds, and deletions left unpaired are removed rebuilds.
   */
  private static void checkRebuilds(Plan plan, List<Problem> res) {
    Tuple<List<Rebuild>, List<Rebuild>> changes = RebuildPlannerUtils.fix2(plan);

    List<Rebuild> deletions = changes.getFirst();
    List<Rebuild> additions = changes.getSecond();
    List<Tuple<Rebuild, Rebuild>> fixes = Lists.newArrayList();

    for (Rebuild reb1 : deletions) {
      Rebuild reb2 = null;

      Iterator<Rebuild> addIt = additions.iterator();
      while (addIt.hasNext()) {
        Rebuild add = addIt.next();
        if (reb1.getEnd() == add.getEnd() && reb1.getWp() == add.getWp()) {
          reb2 = add;
          // Removing the matched addition stops it from pairing with a second deletion and leaves
          // only unmatched additions for the next loop.
          addIt.remove();
          break;
        }
      }

      Tuple<Rebuild, Rebuild> fix = Tuple.create(reb1, reb2);
      fixes.add(fix);
    }

    for (Rebuild reb : additions) {
      Tuple<Rebuild, Rebuild> fix = Tuple.create(null, reb);
      fixes.add(fix);
    }

    for (Tuple<Rebuild, Rebuild> fix : fixes) {
      Rebuild reb1 = fix.getFirst();
      Rebuild reb2 = fix.getSecond();

      String prCode = null;
      Workplace wp = null;
      long end = 0;

      if (reb1 == null) {
        // new rebuild
        prCode = "00100";
        wp = reb2.getWp();
        // New rebuilds are dated by their expected start; the other cases use the end of the
        // existing rebuild.
        end = reb2.getExpectedStart();
      } else if (reb2 == null) {
        // deleted rebuild
        wp = reb1.getWp();
        end = reb1.getEnd();

        // A removed rebuild gets a different code depending on whether an action follows it
        // directly at its end.
        WorkplaceActivity adjAction = findAdjacentAction(plan, wp, end);
        if (adjAction == null) {
          prCode = "00200";
        } else {
          prCode = "00300";
        }
      } else {
        // changed rebuild
        if (reb1.getRt() != reb2.getRt()) {
          prCode = "00400";
          wp = reb1.getWp();
          end = reb1.getEnd();
        } else if (reb1.getRebLength() != reb2.getRt().getTime()) {
          prCode = "00500";
          wp = reb1.getWp();
          end = reb1.getEnd();
        }
      }

      Problem pr = null;

      if (prCode != null) {
        String date = Formatter.formatMediumDateTime(end);

        pr = Problem.createProblem2(prCode, wp, date);
        res.add(pr);
      }
    }
  }

  /**
   * Walks forward from time, skipping offline activities. It returns the first action or
   * cumulative activity, and null at a bubble, at a rebuild or at the end of the schedule. Any
   * other activity type throws.
   */
  private static WorkplaceActivity findAdjacentAction(Plan plan, Workplace wp, long time) {
    WorkplaceSchedule wps = plan.getWorkplaceSchedule(wp);
    Iterator<WorkplaceActivity> it = wps.forwardIteratorWithBubblesCut(time);
    WorkplaceActivity nextWa = null;
    while (it.hasNext()) {
      WorkplaceActivity wa = it.next();

      if (wa instanceof CumulativeWorkplaceActivity || wa instanceof ActionActivity) {
        nextWa = wa;
        break;
      } else if (wa instanceof Bubble || wa instanceof RebuildActivity) {
        nextWa = null;
        break;
      } else if (!(wa instanceof OfflineActivity)) {
        throw new IllegalArgumentException("unknown workplace activity type");
      }
    }
    return nextWa;
  }

  private static void checkActionLengths(WorkplaceSchedule ws, List<Problem> res) {
    for (WorkplaceActivity wa : ws.activities()) {
      if (wa instanceof ActionActivity) {
        ActionActivity aa = (ActionActivity) wa;

        // The expected duration is computed again from the action and quantity and compared with
        // the scheduled duration.
        long expectedDuration = aa.getAction().timeToMake(aa.getQty());
        long diff = Math.abs(aa.getDuration() - expectedDuration);

        GeneralizedActionRequest gar = aa.getGar();

        long actionSpecificTolerance;
        if (gar != null) {
          Action act = gar.getAction();
          // One granularity unit of the requested action is allowed as tolerance, so a problem
          // needs the difference to exceed both this and TIME_TOLERANCE. Example: with a unit time
          // of 120000, a difference of 100000 passes.
          actionSpecificTolerance = act.timeToMake(act.getGranularity());
        } else {
          actionSpecificTolerance = 0;
          // Without a request the activity gets its own problem, and its length is still checked
          // against TIME_TOLERANCE alone.
          res.add(Problem.createProblem2("02650", aa));
        }

        if (diff > TIME_TOLERANCE && diff > actionSpecificTolerance) {
          // The last argument is expected minus actual, which is negative when the activity runs
          // longer than expected.
          res.add(Problem.createProblem2("02700", aa, expectedDuration, aa.getDuration(),
              expectedDuration - aa.getDuration()));
        }
      }
    }
  }

  private static void checkNegativeStore(Plan plan, List<Problem> res) {
    StoreSchedule ss = plan.getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);

    for (Material m : plan.getShopConf().getMatprods()) {
      double lastQ = 0;

      // Only a move from a non-negative to a negative quantity, with 1e-07 tolerance, is reported,
      // so each negative stretch is reported once. Because lastQ starts at 0, a negative first
      // value is reported too. Example: 5, -2, -3, 1, -1 reports -2 and -1.
      for (Tuple<Long, Double> timeVal : ss.quantities(m)) {
        if (Comparators.compare(lastQ, 0.0, 1e-07) >= 0
            && Comparators.compare(timeVal.getSecond(), 0.0, 1e-07) < 0) {
          res.add(Problem.createProblem2("02750", m, timeVal.getSecond(), timeVal.getFirst()));
        }

        lastQ = timeVal.getSecond();
      }
    }

  }

  private static void checkMaxFills(WorkplaceSchedule workplaceSchedule, List<Problem> res) {
    Set<CumulativeAction> cas = new IdentityHashSet<>();

    for (WorkplaceActivity wa : workplaceSchedule.activities()) {
      if (wa instanceof CumulativeWorkplaceActivity) {
        CumulativeWorkplaceActivity cwa = (CumulativeWorkplaceActivity) wa;

        // A small slack above 1.0 absorbs rounding; consumption is reported as a percentage, e.g.
        // 1.05 becomes 105.0.
        if (cwa.getConsumption() > 1.0000001) {
          res.add(Problem.createProblem2("02800", cwa, 100.0 * cwa.getConsumption()));
        }

        // The identity set is reused and cleared for each activity; it holds the distinct actions
        // whose quantities are summed below. The cast requires every action in a cumulative
        // activity to be a CumulativeAction.
        cas.clear();
        for (ActionActivity aa : cwa.getActionActivities()) {
          cas.add((CumulativeAction) aa.getAction());
        }

        for (CumulativeAction ca : cas) {
          double caQty = 0;

          for (ActionActivity aa : cwa.getActionActivities()) {
            if (aa.getAction() == ca) {
              caQty += aa.getQty();
            }
          }

          if (caQty > ca.getMaxFill()) {
            res.add(Problem.createProblem2("02850", cwa, ca));
          }
        }
      }
    }
  }

  private static void checkPlanMembership(Plan plan, List<Problem> res) {
    for (Activity a : plan.activities()) {
      // Compares by identity, so an activity that points to any other Plan object is reported.
      if (a.getPlan() != plan) {
        res.add(Problem.createProblem2("02900", a, a.getPlan()));
      }
    }
  }

  public static ValidationResult validateForPlanning(Plan plan) {
    // Returns a result with no problems, so its validity is VALID.
    return new ValidationResult();
  }
}
