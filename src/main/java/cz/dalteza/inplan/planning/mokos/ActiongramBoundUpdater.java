/*
 * Computes earliest-start bounds for each operation from its planned predecessors and its release
 * date, and writes them onto the operation as one simple bound plus per-workplace composite
 * bounds. process() recomputes bounds for incoming operations and forwards them to the default
 * successor; for a change-tracking set only added and removed members are handled and a read-only
 * view of the accumulated set is forwarded. onOperationPlanned increments a counter and recomputes
 * the successors; each operation stores the counter value it was last computed at, so an operation
 * is skipped until something new has been planned. For actiongram starts the bound may also raise
 * the nearest order request's authorization date.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.util.ChangeTrackingSet;
import cz.dalteza.inplan.util.DefaultChangeTrackingSet;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.UnmodifiableChangeTrackingSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Updates bounds due to actiongram for simple and complex transfer batches.
 */
public class ActiongramBoundUpdater extends Processor {
  /**
   * Property key under which each operation stores the plannedCnt value of its last bound
   * computation.
   */
  private static final String ABU_CNT_KEY = "ActiongramBoundUpdater.cnt";

  /**
   * Acts as a version stamp: any value above an operation's stored stamp forces that operation's
   * bound to be recomputed.
   */
  private int plannedCnt;
  /**
   * Zero or less disables the cap; a positive value enlarges the transfer batch so the requested
   * quantity splits into at most this many batches.
   */
  private int maxBatchCount = 0;
  /**
   * Resolved in setScheduler; when null, updateAuthorization changes nothing, and when only
   * authConstPd is null the date is still written without a constraint.
   */
  private PropertyDefinition authPd;
  private PropertyDefinition authConstPd;
  /**
   * Accumulates operations across change-tracking calls; outputOpsView is the read-only wrapper
   * handed to the successor.
   */
  private final Set<Operation> outputOps;
  private final Set<Operation> outputOpsView;
  
  
  public ActiongramBoundUpdater() {
    outputOps = DefaultChangeTrackingSet.create();
    outputOpsView = new UnmodifiableChangeTrackingSet<>((ChangeTrackingSet<Operation>)outputOps);
  }

  @Override
  public void setSuccessors(List<Processor> successors) {
    super.setSuccessors(successors);
    // process always routes to getDefaultSuccessor(), so the successor list is checked here.
    checkOneSuccessor();
  }

  @Override
  public void setScheduler(Scheduler scheduler) {
    super.setScheduler(scheduler);
    
    // Looked up once per scheduler and reused for every authorization update.
    ShopConfiguration conf = scheduler.getSuperplan().getShopConf();
    authPd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, "authorizationDate");
    authConstPd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, "authorizationConstraint");
  }

  @Override
  public void onOperationPlanned(Operation op) {
    // Raising the counter invalidates every stored stamp; the newly planned operation's successors
    // are recomputed at once because their bounds depend on its schedule.
    plannedCnt++;
    for (Operation succOp : op.getSuccessors()) {
      updateOpAgBound(succOp);
    }
  }

  @Override
  public Tuple<Processor,Set<Operation>> process(Set<Operation> ops) {
    if (ops instanceof ChangeTrackingSet) {
      ChangeTrackingSet.Changes<Operation> changes = ((ChangeTrackingSet<Operation>)ops).getChanges();
      for (Operation op : changes.getAdded()) {
        updateOpAgBound(op);
        outputOps.add(op);
      }
      // Removed operations leave the forwarded set, but the bounds already written on them stay.
      for (Operation op : changes.getRemoved()) {
        outputOps.remove(op);
      }
      return Tuple.create(getDefaultSuccessor(),outputOpsView);
    } else {
      
      // Without change tracking every operation is recomputed, subject to the stamp check, and the
      // same set is passed on.
      for (Operation op : ops) {
        updateOpAgBound(op);
      }
    
      return Tuple.create(getDefaultSuccessor(), ops);
    }
  }

  private void updateOpAgBound(Operation op) {
    Object cnt = op.getProperty(ABU_CNT_KEY);
    // Example: a stamp of 5 with plannedCnt 5 returns early; after one more operation is planned,
    // plannedCnt is 6 and the bound is recomputed.
    if ((cnt instanceof Integer) && ((Integer)cnt >= plannedCnt)) {
      return;
    }

    // Long.MIN_VALUE stands for no bound when no planned predecessor or valid release date
    // applies.
    long simpleBound = Long.MIN_VALUE;
    Map<Workplace,Long> complexBound = Maps.newHashMap();
    
    Operation boundingPredOp = null;
    for (Operation predOp : op.getPredecessors()) {
      Action predActn = predOp.getAction();
      if (predOp.isPlanned()) {
        // Actiongram starts and predecessors without a positive transfer batch give one start
        // time; the others give per-workplace times, and those are merged by maximum across
        // predecessors.
        if (  op.isActiongramStart()
           || (predActn.getTransferBatch() <= 0)) {
          long startTime = getTimeToStartSimple(predOp, op);

          // A strict comparison keeps the earliest-iterated predecessor as the bounding one when
          // start times tie.
          if (startTime > simpleBound) {
            simpleBound = startTime;
            boundingPredOp = predOp;
          }
        } else {
          Map<Workplace,Long> sub = getTimeToStartTransferBatch(predOp, op);
          sub.forEach((workplace,t) -> complexBound.merge(workplace, t, Math::max));
        }
      }
    }
    long rd = op.getGar().getReleaseDate();
    // On a tie the release date wins, and boundingPredOp is cleared so the authorization
    // constraint reports the release date instead of a predecessor.
    if (GeneralizedRequest.isDateValid(rd) && simpleBound <= rd) {
      simpleBound = rd;
      boundingPredOp = null;
    }
    
    if (op.isActiongramStart()) {
      updateAuthorization(op, simpleBound, boundingPredOp);
    }
    
    op.updateSimpleBound(this, simpleBound);
    
    for (Map.Entry<Workplace, Long> entry : complexBound.entrySet()) {
      op.updateCompositeBound(this, entry.getKey(), entry.getValue());
    }
    
    // Written last, so a later call made before anything new is planned returns immediately.
    op.setProperty(ABU_CNT_KEY, plannedCnt);
  }

  /**
   * Only ever raises the nearest order request's authorization date, when it is unset or below
   * agBound; the constraint records the bounding predecessor's order id, or the localized
   * release-date text when no predecessor set the bound.
   */
  private void updateAuthorization(
      @Nonnull Operation op,
      long agBound,
      @Nullable Operation boundingPredOp)
  {
    if (authPd != null) {
      GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(op.getGar());
      Long auth = (Long)gor.getProperty(authPd);
      if ((auth == null) || (auth < agBound)) {
        gor.setProperty(authPd, agBound);
        if (authConstPd != null) {
          String constraint = Localizer.getString("mokos.authorization_rd");
          if (boundingPredOp != null) {
            constraint = ProductionTreeAlgorithms.getNearestGor(boundingPredOp.getGar()).getId();
          }
          gor.setProperty(authConstPd, constraint);
        }
      }
    }
  }
  
  /**
   * Get minimal start time assuming no transferBatch or whole operation (op) batched.
   */
  private long getTimeToStartSimple(Operation predOp, Operation op) {
    Action predActn = predOp.getAction();
    Action actn = op.getAction();
    
    final double tb = predActn.getTransferBatch();
    // The caller routes only these cases here; a positive transfer batch on a non-start operation
    // belongs to getTimeToStartTransferBatch.
    Preconditions.checkArgument(op.isActiongramStart() || (tb <= 0));

    long res = Long.MIN_VALUE;

    // An actiongram start may begin once the predecessor starts work; tb < 0 waits for the
    // predecessor's last action activity to end; tb == 0 waits for its first action activity to
    // start.
    if (op.isActiongramStart()) {
      res = Util.getFirstPlannedWa(predOp).getStart() + actn.getMinTimeToPrepare();
    } else if (tb < 0) {
      res = Util.getLastPlannedAa(predOp).getEnd() + actn.getMinTimeToPrepare();
    } else if (tb == 0) {
      res = Util.getFirstPlannedAa(predOp).getStart() + actn.getMinTimeToPrepare();
    }

    return res;
  }

  /**
   * For complex goods and action.transferBatch set, get minimal start time for each WorkplaceSchedule.
   * Method checks possibility to start op earlier than its whole batch is finished by predecessor (predOp),
   * it is possible using workplaceSchedule only (action groups note batching).
   * 
   * Note that op.productionTime * op.qtyCoef * predOp.transferBatch should be at last that of predOp,
   * to make schedule posible.
   * 
   * @return map for candidate workplaceSchedules where earliest start time of op is possible hypotheticaly
   */
  private Map<Workplace,Long> getTimeToStartTransferBatch(Operation predOp, Operation op) {
    Preconditions.checkArgument(predOp.isPlanned());
    Preconditions.checkArgument(!op.isActiongramStart());
    Action predActn = predOp.getAction();
    Action actn = op.getAction();
    Preconditions.checkArgument(predActn.getTransferBatch() > 0);
    // maxBatchCount - maximal number of batches.
    // Shorter batches are done if maximal number would be exceeded.
    final double tb = maxBatchCount > 0
        ? Math.max(predOp.getGar().getRequestedQty() / maxBatchCount,predActn.getTransferBatch())
        : predActn.getTransferBatch(); // baseline predOp transfer batch
    // Example: requested quantity 100, maxBatchCount 4 and transfer batch 10 give tb = max(25, 10)
    // = 25.
    final double unplannedBatchTime = actn.getProductionTime() * tb * actn.getQtyCoef()
                                    / predActn.getQtyCoef();  // processing time of transferBatch of op
    // Example: quantity 100 with tb 30 leaves a last batch of 10; when tb divides the quantity the
    // remainder is about zero and a full tb is used.
    double unplannedLastBatchSize = predOp.getGar().getRequestedQty() % tb; // size of last batch of predOp
    if (unplannedLastBatchSize <= 1E-7) {
      unplannedLastBatchSize = tb;  // avoid controlling verification later for the case when tb divides overall qty of predOp
    }
    final double unplannedLastBatchLength = actn.getProductionTime() * unplannedLastBatchSize;

    double predOop = predOp.getGar().getOutOfPlanQty();
    // The predecessor counts only whole batches, while op counts a started batch as done; example:
    // predecessor out-of-plan 25 and op out-of-plan 12 with tb 10 give 2 and 2.
    int predCompletedBatches = (int)Math.floor(predOop / tb);

    double oop = op.getGar().getOutOfPlanQty();
    int completedBatches = (int)Math.ceil(oop / tb);

    // The first batch op still needs from the predecessor's planned output; with the numbers above
    // it is 0, so no planned batch time bounds maxStart.
    int effectiveFirstBatch = Math.max(completedBatches - predCompletedBatches, 0);

    double time = actn.timeToMake(op.getGar().getAmount()); // complete time of op
    // Batch completion times come from the predecessor's first planning only.
    List<Long> plannedBatchTimes = getBatchTimes(predOp.getPlannings().get(0).getActivityChanges(), tb, predOop);
    long maxStart = Long.MIN_VALUE;
    // When op's total time is shorter than its last batch, op just follows the end of the
    // predecessor's last added action activity and takes the first free time on each capable
    // workplace.
    if (time < unplannedLastBatchLength) {
      List<ActivityChange> acs = predOp.getPlannings().get(0).getActivityChanges();
      // Scanned in reverse to find the last added action activity.
      for (ActivityChange ac : Lists.reverse(acs)) {
        if (ac.getChangeType() == ActivityChange.ChangeType.ADDED && (ac.getActivity() instanceof ActionActivity)) {
          maxStart = ((ActionActivity)ac.getActivity()).getEnd();
          break;
        }
      }
      return getFirstAvailableTime(maxStart, actn.getCapabilityReq());
    } else {
      // Otherwise the lower bound is the start of the predecessor's first added action activity.
      for (ActivityChange ac : predOp.getPlannings().get(0).getActivityChanges()) {
        if (ac.getChangeType() == ActivityChange.ChangeType.ADDED && (ac.getActivity() instanceof ActionActivity)) {
          maxStart = ((ActionActivity)ac.getActivity()).getStart();
          break;
        }
      }
    }
    // Example: effectiveFirstBatch 2 waits for plannedBatchTimes.get(1), the completion of the
    // predecessor's second batch, plus preparation time.
    if (effectiveFirstBatch > 0) {
      long batchTime = plannedBatchTimes.get(effectiveFirstBatch-1);
      long t = batchTime + actn.getMinTimeToPrepare();
      maxStart = Math.max(maxStart, t);
    }
    Map<Workplace,Long> maxStarts = getMaxStart(actn.getCapabilityReq(), plannedBatchTimes, actn, effectiveFirstBatch, time, unplannedLastBatchLength, unplannedBatchTime);
    Map<Workplace,Long> res = Maps.newHashMap();

    // Each workplace's result is raised to at least the common lower bound.
    for (Map.Entry<Workplace, Long> entry : maxStarts.entrySet()) {
      res.put(entry.getKey(), Math.max(maxStart, entry.getValue()));
    }
    return res;
  }

  /**
   * Evaluates the batch placement separately on every workplace with the required capability.
   */
  private Map<Workplace,Long> getMaxStart(String capability, List<Long> plannedBatchTimes, Action actn, int firstBatchIdx, double totalTime, double lastBatchSize, double batchLength) {
    List<Workplace> workplaces = getScheduler().getSuperplan().getShopConf().getWorkplaces(capability);
    Map<Workplace, Long> res = Maps.newHashMapWithExpectedSize(workplaces.size());
    for (Workplace workplace : workplaces) {
      res.put(workplace, getMaxStart(workplace, plannedBatchTimes, actn, firstBatchIdx, totalTime, lastBatchSize, batchLength));
    }
    return res;
  }

  /**
   * Works backward from the last batch's ready time, placing op's batches one before another; a
   * batch that would begin before its ready time or overlap an obstacle is pinned to that ready
   * time or to the obstacle's end, until totalTime is consumed. plannedBatchTimes must not be
   * empty.
   */
  private long getMaxStart(Workplace workplace, List<Long> plannedBatchTimes, Action actn, int firstBatchIdx, double totalTime, double lastBatchSize, double batchLength) {
    int batchIdx = plannedBatchTimes.size()-1;
    double currentBatch;
    double readyTime;
    double maxStart = plannedBatchTimes.get(batchIdx) + actn.getMinTimeToPrepare();
    double newMaxStart = maxStart;
    double continueTime = maxStart;
    WorkplaceActivity obstacle = null;
    // The obstacle becomes the first activity, going backward, that ends at or before maxStart or
    // contains it.
    Iterator<WorkplaceActivity> wpIt = getScheduler().getSuperplan().getPlan().getWorkplaceSchedule(workplace).backwardIterator(Math.round(maxStart), true);

    while (wpIt.hasNext()) {
      WorkplaceActivity next = wpIt.next();
      if (next.getEnd() <= maxStart) {
        obstacle = next;
        break;
      } else if (next.getStart() <= maxStart && maxStart < next.getEnd()) {
        obstacle = next;
        break;
      }
    }
   
    // Batches before firstBatchIdx need no planned predecessor output, so they are merged into one
    // piece with no ready time.
    if (batchIdx < firstBatchIdx) {
      currentBatch = totalTime;
      readyTime = Double.NEGATIVE_INFINITY;
    } else {
      currentBatch = lastBatchSize;
      readyTime = maxStart;
    }
    
    while (totalTime > 0) {
      // The batch fits ending at continueTime, and the next earlier batch ends where this one
      // starts.
      if (  newMaxStart >= readyTime
         && (obstacle == null || newMaxStart >= obstacle.getEnd())) {
        // new maxStart valid, continue with next batch
        maxStart = newMaxStart;
        continueTime = newMaxStart;
      } else if (  readyTime >= newMaxStart
                && (obstacle == null || readyTime >= obstacle.getEnd())) {
        // The batch would begin too early, so its start is pinned to its ready time.
        maxStart = readyTime;
        continueTime = readyTime;
      } else if (  obstacle != null
                && obstacle.getEnd() >= newMaxStart
                && obstacle.getEnd() >= readyTime) {
        if (readyTime >= obstacle.getStart()) { // readyTime at least sooner than obstacle end
          maxStart = obstacle.getEnd();
          continueTime = obstacle.getStart();
          batchIdx--;
          totalTime -= currentBatch;
          if (batchIdx < firstBatchIdx) {
            currentBatch = totalTime;
            readyTime = Double.NEGATIVE_INFINITY;
          } else {
            currentBatch = Math.min(batchLength, totalTime);
            readyTime = plannedBatchTimes.get(batchIdx) + actn.getMinTimeToPrepare();
          }
          newMaxStart = continueTime - currentBatch;
          // The obstacle is kept while the next placement still reaches into it; otherwise the
          // next earlier workplace activity is fetched.
          if (newMaxStart >= obstacle.getStart() || readyTime >= obstacle.getStart()) {
            continue;
          }
          obstacle = wpIt.hasNext() ? wpIt.next() : null;
          continue;
        } else {
          // The batch is split around the obstacle. Example: continueTime 100, obstacle 60–80 and
          // currentBatch 50 place 20 after 80, leaving 30 to end at 60 and newMaxStart 30.
          maxStart = obstacle.getEnd();
          totalTime -= continueTime - maxStart;
          currentBatch -= continueTime - obstacle.getEnd();
          continueTime = obstacle.getStart();
          newMaxStart = continueTime - currentBatch;
          obstacle = wpIt.hasNext() ? wpIt.next() : null;
          continue;
        }
      }
      // Step back to the previous batch with its own length and ready time.
      batchIdx--;
      totalTime -= currentBatch;
      if (batchIdx < firstBatchIdx) {
        currentBatch = totalTime;
        readyTime = Double.NEGATIVE_INFINITY;
      } else {
        currentBatch = Math.min(batchLength, totalTime);
        readyTime = plannedBatchTimes.get(batchIdx) + actn.getMinTimeToPrepare();
      }
      newMaxStart = continueTime - currentBatch;
    }
    
    return Math.round(maxStart);
  }

  /**
   * Returns the completion times of the predecessor's transfer batches, spread proportionally over
   * its added action activities. The first batch is reduced by what is already out of plan;
   * example: batch 10 and out-of-plan 25 give 5. Duration 100 for quantity 50 gives 20 per batch
   * of 10.
   */
  private static List<Long> getBatchTimes(List<ActivityChange> acs, double batch, double oopQty) {
    List<Long> res = Lists.newArrayList();
    Iterator<ActivityChange> acIt = acs.iterator();
    ActionActivity aa = null;
    while (acIt.hasNext()) {
      ActivityChange ac = acIt.next();
      if (ac.getChangeType() == ActivityChange.ChangeType.ADDED && (ac.getActivity() instanceof ActionActivity)) {
        aa = (ActionActivity)ac.getActivity();
        break;
      } 
    }
    // With no added action activity there are no batch times.
    if (aa == null) {
      return res;
    }

    long aaTime = aa.getDuration();
    double aaQty = aa.getQty();
    double totalRemainingQty = 0.0;
    for (ActivityChange ac : acs) {
      if (ac.getChangeType() == ActivityChange.ChangeType.ADDED && (ac.getActivity() instanceof ActionActivity)) {
        totalRemainingQty += ((ActionActivity)ac.getActivity()).getQty();
      }
    }
    double aaRemainingQty = aaQty;
    double fracTime = aa.getStart();
    double effectiveBatch = batch - oopQty % batch;
    double d = aaTime / (aaQty / effectiveBatch);

    while (totalRemainingQty > 1E-7) {
      // The 1E-7 tolerance absorbs floating-point residue in the quantity sums.
      if (effectiveBatch < aaRemainingQty + 1E-7) {
        fracTime += d;
        long time = Math.round(fracTime);
        res.add(time);
        aaRemainingQty -= effectiveBatch;
        totalRemainingQty -= effectiveBatch;
        effectiveBatch = batch;
        d = aaTime / (aaQty / effectiveBatch);
      } else if (batch < totalRemainingQty + 1E-7) {
        totalRemainingQty -= aaRemainingQty;
        double overshootQty = effectiveBatch - aaRemainingQty;
        long lastAaEnd = aa.getEnd();
        while (acIt.hasNext()) {
          ActivityChange ac = acIt.next();
          if (ac.getChangeType() == ActivityChange.ChangeType.ADDED && (ac.getActivity() instanceof ActionActivity)) {
            aa = (ActionActivity)ac.getActivity();
            break;
          }
        }
        aaQty = aa.getQty();
        aaTime = aa.getDuration();
        aaRemainingQty = aaQty;
        effectiveBatch = overshootQty;
        d = (double)(lastAaEnd - fracTime) + (double)(aa.getStart() - lastAaEnd) + aaTime/(aaQty/effectiveBatch);
      } else {
        // Less than a full batch remains; when no changes are left, the final batch completes at
        // the end of the current activity.
        if (acIt.hasNext()) {
          ActivityChange ac = acIt.next();
          if (ac.getChangeType() == ActivityChange.ChangeType.ADDED && (ac.getActivity() instanceof ActionActivity)) {
            aa = (ActionActivity) ac.getActivity();
          }
        } else {
          long time = aa.getEnd();
          res.add(time);
          break;
        }
      }
    }

    return res;
  }

  private Map<Workplace, Long> getFirstAvailableTime(long t, String capability) {
    List<Workplace> workplaces = getScheduler().getSuperplan().getShopConf().getWorkplaces(capability);
    Map<Workplace, Long> res = Maps.newHashMapWithExpectedSize(workplaces.size());
    for (Workplace workplace : workplaces) {
      res.put(workplace, getFirstAvailableTime(t, workplace));
    }
    return res;
  }

  /**
   * Returns t when the first schedule entry from t is a Bubble, otherwise the start of the next
   * Bubble, and t when the schedule has none.
   */
  private long getFirstAvailableTime(long t, Workplace workplace) {
    Iterator<WorkplaceActivity> waIt = getScheduler().getSuperplan().getPlan().getWorkplaceSchedule(workplace).forwardIteratorWithBubbles(t, true);
    if (waIt.hasNext()) {
      WorkplaceActivity activity = waIt.next();
      if (activity instanceof Bubble) {
        return t;
      }
    }
    while (waIt.hasNext()) {
      WorkplaceActivity activity = waIt.next();
      if (activity instanceof Bubble)
        return activity.getStart();
    }
    return t;
  }

  public int getMaxBatchCount() {
    return maxBatchCount;
  }

  /**
   * Takes effect in later transfer-batch computations; a value of zero or less disables the cap.
   */
  public void setMaxBatchCount(int maxBatchCount) {
    this.maxBatchCount = maxBatchCount;
  }
}
