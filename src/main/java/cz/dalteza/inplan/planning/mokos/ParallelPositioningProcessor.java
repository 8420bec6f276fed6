/*
 * Positions scheduling operations onto workplace schedules, either on a single unit or on several
 * workplaces working in parallel. Each operation's unit limit comes from the configured
 * ParallelMode. A limit of exactly 1 hands the operation to the single-unit positioner, once per
 * workplace in its bound. Any other limit builds a ParallelPositioner. It steps one
 * WorkplacePositioner per capable workplace through time in lockstep until enough quantity is
 * reached, then trims, backs off the overshoot, stores the planning and checks tool availability.
 * When positioning fails, the operation's bounds are pushed later instead. setScheduler must run
 * before process, because it fills the superplan, configuration and store schedule that everything
 * else reads.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Single pass processor that is able to run more operation units in parallel.
 */
public class ParallelPositioningProcessor extends Processor {
  private static final Logger log = LoggerFactory.getLogger(ParallelPositioningProcessor.class);

  /**
   * PROPERTY_BASED reads the action's maxUnits property and defaults to 1, ALL_SINGLE forces 1,
   * and ALL_MAX_PARALLEL yields -1, which ParallelPositioner turns into the number of capable
   * workplaces.
   */
  public enum ParallelMode {
    PROPERTY_BASED, ALL_SINGLE, ALL_MAX_PARALLEL
  }

  /**
   * Also chooses which quantity checkTools searches for when a tool shortage pushes the bound, and
   * whether a zero unit limit is handled up front in ParallelPositioner.position.
   */
  public enum ToolsLimit {
    USE_START_TIME_QTY, // tools availability at the operation start time is used for the max units limit

    USE_INF_TIME_QTY // tools availability at inf. time is used as a starting point for the max units limit
  }

  private boolean debug = false;
  private ShopConfiguration conf;
  private Superplan superplan;
  private StoreSchedule storeSchedule;

  /**
   * Looked up in setScheduler; getMaxUnits treats a null definition like a missing value, giving 1
   * unit.
   */
  private PropertyDefinition maxUnitsPd;
  private RebuildPlanningStrategy rebuildPlanningStrategy;
  private RebuildPositioningStart rebuildPositioningStart;

  /**
   * Lazily filled cache of each tool material's infinite-time quantity, used only under
   * USE_INF_TIME_QTY; setScheduler clears it so values never outlive the store schedule they were
   * read from.
   */
  private final ConcurrentHashMap<Material, Double> toolInfTimeQties = new ConcurrentHashMap<>();

  /**
   * Handles every operation whose unit limit is 1, and is kept configured with the same rebuild
   * strategy and rebuild start as the parallel path.
   */
  private AbstractPositioner oldPositioner;

  private ParallelMode parallelMode = ParallelMode.PROPERTY_BASED;
  private ToolsLimit toolsLimit = ToolsLimit.USE_INF_TIME_QTY;

  /**
   * oldPositioner is assigned first because both setters called next also forward their value to
   * it.
   */
  public ParallelPositioningProcessor() {
    this.oldPositioner = new DefaultPositioner();
    setRebuildPlanningStrategy(new DefaultRebuildDurationProvider());
    setRebuildPositioningStart(RebuildPositioningStart.BEFORE_OPERATION_BOUND);
  }

  /**
   * Caches the superplan, its configuration, the maxUnits property definition and the
   * actual-estimate store view; the tool quantity cache is emptied because it belongs to the
   * previous store schedule.
   */
  @Override
  public void setScheduler(Scheduler scheduler) {
    this.superplan = scheduler.getSuperplan();
    this.conf = superplan.getShopConf();
    this.maxUnitsPd = conf.getPropertyDefinition(Action.class, "maxUnits");
    this.storeSchedule = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
    this.toolInfTimeQties.clear();
  }

  @Deprecated
  public void setRebuildDurationProvider(@Nonnull RebuildDurationProvider rebuildDurationProvider) {
    setRebuildPlanningStrategy(rebuildDurationProvider);
  }

  /**
   * Rejects null and forwards the strategy to the single-unit positioner so both paths plan
   * rebuilds the same way.
   */
  public void setRebuildPlanningStrategy(@Nonnull RebuildPlanningStrategy rebuildPlanningStrategy) {
    this.rebuildPlanningStrategy = Preconditions.checkNotNull(rebuildPlanningStrategy);
    this.oldPositioner.setRebuildPlanningStrategy(rebuildPlanningStrategy);
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setParallelMode(ParallelMode parallelMode) {
    this.parallelMode = parallelMode;
  }

  public void setToolsLimit(ToolsLimit toolsLimit) {
    this.toolsLimit = toolsLimit;
  }

  /**
   * The replacement positioner receives the currently set rebuild strategy and rebuild start, so
   * swapping it keeps the configuration.
   */
  public void setSinglePositioner(@Nonnull AbstractPositioner singlePositioner) {
    oldPositioner = checkNotNull(singlePositioner);

    if (this.rebuildPlanningStrategy != null) {
      oldPositioner.setRebuildPlanningStrategy(rebuildPlanningStrategy);
    }

    if (this.rebuildPositioningStart != null) {
      oldPositioner.setRebuildPositioningStart(rebuildPositioningStart);
    }
  }

  /**
   * Rejects null and forwards the value to the single-unit positioner as well.
   */
  public void setRebuildPositioningStart(RebuildPositioningStart rebuildPositioningStart) {
    checkNotNull(rebuildPositioningStart);
    this.rebuildPositioningStart = rebuildPositioningStart;
    oldPositioner.setRebuildPositioningStart(rebuildPositioningStart);
  }

  /**
   * Each operation is positioned on its own, in the set's iteration order. The returned identity
   * set holds only the operations that got a planning; the others had their bounds moved.
   */
  @Override
  public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
    Set<Operation> resOps = Sets.newIdentityHashSet();

    if (debug) System.out.println("POSITIONER process");

    for (Operation op : ops) {
      if (position(op)) resOps.add(op);
    }

    return Tuple.create(getDefaultSuccessor(), resOps);
  }

  /**
   * Example under PROPERTY_BASED: a property value of 3 gives 3, and a missing value gives 1; a
   * value of 0 is later widened to all capable workplaces. The property value is cast to Long, so
   * it must hold one.
   */
  private int getMaxUnits(Operation op) {
    int maxUnits;
    switch (parallelMode) {
      case PROPERTY_BASED:
        final Long maxUnitsPv = maxUnitsPd != null ? ((Long) op.getAction().getProperty(maxUnitsPd)) : null;
        maxUnits = maxUnitsPv != null ? maxUnitsPv.intValue() : 1;
        break;
      case ALL_SINGLE:
        maxUnits = 1;
        break;
      case ALL_MAX_PARALLEL:
        maxUnits = -1;
        break;
      default:
        // Reached only if ParallelMode gains a constant not handled above.
        throw new IncompatibleClassChangeError();
    }
    return maxUnits;
  }

  /**
   * Earlier plannings are cleared so a repeated positioning starts empty. Every limit other than
   * 1, including 0 and -1, goes to the parallel path.
   */
  private boolean position(Operation op) {
    op.clearPlannings();

    final int maxUnits = getMaxUnits(op);
    if (maxUnits != 1) {
      return new ParallelPositioner(op, maxUnits).position();
    } else {
      return positionUsingOldPositioner(op);
    }
  }

  /**
   * Tries each workplace named in the operation's bound. Every success adds its own planning, so
   * an operation can end with several alternative plannings. Every failure records that
   * workplace's next possible time in the composite bound. Returns true if at least one workplace
   * succeeded.
   */
  @SuppressWarnings("ConstantConditions")
  private boolean positionUsingOldPositioner(Operation op) {
    final MinimalTimeBound.BoundDefinition boundDef = op.getBound();
    final long time = boundDef.getTime();
    boolean ok = false;

    // The loop runs over a copy of the specifiers taken before any bound update inside it.
    final Iterator<Workplace> possibleWorkplaces = ImmutableList.copyOf(Iterables.filter(boundDef.getSpecifiers(), Workplace.class)).iterator();
    while (possibleWorkplaces.hasNext()) {
      Workplace wp = possibleWorkplaces.next();
      // An unset fixation date puts no lower limit on positioning.
      final long timeBound = superplan.getFixationDate() != GeneralizedRequest.UNSET_DATE ? superplan.getFixationDate() : Long.MIN_VALUE;
      final PositioningResult res = oldPositioner.position(op.getGar(), op.getAction(), superplan.getPlan(), wp, time, timeBound, true);
      if (res.isOk()) {
        op.addPlanning(res.getActivityChanges());
        ok = true;
      } else {
        op.updateCompositeBound(this, wp, res.getNextPossibleTime());
      }
    }

    return ok;
  }


  /**
   * Positions one operation across all workplaces meeting the action's capability requirement,
   * using at most maxUnits of them at once.
   */
  class ParallelPositioner {
    private final Operation op;
    private final List<WorkplacePositioner> positioners;
    private final long start;
    private final int maxUnits;
    private final Collection<MaterialQuantity> tools;

    /**
     * Tools are read before the unit limit because that limit is capped by tool availability; the
     * positioners are built last, once start and the limit are known.
     */
    ParallelPositioner(Operation op, int maxUnits) {
      this.op = op;
      this.start = op.getBound().getTime();
      final List<Workplace> possibleWps = conf.getWorkplaces(op.getAction().getCapabilityReq());
      this.positioners = Lists.newArrayListWithCapacity(possibleWps.size());

      this.tools = getTools(op.getAction());
      this.maxUnits = getMaxUnits(maxUnits, possibleWps, tools);

      if (debug) System.out.println(" Positioning op " + op + " from " + new Date(start));

      initPositioners(op, possibleWps);
    }

    /**
     * Example: fixation at 100, operation bound at 200 and a bound of 350 tied to this exact
     * workplace give a workplace bound of 350. A workplace whose bound reaches Long.MAX_VALUE gets
     * no positioner.
     */
    private void initPositioners(Operation op, List<Workplace> possibleWps) {
      for (Workplace wp : possibleWps) {
        long wpBound = Math.max(superplan.getFixationDate(), op.getBound().getTime());
        for (MinimalTimeBound.BoundInformation boundInformation : op.getBounds().getBoundInformation()) {
          if (boundInformation.getSpecifier() == wp) { // Note: not using equals
            if (boundInformation.getTime() > wpBound) {
              wpBound = boundInformation.getTime();
            }
          }
        }

        if (wpBound < Long.MAX_VALUE) {
          final WorkplaceSchedule schedule = superplan.getPlan().getWorkplaceSchedule(wp);
          positioners.add(
            new WorkplacePositioner(
              op, schedule, wpBound,
              superplan.getFixationDate(),
              rebuildPlanningStrategy,
              rebuildPositioningStart,
              debug
            )
          );
        }
      }

      // No start exceeds Long.MAX_VALUE, so this only drops positioners whose rebuild positioning
      // failed, recording their next time in the composite bound.
      deleteObsoletePositioners(Long.MAX_VALUE);
    }

    @SuppressWarnings("ConstantConditions")
    int getMaxUnits(int extMaxUnits, List<Workplace> possibleWps, Collection<MaterialQuantity> tools) {
      // Each tool can only lower the limit. Example: 10 units of a non-constant tool available, 2
      // needed per unit and a requested amount of 1.5 give 10 / (1.5 * 2) = 3.33, truncated to 3.
      // The result may reach 0.
      int maxUnits = extMaxUnits <= 0 ? possibleWps.size() : extMaxUnits;
      for (MaterialQuantity toolQty : tools) {
        final double q;
        switch (toolsLimit) {
          case USE_START_TIME_QTY:
            q = storeSchedule.getQ(toolQty.getMaterial(), start, true);
            break;
          case USE_INF_TIME_QTY:
            // Computed once per material and then served from the cache until the next
            // setScheduler.
            q = toolInfTimeQties.computeIfAbsent(toolQty.getMaterial(), m -> storeSchedule.getInfTimeQty(m)).doubleValue();
            break;
          default:
            throw new IncompatibleClassChangeError();
        }
        final double avail = q;
        // A constant tool material needs its quantity per unit regardless of the requested amount;
        // other tools scale with it.
        final double coef = toolQty.getMaterial().isConstant() ? 1 : op.getGar().getAmount();
        final int toolMax = (int) (avail / (coef * toolQty.getQty()));
        if (toolMax < maxUnits) {
          maxUnits = toolMax;
        }
      }
      return maxUnits;
    }

    /**
     * Tools are the BOM ingredients whose material is not consumed. Two passes size the list
     * exactly, and an action without tools gets an empty set.
     */
    private Collection<MaterialQuantity> getTools(Action action) {
      int toolsCnt = 0;
      for (MaterialQuantity mq : action.getBom().ingredients()) {
        if (!mq.getMaterial().isConsumed()) {
          toolsCnt++;
        }
      }

      if (toolsCnt == 0) return Collections.emptySet();

      List<MaterialQuantity> tools = Lists.newArrayListWithCapacity(toolsCnt);
      for (MaterialQuantity mq : action.getBom().ingredients()) {
        if (!mq.getMaterial().isConsumed()) {
          tools.add(mq);
        }
      }

      return Collections.unmodifiableList(tools);
    }

    /**
     * Checks the tools constraint. If it is exceeded, sets the new bound and returns false.
     *
     * @return {@code true} if the configuration is ok, {@code false} if a new bound was set.
     */
    private boolean checkTools() {
      if (tools.isEmpty()) return true;

      // Construct the consumption spans
      final Collection<Operation.WorkplaceSpan> wpSpans = op.getPlannings().get(0).getWorkplaceAaSpans();
      // Uses the first planning, which is the one storePlanning just added after position cleared
      // earlier ones.
      final List<TimeSpan> spans = Lists.newArrayListWithCapacity(wpSpans.size());
      for (Operation.WorkplaceSpan wpSpan : wpSpans) {
        spans.add(TimeSpan.fromStartEnd(wpSpan.getStart(), wpSpan.getEnd()));
      }
      spans.sort(TimeSpan.startEndComparator());
      // Each result pairs a span with an integer that the loop below uses as the number of units
      // running in it.
      final List<Tuple<Integer, TimeSpan>> consumptionSpans = TimeSpan.cardinalityUnion(spans);

      for (MaterialQuantity toolQty : tools) {
        for (Tuple<Integer, TimeSpan> cSpan : consumptionSpans) {
          int units = cSpan.getFirst();
          double unitQty = toolQty.getQty();
          // The tools requirement is per operation unit, not per consumed quantity
          double reqQty = unitQty * units;

          final TimeSpan span = cSpan.getSecond();
          // Walks the store's quantity points from the span's start, stopping at its end. The
          // first point where the requirement exceeds availability by more than the tolerance
          // moves the bound and fails the check.
          final Iterator<Tuple<Long, Double>> iter = storeSchedule.quantityIterator(toolQty.getMaterial(), span.getStart());
          while (iter.hasNext()) {
            final Tuple<Long, Double> tq = iter.next();
            final long t = tq.getFirst();
            if (t >= span.getEnd()) break;

            final double availQty = tq.getSecond();
            if (reqQty - availQty > 0.0000001) { // double rounding err
              final double searchQty;
              // Example: 2 per unit and 3 overlapping units give reqQty 6. USE_START_TIME_QTY then
              // searches for the time when 2 become available, and USE_INF_TIME_QTY for the time
              // when 6 do.
              switch (toolsLimit) {
                case USE_START_TIME_QTY:
                  searchQty = unitQty;
                  break;
                case USE_INF_TIME_QTY:
                  searchQty = reqQty;
                  break;
                default:
                  throw new IncompatibleClassChangeError();
              }

              updateBoundFromTool(searchQty, iter, tq);
              return false;
            }
          }
        }
      }

      return true;
    }

    /**
     * Uses the current point's time when it already holds the searched quantity, which can happen
     * with the smaller per-unit search. Otherwise it scans forward for the first sufficient point.
     * If none exists, the bound becomes Long.MAX_VALUE.
     */
    private void updateBoundFromTool(double reqQty, Iterator<Tuple<Long, Double>> iter, Tuple<Long, Double> current) {
      long availTime = Long.MAX_VALUE;

      if (current.getSecond() > reqQty - 0.0000001) { // avoid double rounding errors
        availTime = current.getFirst();
      } else {
        while (iter.hasNext()) {
          final Tuple<Long, Double> tq = iter.next();
          final long t = tq.getFirst();
          final double availQty = tq.getSecond();
          if (availQty - reqQty > -0.0000001) { // avoid double rounding errors
            availTime = t;
            break;
          }
        }
      }

      op.getBounds().updateSimpleBound(ParallelPositioningProcessor.this, availTime);
    }

    private long findToolAvailabilityTime() {
      // Per-unit quantities are used without the amount coefficient. Collectors.toMap throws if
      // two tools share a material.
      final Map<Material, Double> reqQties = tools.stream().collect(Collectors.toMap(MaterialQuantity::getMaterial, MaterialQuantity::getQty));
      return storeSchedule.findAvailabilityTime(start, reqQties);
    }

    boolean position() {
      final double toPlanQty = op.getGar().getAmount();
      double posQty = 0;

      // With start-time limits and no unit affordable, the bound moves to the time when one unit's
      // tools become available, and nothing is planned.
      if (maxUnits == 0 && toolsLimit.equals(ToolsLimit.USE_START_TIME_QTY)) {
        op.getBounds().updateSimpleBound(ParallelPositioningProcessor.this, findToolAvailabilityTime());
        return false;
      }

      // Position
      while (!positioners.isEmpty()) {
        // Each iteration is one event step. The earliest event among all workplaces is the end of
        // a current activity, or a one-day step for an open-ended bubble.
        long nextTime = Long.MAX_VALUE;
        for (WorkplacePositioner p : positioners) {
          if (p.getNextTime() < nextTime) nextTime = p.getNextTime();
        }

        // Forwarding never skips a current activity end, because nextTime is the minimum of those
        // ends.
        for (WorkplacePositioner p : positioners) {
          p.forwardTo(nextTime);
        }

        // The first maxUnits entries are the chosen units: earliest start, then larger positioned
        // quantity, then workplace name.
        positioners.sort(WorkplacePositioner.START_QTY_COMPARATOR);

        // Check if we finished with some
        posQty = 0;
        long maxStart = Long.MIN_VALUE;
        long minStart = Long.MAX_VALUE;
        // Example: with maxUnits 2 and positioners starting at 100, 100 and 140, only the first
        // two are summed, so maxStart is 100.
        for (int i = 0; i < maxUnits && i < positioners.size(); i++) {
          final WorkplacePositioner p = positioners.get(i);
          posQty += p.getPositionedQty();
          long pStart = p.getStart();
          if (pStart > maxStart) maxStart = pStart;
          if (pStart < minStart) minStart = pStart;
        }

        // Example: bound at 100 but the best chosen unit starts at 130 after a rebuild. The bound
        // moves to 130, the positioners are cleared, and position returns false. A zero limit
        // under USE_INF_TIME_QTY sums no unit, so minStart stays Long.MAX_VALUE and the bound is
        // pushed there.
        if (minStart != start) {
          // The operation cannot start at its bound, so the bound is pushed to the earliest start
          op.getBounds().updateSimpleBound(ParallelPositioningProcessor.this, minStart);
          positioners.clear();
          break;
        }

        // Starts are fixed once a positioner is built, so one starting later than every chosen
        // unit can never rank among them. Those tied with maxStart stay, because they may still
        // overtake by quantity.
        deleteObsoletePositioners(maxStart);

        if (debug) {
          final double g = op.getAction().getGranularity();
          if (g > 0) {
            System.out.printf("  POS %s/%s in granularity (%s) units: %s/%s\n", posQty, toPlanQty, g, posQty / g, toPlanQty / g);
          } else {
            System.out.printf("  POS %s/%s with no granularity\n", posQty, toPlanQty);
          }
        }
        // Otherwise the loop only ends when the positioners run out. Positioners are therefore
        // left over only when the requested quantity was reached.
        if (posQty > toPlanQty - 0.0000001 /* double arithm. errors */) {
          break;
        }
      }

      // The list is still in START_QTY order here, so only the least preferred units are dropped.
      deleteExtraPositioners();

      // The next is no-op unless more than the requested qty was positioned.
      backoff(posQty - toPlanQty);
      storePlanning();
      // The planning is stored before the tools check. A failed check moves the bound and returns
      // false.
      return !positioners.isEmpty() && checkTools();
    }

    private void deleteExtraPositioners() {
      // Removes from the tail until at most maxUnits positioners remain.
      while (positioners.size() > maxUnits) {
        final WorkplacePositioner removed = positioners.remove(positioners.size() - 1);
        if (debug) System.out.println("  DEL " + removed.getWorkplace().getName());
      }
    }

    /**
     * Removes the overshoot from units that were active in the last step, spreading it evenly and
     * rounding each share up to the action's granularity.
     */
    private void backoff(double backoffQty) {
      if (backoffQty < 0.0000001) return; // a small number replacing the zero because of double arithm.

      // count active positioners
      int n = 0;
      for (WorkplacePositioner p : positioners) {
        if (p.wasActive()) n++;
      }

      // Units that positioned least in the last step give back first.
      positioners.sort(Comparator.comparingDouble(WorkplacePositioner::lastQtyPositioned));

      double toBackoff = backoffQty;
      if (debug) System.out.printf("  BCK %s from %d units\n", backoffQty, n);

      for (WorkplacePositioner p : positioners) {
        if (!p.wasActive()) continue;

        // Example: overshoot 3 over 2 active units with granularity 1. The first share is
        // round-up(1.5) = 2 and leaves 1; n drops to 1, the second share is 1, and it removes the
        // rest. A unit removing less than asked leaves more for the next.
        final double backoffUnit = op.getAction().roundQtyWrtGranularityUp(toBackoff / n);
        if (toBackoff > backoffUnit) {
          toBackoff -= p.unplanQty(backoffUnit);
        } else if (toBackoff > 0.0000001) {
          toBackoff -= p.unplanQty(toBackoff);
        }

        if (toBackoff < 0.0000001) break;
        n--;
      }

      if (debug) System.out.println("  BCK remaining toBackoff " + toBackoff);
    }

    /**
     * A failed positioner is removed whatever its start. Its workplace's next time also goes into
     * the composite bound.
     */
    private void deleteObsoletePositioners(long maxStart) {
      final Iterator<WorkplacePositioner> it = positioners.iterator();
      while (it.hasNext()) {
        final WorkplacePositioner p = it.next();
        if (p.getStart() > maxStart || p.hasFailed()) {
          it.remove();
          if (debug) System.out.println("  OBS " + p.getWorkplace().getName());
        }
        if (p.hasFailed()) {
          op.updateCompositeBound(ParallelPositioningProcessor.this, p.getWorkplace(), p.getNextTime());
        }
      }
    }

    /**
     * Subtracts the positioned-minus-requested difference from the newest added action activity
     * larger than it. Example: requested 10 and positioned 10.0000003 leave that activity
     * 0.0000003 smaller. A shortfall gives a negative difference, which grows the newest activity
     * instead.
     */
    private void fixRoundingErrors(List<ActivityChange> allChanges, double posQty) {
      final double diff = posQty - op.getGar().getAmount();
      final double absdiff = Math.abs(diff);
      if (absdiff > 0.0000001) { // some small number to avoid double arithm. errors
        // Only differences above a tenth of the granularity are logged; smaller ones are corrected
        // silently.
        if (absdiff > op.getGar().getAction().getGranularity() / 10.0) {
          log.debug("Positioned {} more on {}. Fixing.", diff, op);
        }
        for (ActivityChange change : Lists.reverse(allChanges)) {
          if (change.getChangeType().equals(ActivityChange.ChangeType.ADDED) &&
            change.getActivity() instanceof ActionActivity) {
            ActionActivity aa = (ActionActivity) change.getActivity();
            if (aa.getQty() > diff) {
              aa.setQty(aa.getQty() - diff);
              return;
            }
          }
        }
        log.warn("Cannot fix rounding errors on {}. Expect troubles in the resulting plan.", op);
      }
    }

    /**
     * Gathers every remaining unit's changes into a single planning. Each unit's changes are
     * fetched before its quantity is read, because fetching moves any pending quantity into
     * planned quantity.
     */
    private void storePlanning() {
      if (positioners.isEmpty()) return;
      List<ActivityChange> allChanges = Lists.newArrayList();
      double posQty = 0;
      for (WorkplacePositioner p : positioners) {
        allChanges.addAll(p.getActivityChanges());
        posQty += p.getPositionedQty();
      }
      fixRoundingErrors(allChanges, posQty);
      op.addPlanning(allChanges);
    }
  }

  /**
   * Walks one workplace's schedule from its bound. The constructor places any needed rebuild;
   * forwardTo then advances through bubbles, which make quantity, and offline activities, which
   * make none. Each finished bubble segment becomes an action activity.
   */
  static class WorkplacePositioner {
    private boolean debug;
    private final Action action;
    private final GeneralizedActionRequest gar;

    @Nonnull
    private final RebuildPlanningStrategy rs;

    private final RebuildPositioningStart rps;

    private final WorkplaceSchedule schedule;
    /**
     * Finished segments in time order; unplanQty may reopen the last one.
     */
    private final List<ActionActivity> plannedAas;
    /**
     * Empty when rebuild positioning failed.
     */
    private final ImmutableList<RebuildActivity> plannedRebuilds;

    /**
     * Set by RebuildPositioner and nulled by unplanQty, after which pushCurrent no longer rounds
     * to granularity.
     */
    private PushBackIterator<WorkplaceActivity> iter;
    private long time; // current planned time
    private long start; // planned start (after rebuilds)
    private double plannedQty; // planned qty
    private double activeQty; // qty without active aa (qties are stored separately, because of rounding)
    private boolean active; // true when this positioner plans to fill a bubble
    private boolean lastActive; // indicates whether the last activity was active
    private double lastQtyPositioned; // last qty that was currently positioned - changed even when not active during the last activity
    private WorkplaceActivity curr; // current activity
    private boolean failed; // true when the rebuild positioning has failed

    /**
     * wpMin is the fixation date: planning starts no earlier, and past rebuilds are clipped to it.
     * RebuildPositioner then sets start, time, curr, iter and failed.
     */
    WorkplacePositioner(Operation op, WorkplaceSchedule schedule, long wpBound, long wpMin, RebuildPlanningStrategy rs, RebuildPositioningStart rps, boolean debug) {
      this.gar = op.getGar();
      this.action = op.getAction();
      this.schedule = schedule;
      this.rs = rs;
      this.rps = rps;
      this.debug = debug;
      plannedAas = Lists.newArrayList();
      start = Long.MAX_VALUE;
      failed = false;

      time = Math.max(wpMin, wpBound);
      plannedRebuilds = new RebuildPositioner().positionRebuilds(wpBound, wpMin);
    }

    void forwardTo(long time) {
      if (debug) System.out.println("  FWD " + schedule.getWorkplace().getName() + " " + new Date(time));
      checkState(!failed, "Cannot forward when failed.");
      checkState(time <= curr.getEnd(), "Invalid forward request. Skips the current activity end.");
      // Requests earlier than the current time are ignored, so all positioners can be sent the
      // same nextTime.
      if (time < this.time) return;
      this.time = time;
      this.lastActive = active;

      final double lastActiveQty = this.activeQty;
      // Quantity is recomputed from the bubble's start rather than added up. Example: canBeMade
      // gives 6 after 60 and 12 after 120, so lastQtyPositioned is 6 for the second step.
      this.activeQty = active ? action.canBeMade(time - curr.getStart()) : 0;
      this.lastQtyPositioned = this.activeQty - lastActiveQty;

      // At a bubble end its quantity becomes a planned segment before the next activity is
      // fetched; lastActive keeps the state of the activity just finished.
      if (curr.getEnd() == time) {
        if (active) pushCurrent();
        fetchNext();
      }
    }

    /**
     * Only bubbles and offline activities may follow; anything else is an error.
     */
    private void fetchNext() {
      checkState(activeQty == 0, "activeQty not 0 when fetching next activity");
      curr = iter.next();
      if (curr instanceof Bubble || curr instanceof OfflineActivity) {
        active = curr instanceof Bubble;
      } else {
        throw new IllegalStateException("Invalid activity type " + curr.getClass().getSimpleName() + " encountered on " + getWorkplace().getName() + " at " + new Date(curr.getStart()));
      }
    }

    long getNextTime() {
      if (failed) return time;
      // Example: at time 1000 inside an endless bubble, the next event is 86401000, one day later.
      if (curr.getEnd() == Long.MAX_VALUE) {
        // faking possibility to continue for eternity:
        return this.time + 86400000L;
      }
      return curr.getEnd();
    }

    boolean hasFailed() {
      return failed;
    }

    double getPositionedQty() {
      return activeQty + plannedQty;
    }

    boolean wasActive() {
      return lastActive;
    }

    double lastQtyPositioned() {
      return lastQtyPositioned;
    }

    /**
     * Removes up to qty from the current segment only, reopening the last planned segment when
     * nothing is in progress. Example: 2 in progress and 3 requested removes 2 and moves time back
     * to the segment's start. The return value is what was removed.
     */
    double unplanQty(double qty) {
      this.iter = null; // marking invalid state
      if (activeQty == 0 && !plannedAas.isEmpty()) {
        popCurrent();
      }
      double removed;
      if (activeQty >= qty - 0.0000001 /* double rounding err */) {
        activeQty -= qty;
        // Time is moved back to where the remaining quantity is finished.
        time = curr.getStart() + action.timeToMake(activeQty);
        removed = qty;
      } else {
        removed = activeQty;
        activeQty = 0;
        time = curr.getStart();
      }
      if (debug)
        System.out.println("  BCK " + schedule.getWorkplace().getName() + " " + new Date(time) + " req: " + qty + " removed: " + removed + " active: " + activeQty);
      return removed;
    }

    /**
     * Quantities within the tolerance of zero create no segment.
     */
    private void pushCurrent() {
      if (activeQty > 0.0000001) {
        plannedAas.add(new ActionActivity(curr.getStart(), time, getWorkplace(), action, activeQty));
        plannedQty += activeQty;
        double g = action.getGranularity();
        // Example: granularity 0.5 and plannedQty 2.4999999 round to 2.5.
        if (this.iter != null /* not during pops */ && g > 0) {
          // round to the granularity to avoid accumulating double errors
          plannedQty = Math.round(plannedQty / g) * g;
        }
      }
      activeQty = 0;
    }

    /**
     * Reverses the last pushCurrent: the segment's quantity becomes active again. curr becomes the
     * segment itself, so later time math measures from its start.
     */
    private void popCurrent() {
      if (activeQty != 0) {
        throw new IllegalStateException("Can only pop when there is no current qty.");
      }
      if (plannedAas.isEmpty()) {
        throw new IllegalStateException("There is no AA to pop.");
      }
      final ActionActivity aa = plannedAas.remove(plannedAas.size() - 1);
      activeQty = aa.getQty();
      plannedQty -= aa.getQty();
      double g = action.getGranularity();
      if (g > 0) {
        // round to the granularity to avoid accumulating double errors
        plannedQty = Math.round(plannedQty / g) * g;
      }
      time = aa.getEnd();
      curr = aa;
    }

    private static final Comparator<WorkplacePositioner> START_QTY_COMPARATOR =
      (o1, o2) -> {
        // Start ascending, positioned quantity descending, then workplace name for a stable order.
        int cmp = Long.compare(o1.start, o2.start);
        if (cmp != 0) return cmp;
        cmp = Double.compare(o2.getPositionedQty(), o1.getPositionedQty());
        if (cmp != 0) return cmp;
        return o1.schedule.getWorkplace().getName().compareTo(o2.schedule.getWorkplace().getName());
      };

    long getStart() {
      return start;
    }

    Workplace getWorkplace() {
      return schedule.getWorkplace();
    }

    /**
     * Any pending quantity is pushed first, so this changes the positioner's state. Rebuilds come
     * before action activities, and without any action activity the rebuilds are dropped too.
     */
    Collection<? extends ActivityChange> getActivityChanges() {
      checkState(!failed, "Cannot collect resulting changes when the positioning has failed.");

      if (activeQty > 0) {
        pushCurrent();
      }

      if (plannedAas.isEmpty()) {
        return Collections.emptyList();
      }

      final List<ActivityChange> changes = Lists.newArrayListWithCapacity(plannedRebuilds.size() + plannedAas.size());
      for (RebuildActivity rebuild : plannedRebuilds) {
        changes.add(new ActivityChange(rebuild, ActivityChange.ChangeType.ADDED));
      }

      for (ActionActivity plannedAa : plannedAas) {
        changes.add(new ActivityChange(plannedAa, ActivityChange.ChangeType.ADDED));
      }

      return changes;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
        .add("failed", failed)
        .add("time", new Date(time))
        .add("curr", curr)
        .add("lastActive", lastActive)
        .add("plannedQty", plannedQty)
        .add("activeQty", activeQty)
        .toString();
    }

    /**
     * Places the rebuild toward the action's rebuild type. Past rebuilds fill bubbles before the
     * bound, as late as possible; future rebuilds fill bubbles from the bound on. The result sets
     * the enclosing positioner's start, time, curr, iter and failed.
     */
    class RebuildPositioner {
      private final List<RebuildActivity> pastRebuilds = Lists.newArrayList();
      private final List<RebuildActivity> futureRebuilds = Lists.newArrayList();
      private RebuildType toType;
      private long remainingRebuildLen;

      ImmutableList<RebuildActivity> positionRebuilds(long start, long wpMin) {
        initRebuildPlanning(start);

        if (remainingRebuildLen > 0 && rps == RebuildPositioningStart.BEFORE_OPERATION_BOUND) {
          // Past rebuilds are positioned as late as possible.
          positionPastRebuilds(start, wpMin);
        }

        positionFutureRebuilds(start);

        // A leftover length means failure. Time becomes the end of the activity where the search
        // stopped, which getNextTime then reports.
        if (remainingRebuildLen != 0) {
          WorkplacePositioner.this.failed = true;
          WorkplacePositioner.this.time = curr.getEnd();
          return ImmutableList.of();
        } else {
          checkState(curr instanceof Bubble, "Rebuild positioning did not end on a bubble.");

          // Past rebuilds never move the start; only a future rebuild or the action's first bubble
          // does.
          WorkplacePositioner.this.start = futureRebuilds.isEmpty() ? curr.getStart() : futureRebuilds.get(0).getStart();
          WorkplacePositioner.this.time = curr.getStart();
          iter.pushBack(curr);
          // The stub ends where the bubble starts. The first forwardTo therefore reaches its end
          // at once and fetches the pushed-back bubble without planning anything.
          curr = new OfflineActivity(curr.getStart() - 1, curr.getStart(), curr.getWorkplace()); // Hackish, but should be acceptable, because time=curr.getStart()
          active = lastActive = false;
          return collectRebuilds();
        }
      }

      /**
       * A zero length means no rebuild is needed; otherwise the strategy supplies the duration.
       */
      private void initRebuildPlanning(long start) {
        final Workplace wp = schedule.getWorkplace();
        toType = wp.getRebuildType(action.getRebuildType());
        final RebuildType wpType = schedule.getRebuildTypeAt(start);

        if (!rs.isRebuildNeeded(wpType, gar, action, toType, schedule, start)) {
          remainingRebuildLen = 0;
        } else {
          remainingRebuildLen = rs.getRebuildDuration(wpType, gar, action, toType, schedule, start);
        }
      }

      private void positionPastRebuilds(long start, long wpMin) {
        final Iterator<WorkplaceActivity> iter = schedule.backwardIteratorWithBubblesCut(start);
        WorkplaceActivity wa = null;
        // Walks backward from the bound while the last activity seen ends after wpMin.
        while (remainingRebuildLen > 0 && iter.hasNext() &&
          (wa == null || wa.getEnd() > wpMin)) {
          wa = iter.next();
          if (wa instanceof Bubble) {
            // Bubbles are clipped at wpMin, and a bubble wholly before it ends the search.
            if (wa.getStart() < wpMin) {
              if (wa.getEnd() <= wpMin) break;
              wa = new Bubble(wpMin, wa.getEnd(), wa.getWorkplace());
            }
            // Example: 30 remaining and a bubble [100,150) give a rebuild [120,150), finishing the
            // need; a bubble [100,120) is used whole and leaves 10.
            if (wa.getDuration() > remainingRebuildLen) {
              pastRebuilds.add(new RebuildActivity(wa.getEnd() - remainingRebuildLen, wa.getEnd(), schedule.getWorkplace(), toType));
              remainingRebuildLen = 0;
            } else {
              pastRebuilds.add(new RebuildActivity(wa.getStart(), wa.getEnd(), schedule.getWorkplace(), toType));
              remainingRebuildLen -= wa.getDuration();
            }
          } else if (!(wa instanceof OfflineActivity) || ((OfflineActivity) wa).isDividing() ||
            action.getDivisibility() == Action.Divisibility.INDIVISIBLE) {
            // Non-dividing offline activities are stepped over; anything else here, or an
            // indivisible action, ends the backward search.
            break;
          }
        }
      }

      private void positionFutureRebuilds(long start) {
        boolean resetRebuildPlanning = false;
        // The forward iterator is kept in the enclosing positioner and continues after the last
        // rebuild bubble.
        iter = new PushBackIterator<>(schedule.forwardIteratorWithBubblesCut(start));
        while (iter.hasNext()) {
          curr = iter.next();
          if (curr instanceof Bubble) {
            // A blocking activity before any future rebuild restarts planning at this bubble: past
            // rebuilds are discarded, and the need is recomputed from this bubble's start.
            if (resetRebuildPlanning) {
              pastRebuilds.clear(); // discard past records - they have been rebuilt
              initRebuildPlanning(curr.getStart());
              resetRebuildPlanning = false;
            }
            // With no rebuild left, this bubble is where the action starts.
            if (remainingRebuildLen == 0) {
              break;
            } else if (curr.getDuration() <= remainingRebuildLen) {
              // A bubble no longer than the remainder is used whole. The search then continues, so
              // the action starts at a later bubble.
              futureRebuilds.add(new RebuildActivity(curr.getStart(), curr.getEnd(), schedule.getWorkplace(), toType));
              remainingRebuildLen -= curr.getDuration();
            } else {
              // A longer bubble takes the rebuild at its head, and curr becomes the bubble's
              // remaining tail.
              futureRebuilds.add(new RebuildActivity(curr.getStart(), curr.getStart() + remainingRebuildLen, schedule.getWorkplace(), toType));
              curr = new Bubble(curr.getStart() + remainingRebuildLen, curr.getEnd(), curr.getWorkplace());
              remainingRebuildLen = 0;
              break;
            }
          } else if (!(curr instanceof OfflineActivity) || ((OfflineActivity) curr).isDividing()
            || toType.getDivisibility() != RebuildType.RebuildDivisibility.DIVISIBLE) {
            // Blocking activities are non-offline ones, dividing offline ones, or any offline one
            // when the rebuild type is not divisible. One found after future rebuilds began fails
            // the positioning.
            if (futureRebuilds.isEmpty()) {
              resetRebuildPlanning = true;
            } else {
              // Basically setting remainingRebuildLen to inf., so the positioning fails
              remainingRebuildLen = Long.MAX_VALUE;
              break;
            }
          }
        }

        // Running out of schedule with rebuild length left leaves remainingRebuildLen non-zero,
        // which positionRebuilds treats as failure.
        checkNotNull(curr, "Cannot find last bubble.");
      }

      private ImmutableList<RebuildActivity> collectRebuilds() {
        if (!pastRebuilds.isEmpty() && !futureRebuilds.isEmpty()) {
          final RebuildActivity lastPast = pastRebuilds.get(pastRebuilds.size() - 1);
          final RebuildActivity firstFuture = futureRebuilds.get(0);
          // Example: rebuilds [80,100) and [100,120) become one rebuild [80,120) that leads the
          // future list.
          if (lastPast.getEnd() == firstFuture.getStart()) {
            futureRebuilds.add(0, new RebuildActivity(
              lastPast.getStart(),
              firstFuture.getEnd(),
              lastPast.getWorkplace(),
              lastPast.getToType()
            ));
            pastRebuilds.remove(pastRebuilds.size() - 1);
          }
        }

        return ImmutableList.<RebuildActivity>builder()
          .addAll(pastRebuilds)
          .addAll(futureRebuilds)
          .build();
      }
    }

  }

  /**
   * Iterator that can return one element to be read again; a second pushBack before next throws.
   */
  static private class PushBackIterator<E> implements Iterator<E> {
    private final Iterator<E> parent;

    private E pushedBack = null;

    PushBackIterator(Iterator<E> parent) {
      this.parent = checkNotNull(parent);
    }

    void pushBack(E elem) {
      checkState(pushedBack == null, "There is already one element pushed");
      pushedBack = elem;
    }

    @Override
    public boolean hasNext() {
      return pushedBack != null || parent.hasNext();
    }

    @Override
    public E next() {
      // A pushed-back element is returned before the parent is read again.
      if (pushedBack == null) return parent.next();
      E res = pushedBack;
      pushedBack = null;
      return res;
    }
  }

}
