package cz.dalteza.inplan.report.usage;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.math.LongMath;

import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.sdgraph.SdgGorNode;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estimates LPS, LPE of GORs and GARs in a {@link Superplan}.
 *
 * <p>The algorithm computes LPS, LPE of every GAR of every GOR in the superplan, going backwards
 * from the LPE of the GOR. The LPE of a GOR is given by its successor GORs, or by its due date
 * when it has no successors.</p>
 */
public class OldLpseEstimator implements LpseEstimator {

  private static final Logger log = LoggerFactory.getLogger(OldLpseEstimator.class);

  private final Superplan              superplan;
  /** Maps GARs into their LPS/LPE. Identity hash map. */
  private final Map<GeneralizedActionRequest, Lpse>  garLpses;
  /** Maps GORs into their LPS/LPE. Identity hash map. */
  private final Map<GeneralizedOrderRequest, Lpse>  gorLpses;

  /**
   * Maps GOR into its LPE as seen from a predecessor GOR,
   * i.e. the LPS of its first GAR minus the minimum time to prepare.
   * Cleared after the estimation.
   */
  private final Map<GeneralizedOrderRequest, Long> predGorLpes;

  /** Finds GOR succesors. */
  private final SuccGorFinder succGors;

  /** Used in estimation of LPS for each GAR. */
  private final LpsComputer lpsComputer;

  private boolean estimated = false;

  /**
   * Mutable start/end pair, in the same long time units as due dates.
   */
  private static class Lpse {
    private long start, end;
  }

  /** Depending on a mode, finds all GOR successors of the GOR. */
  private interface SuccGorFinder {
    @Nonnull  Iterable<GeneralizedOrderRequest> find(GeneralizedOrderRequest gor);
  }

  /**
   * Constructs LPS, LPE estimator for a {@link #getSuperplan() superplan}.
   * Successors are taken from the "feeds" property and LPS is estimated as non-stop production.
   *
   * @param superplan superplan to be projected
   */
  public OldLpseEstimator(@Nonnull Superplan superplan) {
    this(superplan, GorSuccesorsFrom.FEEDS_PROPERTY, LpsEstimatesFrom.NON_STOP_ONLINE);
  }

  /**
   * Constructs LPS, LPE estimator for a {@link #getSuperplan() superplan}.
   *
   * @param superplan superplan to be projected
   * @param gsf which gors are to be considered as succesors of a gor
   * @param lps way to estimate LPS of a GAR from given LPE of the GAR
   */
  public OldLpseEstimator(@Nonnull Superplan superplan,
                          GorSuccesorsFrom gsf, LpsEstimatesFrom lps) {
    this.superplan = Preconditions.checkNotNull(superplan, "superplan");
    this.garLpses = Maps.newIdentityHashMap();
    this.gorLpses = Maps.newIdentityHashMap();
    this.predGorLpes = Maps.newIdentityHashMap();
    this.succGors = gsf.getSuccGorFinder(superplan);
    this.lpsComputer = lps.getLpsComputer(superplan);
    // Estimation runs during construction, so the getters have data as soon as the object exists.
    estimate();
  }

  public Superplan getSuperplan() {
    return superplan;
  }

  /** Computes LPS, LPE for GORs and GARs. */
  public void estimate() {
    // Later calls do nothing. The results in gorLpses and garLpses are kept.
    if (estimated) return;
    List<GeneralizedOrderRequest> visitedStack = Lists.newArrayList();

    for (GeneralizedOrderRequest gor : superplan.getGors()) {
      estimate(gor, visitedStack);
    }

    // predGorLpes is needed only while the recursion runs, so it is dropped afterwards.
    predGorLpes.clear();
    estimated = true;
  }

  /**
   * Depth-first over successors. gorLpses marks a GOR as done, so each GOR is computed once.
   * visitedGorStack holds only the current recursion path, so finding a successor on it means a
   * cycle, and that edge is skipped.
   */
  private void estimate(GeneralizedOrderRequest gor, List<GeneralizedOrderRequest> visitedGorStack) {
    if (gorLpses.containsKey(gor)) {
      // done already for the GOR gor
      return;
    }
    // min LPE of any successor
    long lpe = Long.MAX_VALUE;
    visitedGorStack.add(gor);
    for (GeneralizedOrderRequest succGor : succGors.find(gor)) {
      if (!visitedGorStack.contains(succGor)) {
        estimate(succGor, visitedGorStack);
        // This entry is always present. estimateGarLpes stores it before gorLpses marks the GOR
        // done, and the map is cleared only after the whole run.
        long lpeFromSucc = predGorLpes.get(succGor);
        if (lpeFromSucc < lpe) lpe = lpeFromSucc;
      } else {
        // The warning is logged only when the superplan has no customer request with that id; the
        // dependency is skipped either way.
        if (superplan.getCustomerRequest(succGor.getId()) == null) {
          // If GOR X depends on GOR Y which in turn depends on X then just ignore the dependency.
          log.warn("Ignoring GORs in cycles: " + succGor.getId());
        }
      }
    }
    // Pop the path after the successors are done, so sibling branches are not taken for cycles.
    visitedGorStack.remove(visitedGorStack.size() - 1);

    // The sentinel is still set when there are no successors or all of them were skipped as
    // cycles. A successor whose LPE is exactly Long.MAX_VALUE also ends in this fallback.
    if (lpe == Long.MAX_VALUE) {
      // no succesors found
      lpe = gor.getDueDate();
    }

    Lpse lpse = new Lpse();
    lpse.end   = lpe;
    // The GOR's LPS is its first GAR's LPS, or its LPE when it has no GARs.
    lpse.start = estimateGarLpes(gor, lpe);
    gorLpses.put(gor, lpse);
  }

  /**
   * Walks the GARs from last to first, and each step's t becomes the LPE of the preceding GAR.
   * Example: gorLpe 100, last GAR taking 30 gives LPS 70; with min time to prepare 5, t = 65 is
   * the LPE of the GAR before it.
   */
  private long estimateGarLpes(GeneralizedOrderRequest gor, long gorLpe) {
    long t = gorLpe;
    Lpse lpse = null;
    List<GeneralizedActionRequest> gars = gor.getGars();
    for (int i = gars.size() - 1; i >= 0; i--) {
      GeneralizedActionRequest gar = gars.get(i);
      Action a = gar.getAction();
      lpse = new Lpse();
      lpse.end = t;
      // Only the quantity not already made out of plan is scheduled.
      double qty = gar.getRequestedQty() - gar.getOutOfPlanQty();
      t = lpsComputer.getLps(a, qty, t);
      lpse.start = t;
      garLpses.put(gar, lpse);

      if (i > 0) {
        GeneralizedActionRequest predGar = gars.get(i - 1);
        Action predA = predGar.getAction();
        double tb = predA.getTransferBatch();
        // A negative transfer batch disables overlap. Overlap applies only when qty exceeds one
        // batch, e.g. qty 40 with tb 10 overlaps the time to make 30 units.
        if (tb >= 0d && qty > tb) {
          // overlap
          long overlapPred = predA.timeToMake(qty - tb);
          long overlap     = a.timeToMake    (qty - tb);
          // checkedAdd throws ArithmeticException on overflow instead of wrapping.
          t = LongMath.checkedAdd(t, Math.min(overlap, overlapPred));
        }
      }
      // compensate for min-time-to-prepare
      t = LongMath.checkedSubtract(t, a.getMinTimeToPrepare());
    }
    // With no GARs this stores gorLpe unchanged.
    predGorLpes.put(gor, t);
    return lpse != null ? lpse.start : gorLpe;
  }

  @Override
  public long getLpe(GeneralizedActionRequest gar) {
    // The maps use identity, so an equal but distinct request instance gets UNSET_DATE.
    Lpse v = garLpses.get(gar);
    return v == null
      ? GeneralizedRequest.UNSET_DATE
      : v.end;
  }

  @Override
  public long getLpe(GeneralizedOrderRequest gor) {
    Lpse v = gorLpses.get(gor);
    return v == null
      ? GeneralizedRequest.UNSET_DATE
      : v.end;
  }

  @Override
  public long getLps(GeneralizedActionRequest gar) {
    Lpse v = garLpses.get(gar);
    return v == null
      ? GeneralizedRequest.UNSET_DATE
      : v.start;
  }

  @Override
  public long getLps(GeneralizedOrderRequest gor) {
    Lpse v = gorLpses.get(gor);
    return v == null
      ? GeneralizedRequest.UNSET_DATE
      : v.start;
  }

  /**
   * GORs succeding (right after completion) other GORs.
   */
  public static enum GorSuccesorsFrom {
    /** Following the "feeds" property with GOR ids separated by ',' and trimmed. */
    FEEDS_PROPERTY {
      // The property definition is looked up once. If the shop has no "feeds" definition, no GOR
      // has successors and due dates are used.
      @Override @Nonnull SuccGorFinder getSuccGorFinder(final Superplan superplan) {
        final PropertyDefinition feedsPd
          = superplan.getShopConf().getPropertyDefinition(GeneralizedOrderRequest.class, "feeds");
        return new SuccGorFinder() {
          @Override @Nonnull public Iterable<GeneralizedOrderRequest> find(GeneralizedOrderRequest gor) {
            List<GeneralizedOrderRequest> gors;
            if (feedsPd != null) {
              gors = Lists.newArrayList();
              String feeds = Strings.nullToEmpty((String) gor.getProperty(feedsPd));
              // Empty entries are skipped and unknown ids are dropped silently, e.g. "A, ,X" with
              // no GOR X yields only A.
              for (String fedGorId : Splitter.on(',').omitEmptyStrings().trimResults().split(feeds)) {
                GeneralizedOrderRequest fedGor = superplan.getGor(fedGorId);
                if (fedGor != null) gors.add(fedGor);
              }
            } else {
              gors = Collections.emptyList();
            }
            return gors;
          }
        };
      }
    },

    /** GOR succeded by its direct GOR successors in the store dependency graph. */
    SD_GRAPH {
      @Override @Nonnull SuccGorFinder getSuccGorFinder(Superplan superplan) {
        final StoreDependencyGraph sdgraph = superplan.getSDGraph();
        return new SuccGorFinder() {
          @Override @Nonnull public Iterable<GeneralizedOrderRequest> find(GeneralizedOrderRequest gor) {
            // A lazy view; the transform runs again on each iteration.
            return Collections2.transform(sdgraph.getNode(gor).getDirectSuccessors(SdgGorNode.class),
                new Function<SdgGorNode, GeneralizedOrderRequest>() {
                  @Override @Nullable public GeneralizedOrderRequest apply(@Nullable SdgGorNode input) {
                    return input.getGor();
                  }}
            );
          }
        };
      }
    };

    @Nonnull abstract SuccGorFinder getSuccGorFinder(Superplan superplan);
  }

  /** Tool to compute LPS for a GAR with action and requested qty from its LPE. */
  @VisibleForTesting protected interface LpsComputer {
    long getLps(Action a, double qty, long lpe);
  }

  /** Way to estimate LPS of a GAR from LPE of the GAR. */
  public static enum LpsEstimatesFrom {
    /** Ignores any produce dates. Always produces the qty from LPE as non-stop as possible. */
    NON_STOP_ONLINE {
      @Override @Nonnull LpsComputer getLpsComputer(Superplan superplan) {
        return new LpsComputer() {
          @Override public long getLps(Action a, double qty, long lpe) {
            // Example: lpe 100 with timeToMake 30 gives LPS 70. Overflow throws
            // ArithmeticException.
            return LongMath.checkedSubtract(lpe, a.timeToMake(qty));
          }
        };
      }
    },

    /**
     * Considers production plan of all workplaces (related to the action)
     * including offline time. Hence, LPS becomes dependent on the plan.
     * The latest LPS over all the workplaces is taken.
     */
    PLAN_OFFLINES {
      @Override @Nonnull LpsComputer getLpsComputer(Superplan superplan) {
        final Plan plan = superplan.getPlan();
        final ShopConfiguration conf = superplan.getShopConf();
        return new LpsComputer() {
          @Override public long getLps(Action a, double qty, long lpe) {
            // If no workplace has the capability, this returns Long.MIN_VALUE.
            long maxLps = Long.MIN_VALUE;
            long ttm = a.timeToMake(qty);
            for (Workplace wp : conf.getWorkplaces(a.getCapabilityReq())) {
              long lps = getLpsOnWorkplace(wp, ttm, lpe);
              if (lps > maxLps) maxLps = lps;
            }
            return maxLps;
          }

          // Consumes ttm backwards from lpe over work time and bubbles, skipping offline
          // activities. If the schedule runs out first, the start of the last span used is
          // returned, not lpe minus ttm.
          private long getLpsOnWorkplace(Workplace wp, long ttm, long lpe) {
            WorkplaceSchedule wps = plan.getWorkplaceSchedule(wp);
            Iterator<WorkplaceActivity> iter = wps.backwardIteratorWithBubbles(lpe, true);

            // With ttm 0 the loop never runs and lpe is returned.
            long t = ttm;
            long lps = lpe;
            // iterating within [Long.MIN_VALUE , lpe]
            while (iter.hasNext() && t > 0L) {
              WorkplaceActivity wpa = iter.next();
              if (!(wpa instanceof OfflineActivity)) {
                // work time or bubble between [wpa.getStart, wpa.getEnd]
                long end = Math.min(wpa.getEnd(), lpe);
                long usable = end - wpa.getStart();
                if (usable < 0L) usable = t; // negative span: use all the remaining time
                long useT = Math.min(t, usable);
                t -= useT;
                // Example: lpe 100, ttm 30. Work [80,120] gives 20, t = 10, lps = 80. Offline
                // [60,80] is skipped. Work [40,60] gives 10, lps = 50.
                lps = end - useT;
              }
            }

            return lps;
          }
        };
      }
    };

    @Nonnull abstract LpsComputer getLpsComputer(Superplan superplan);
  }
}
