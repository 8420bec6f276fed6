package cz.dalteza.inplan.planning.mokos;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.planning.algorithms.BubbleJoinIterator;
import cz.dalteza.inplan.planning.algorithms.Direction;
import cz.dalteza.inplan.planning.algorithms.Interval;
import cz.dalteza.inplan.planning.algorithms.MatOfflineIterator;
import cz.dalteza.inplan.planning.algorithms.OfflineMergeIterator;
import cz.dalteza.inplan.planning.algorithms.RebEatingWpIterator;
import cz.dalteza.inplan.planning.algorithms.RmFilteredWpIterator;
import cz.dalteza.inplan.planning.algorithms.WpMatMergeIterator;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Bom;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.util.AbstractComparableIterator;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.SimpleComparableIterator;
import cz.dalteza.inplan.util.Tuple;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * A brief implementation of common functions that positioners can reuse.
 */
public abstract class AbstractPositioner implements Positioner {

    /**
     * The state of the positioner.
     */
    private RebuildPlanningStrategy rebuildPlanningStrategy = new DefaultRebuildDurationProvider();
    private RebuildPositioningStart rebuildPositioningStart = RebuildPositioningStart.BEFORE_OPERATION_BOUND;

    @Deprecated
    public void setRebuildDurationProvider(@Nonnull RebuildDurationProvider rebuildPlanningStrategy) {
        // A null provider is rejected.
        com.google.common.base.Preconditions.checkNotNull(rebuildPlanningStrategy);
        this.rebuildPlanningStrategy = rebuildPlanningStrategy;
    }

    public RebuildPlanningStrategy getRebuildPlanningStrategy() {
        return rebuildPlanningStrategy;
    }

    public void setRebuildPlanningStrategy(RebuildPlanningStrategy rebuildPlanningStrategy) {
        this.rebuildPlanningStrategy = Preconditions.checkNotNull(rebuildPlanningStrategy);
    }

    public RebuildPositioningStart getRebuildPositioningStart() {
        return rebuildPositioningStart;
    }

    public void setRebuildPositioningStart(RebuildPositioningStart rebuildPositioningStart) {
        // Not null-checked; a null value makes position throw NullPointerException whenever a
        // rebuild is needed.
        this.rebuildPositioningStart = rebuildPositioningStart;
    }

    @Override
    public PositioningResult position(
            GeneralizedActionRequest gar,
            Action action,
            Plan plan,
            Workplace wp,
            long time) {
        // Long.MIN_VALUE means no lower time bound; tools are used.
        return position(gar, action, plan, wp, time, Long.MIN_VALUE, true);
    }

    @Override
    public PositioningResult position(
            GeneralizedActionRequest gar,
            Action action,
            Plan plan,
            Workplace wp,
            long time,
            long timeBound) {
        // Tools are used by default.
        return position(gar, action, plan, wp, time, timeBound, true);
    }

    /**
     * Places an optional rebuild, then the action, then reconciles the rebuild of the activity
     * that follows. On success, the result carries the combined, cleaned change list. On failure,
     * it carries the next possible time, which is Long.MAX_VALUE when no free space remains.
     */
    @Override
    public PositioningResult position(
            GeneralizedActionRequest gar,
            Action action,
            Plan plan,
            Workplace wp,
            long time,
            long timeBound,
            boolean useTools) {
        /**
         * Prepare.
         */
        //<editor-fold defaultstate="collapsed" desc="Preparation">
        PositioningResult result = new PositioningResult();
        String rtName = action.getRebuildType();
        RebuildType rtype = wp.getRebuildType(rtName);
        // The action's rebuild type must exist on the workplace, otherwise an
        // IllegalStateException is thrown.
        checkState(rtype != null, "Requested positioning on a workplace %s that doesn't contain requested rebuild type %s.", wp.getName(), rtName);
        WorkplaceSchedule wps = plan.getWorkplaceSchedule(wp);
        // Material checks always use the actual-estimate view of the store.
        StoreSchedule ss = plan.getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
        List<ActivityChange> actChanges = Lists.newArrayList();
        // first sweep if necessary, ie go from rebuilds to first non-rebuild going backward to free space and to inject the last non-rebuild activity's rebuild type.
        Tuple<RebuildType, Set<RebuildActivity>> sweepRes = sweepBeforeStart(wps, time, rtype);
        RebuildType currentRType = sweepRes.getFirst();
        // The sweep returns null when nothing was removed; a mutable set is needed because later
        // steps add to and clear it.
        Set<RebuildActivity> removedRebs = sweepRes.getSecond() == null ? Sets.<RebuildActivity>newHashSet() : sweepRes.getSecond();
        //</editor-fold>
        /**
         * Find a rebuild.
         */
        //<editor-fold defaultstate="collapsed" desc="Find rebuild">
        boolean rebNeeded = rebuildPlanningStrategy.isRebuildNeeded(currentRType, gar, action, rtype, wps, time);
        // Stays 0 when no rebuild is needed.
        long rdur = 0;
        long posStart;
        if (rebNeeded) {
            rdur = rebuildPlanningStrategy.getRebuildDuration(currentRType, gar, action, rtype, wps, time);
            posStart = switch (rebuildPositioningStart) {
                // Searches backward from time so that the rebuild can end by the operation. The
                // result is never before timeBound.
                case BEFORE_OPERATION_BOUND -> findRaStart(wps, removedRebs, time, timeBound, rtype, rdur);
                case AT_OPERATION_BOUND -> Math.max(time, timeBound);
                default -> {
                    // Reached only if RebuildPositioningStart gains a constant this switch does
                    // not handle.
                    throw new IncompatibleClassChangeError();
                }
            };
        } else {
            // Without a rebuild, the action may start at time or at the bound, whichever is later.
            posStart = Math.max(time, timeBound);
        }
        //</editor-fold>
        /**
         * Looping here until we get to full success of find act rebuilt.
         */
        boolean posSuccessful;
        // Repeats until all phases succeed or no free space is left, which is signalled by
        // Long.MAX_VALUE.
        do {
            posSuccessful = true;
            long rebEnd = Long.MIN_VALUE;
            /**
             * Position rebuild.
             */
            //<editor-fold defaultstate="collapsed" desc="Position rebuild">
            if (rebNeeded) {
                PositioningReport report
                        = positionRaFrom(wps, removedRebs, ss, posStart, rtype, rdur, useTools);
                if (report.isOk) {
                    actChanges.addAll(report.actChanges);
                    removedRebs.addAll(report.removedRebs);
                    long rebStart = report.timeInt.getStart();
                    rebEnd = report.timeInt.getEnd();
                    // A rebuild that can only start after time cannot serve a request at time. Its
                    // start is reported as the next possible time. Because the loop breaks with
                    // posSuccessful still true, the result stays not ok and no changes are
                    // published.
                    if (rebStart > time) {
                        result.setNok();
                        result.setNextPossibleTime(rebStart);
                        break;
                    }
                } else {
                    posSuccessful = false;
                    // Rebuilds eaten in a failed attempt no longer apply to the next one.
                    removedRebs.clear();
                    // Restarts at the next free space after the failure point, using the rebuild
                    // type's BOM.
                    posStart = goToNextFreeSpace(action, wps, ss, rtype.getBom(), report.failedAt, useTools);
                }
            }
            //</editor-fold>
            /**
             * Position action.
             */
            //<editor-fold defaultstate="collapsed" desc="Position action">
            long actEnd = Long.MIN_VALUE;
            if (posSuccessful) {
                // The action follows the rebuild directly when there is one, and never starts
                // before time.
                long actPosStart = rebNeeded ? rebEnd : posStart;
                actPosStart = Math.max(actPosStart, time);
                PositioningReport report
                        = positionActFrom(gar, action, wps, removedRebs, ss, actPosStart, useTools);
                if (report.isOk) {
                    Interval actint = report.timeInt;
                    long actStart = actint.getStart();
                    actEnd = actint.getEnd();
                    actChanges.addAll(report.actChanges);
                    // Reported even when the result is not ok, so the caller can retry from here.
                    result.setNextPossibleTime(actStart);
                    // Without a rebuild, any start later than time rejects the request. With a
                    // rebuild, it is rejected only when the action does not directly follow the
                    // rebuild, starts after time, and the rebuild ended at or before time. The
                    // loop still goes on to the postrebuild phase.
                    if ((!rebNeeded && actStart > time)
                            || (rebNeeded && actStart > rebEnd && actStart > time && rebEnd <= time)) {
                        result.setNok();
                    }
                    removedRebs.addAll(report.removedRebs);
                } else {
                    posSuccessful = false;
                    // A failed action discards everything from this attempt, including the
                    // rebuild's changes.
                    actChanges.clear();
                    removedRebs.clear();
                    // Restarts at the next free space after the failure point, using the action's
                    // BOM.
                    posStart = goToNextFreeSpace(action, wps, ss, action.getBom(), report.failedAt, useTools);
                }
            }
            //</editor-fold>
            /**
             * The postrebuild phase (don't change the order of these statements,
             * it matters).
             */
            //<editor-fold defaultstate="collapsed" desc="Postrebuild">
            if (posSuccessful) {
                // pretend missing ra
                Tuple<Deque<ActivityChange>, WorkplaceActivity> nextWaRes
                        = goToNextWa(wps, ss, actEnd, rtype, removedRebs);
                // The seeker only reports the rebuilds it would remove; nothing is applied to the
                // schedule yet.
                WorkplaceActivity nextWa = nextWaRes.getSecond();
                // A bubble or rebuild after the action needs no following rebuild.
                if (nextWa instanceof Bubble || nextWa instanceof RebuildActivity) {
                    // nothing to do
                } else {
                    RebuildType nextRType = getRebuildTypeOf(nextWa, wp);
                    Deque<ActivityChange> changes = nextWaRes.getFirst();
                    // A null rebuild type for the next activity means there is nothing to
                    // reconcile.
                    if (nextRType != null) {
                        // For the same type, the seeker's REMOVED changes of the rebuilds between
                        // the action and the next activity are applied.
                        if (nextRType == rtype) {
                            if (changes != null) {
                                actChanges.addAll(changes);
                            }
                        } else {
                            /**
                             * The next rebuild type, we re-find space for that
                             * rebuild. Don't lose state bounds while doing
                             * so (pass in the status of removedRebs).
                             */
                            long nextRdur = nextRType.getTime();
                            // Searches backward from the next activity's start for room for its
                            // rebuild, honouring the rebuilds already marked as removed.
                            long postRebStart = findRaStart(wps, removedRebs, nextWa.getStart(), timeBound, nextRType, nextRdur);
                            // The following rebuild must not overlap the action just placed, so it
                            // has to start at or after actEnd.
                            posSuccessful = posSuccessful && postRebStart >= actEnd;
                            PositioningReport report = null;
                            if (posSuccessful) {
                                /**
                                 * Now we position next rebuild eating what we
                                 * need.
                                 */
                                report = positionRaFrom(wps, removedRebs, ss, postRebStart, nextRType, nextRdur, useTools);
                                posSuccessful = posSuccessful && report.isOk;
                            }
                            if (posSuccessful) {
                                actChanges.addAll(report.actChanges);
                            }
                            if (!posSuccessful) {
                                /**
                                 * If we don't succeed with the next rebuild, we
                                 * restart from the next free space after the
                                 * next activity.
                                 */
                                actChanges.clear();
                                removedRebs.clear();
                                // Restarts after the next activity's end. No store schedule or BOM
                                // is passed, so materials are not merged into this search.
                                posStart = goToNextFreeSpace(action, wps, null, null, nextWa.getEnd(), useTools);
                            }
                        }
                    }
                }
            }
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Restart crietria">
            if (!posSuccessful) {
                // The next attempt starts at posStart, so the current rebuild type, the need for a
                // rebuild and its duration are re-evaluated there. rdur is only updated when a
                // rebuild is needed.
                currentRType = wps.getRebuildTypeAt(posStart);
                rebNeeded = rebuildPlanningStrategy.isRebuildNeeded(currentRType, gar, action, rtype, wps, posStart);
                if (rebNeeded) {
                    rdur = rebuildPlanningStrategy.getRebuildDuration(currentRType, gar, action, rtype, wps, posStart);
                }
            }
            //</editor-fold>
        } while (!posSuccessful && posStart < Long.MAX_VALUE);
        /**
         * The positioning came to an end and we failed.
         */
        if (posStart == Long.MAX_VALUE) {
            result.setNok();
            result.setNextPossibleTime(Long.MAX_VALUE);
        }
        /**
         * Add fixed change list.
         */
        if (result.isOk()) {
            // Rebuilds removed along the way become REMOVED changes, but only for a successful
            // result.
            for (RebuildActivity ra : removedRebs) {
                actChanges.add(new ActivityChange(ra, ActivityChange.ChangeType.REMOVED));
            }
            fixActivityChanges(actChanges);
            result.addActivityChanges(actChanges);
        }
        return result;
    }
    /**
     * Orders changes by activity start, then by reversed change type.
     */
    private static final Comparator<ActivityChange> CHANGE_COMPARATOR = new Comparator<ActivityChange>() {

        @Override
        public int compare(ActivityChange o1, ActivityChange o2) {
            int res = Comparators.compare(o1.getActivity().getStart(), o2.getActivity().getStart());
            if (res == 0) {
                // For equal starts the higher ordinal comes first. The pairing in
                // fixActivityChanges only finds a REMOVED directly followed by an ADDED of the
                // same activity when this order puts REMOVED before ADDED.
                res = Comparators.compare(o2.getChangeType().ordinal(), o1.getChangeType().ordinal()); // reverse ordering
            }
            return res;
        }
    };

    /**
     * Resolve (fix) the changes list. Duplicates are dropped, the changes are
     * sorted and REMOVED/ADDED pairs of the same activity are removed.
     * @param changes
     */
    @VisibleForTesting
    public static void fixActivityChanges(List<ActivityChange> changes) {
        // With zero or one change there is nothing to dedupe or pair.
        if (changes.size() <= 1) {
            return;
        }
        // Deduplication relies on the equals and hashCode of ActivityChange. The HashSet loses
        // order, which the sort restores.
        Set<ActivityChange> unique = Sets.newHashSet(changes);
        changes.clear();
        changes.addAll(unique);
        Collections.sort(changes, CHANGE_COMPARATOR);
        List<ActivityChange> toRemove 
                = Lists.newArrayListWithCapacity(changes.size());
        PeekingIterator<ActivityChange> it = Iterators.peekingIterator(changes.iterator());
        while (it.hasNext()) {
            ActivityChange change = it.next();
            if (change.getChangeType() == ActivityChange.ChangeType.REMOVED && it.hasNext()) {
                ActivityChange next = it.peek();
                if (next.getChangeType() == ActivityChange.ChangeType.ADDED
                        && change.getActivity() == next.getActivity()) {
                    toRemove.add(change);
                    toRemove.add(next);
                    // Consumes the ADDED so that it cannot start another pair.
                    it.next();
                }
            }
        }
        changes.removeAll(toRemove);
    }

    /**
     * Finds a start of RA <b>which is positioned to satisfy the operation
     * (from<code>time</code>)</b>.
     * @param wps
     * @param removedRebs
     * @param time
     * @param timeBound
     * @param rtype
     * @param rdur
     * @return
     */
    public static long findRaStart(WorkplaceSchedule wps, Set<RebuildActivity> removedRebs, long time,
            long timeBound, RebuildType rtype, long rdur) {
        RaSpaceCollector backRaColl
                = RaSpaceCollector.getBackwardRaCollector(wps, removedRebs, rtype, rdur, time);
        backRaColl.collectAll();
        Interval tint = backRaColl.getPositioningInterval();
        // A backward collector fails at the end of the blocking activity, so the rebuild then
        // starts right after it and runs past time. Otherwise the earliest collected piece gives
        // the start. With time 100, rdur 30 and a bubble [50,100], the start is 70; with timeBound
        // 80 the result is 80.
        long raStart = backRaColl.isFailed() ? backRaColl.getFailedAt() : tint.getStart();
        return Math.max(raStart, timeBound);
    }

    /**
     * Positions an RA from <code>time</code>.
     * @param wps
     * @param removedRebs
     * @param ss
     * @param time
     * @param rtype
     * @param rdur
     * @param useTools
     * @return
     */
    public static PositioningReport positionRaFrom(WorkplaceSchedule wps, Set<RebuildActivity> removedRebs,
                                                   StoreSchedule ss, long time, RebuildType rtype, long rdur, boolean useTools) {
        // Goes forward with tools and the rebuild type's BOM. failedAt is null on success.
        RaSpaceCollector forwRaColl = RaSpaceCollector.getForwardRaCollector(wps,
                removedRebs, ss, rtype, rdur, time, useTools);
        forwRaColl.collectAll();
        Deque<ActivityChange> achs = forwRaColl.getActivityChanges();
        Interval tint = forwRaColl.getPositioningInterval();
        boolean ok = !forwRaColl.isFailed();
        Long failedAt = !ok ? forwRaColl.getFailedAt() : null;
        Set<RebuildActivity> eatenRebs = forwRaColl.getEatenRebs();
        return new PositioningReport(achs, tint, ok, failedAt, eatenRebs);
    }

    /**
     * Positions an action from <code>time</code>.
     * @param gar 
     * @param action
     * @param wps
     * @param removedRebs
     * @param ss
     * @param time
     * @param useTools
     * @return
     */
    protected PositioningReport positionActFrom(GeneralizedActionRequest gar,
                                                Action action, WorkplaceSchedule wps, Set<RebuildActivity> removedRebs,
                                                StoreSchedule ss, long time, boolean useTools) {
        // The timeInt of the report is null when no part of the action was placed.
        ActSpaceCollector actionActCollector = getActionActCollector(gar, action, 
                wps, removedRebs, ss, action.getBom(), time, useTools);
        actionActCollector.collectAll();
        Deque<ActivityChange> achs = actionActCollector.getActivityChanges();
        Interval tint = actionActCollector.getActsInterval();
        boolean ok = !actionActCollector.isFailed();
        Long failedAt = !ok ? actionActCollector.getFailedAt() : null;
        Set<RebuildActivity> eatenRebs = actionActCollector.getEatenRebs();
        return new PositioningReport(achs, tint, ok, failedAt, eatenRebs);
    }

    /**
     * Goes to next WA after the given <code>time</code>, ignoring all the RAs
     * that are in <code>removedRebs</code>.
     * @param wps
     * @param ss
     * @param time
     * @param rtype
     * @param removedRebs
     * @return
     */
    @VisibleForTesting
    public static Tuple<Deque<ActivityChange>, WorkplaceActivity> goToNextWa(WorkplaceSchedule wps, 
            StoreSchedule ss, long time, RebuildType rtype, Set<RebuildActivity> removedRebs) {
        // Rebuilds of rtype before the next activity come back as REMOVED changes; the schedule
        // itself is untouched.
        NextActivitySeeker seeker = NextActivitySeeker.getForwardSeeker(wps, ss, time, rtype, removedRebs);
        seeker.collectAll();
        Deque<ActivityChange> deletedRebs = seeker.getActivityChanges();
        WorkplaceActivity nextWa = seeker.getNextWa();
        return Tuple.create(deletedRebs, nextWa);
    }

    /**
     * Goes to next free space of the given <code>act</code> or if
     * <code>act</code> is <code>null</code>, goes to next free space with
     * a plain bubble seeker.
     * @param act
     * @param wps
     * @param ss
     * @param bom
     * @param time
     * @param useTools
     * @return
     */
    @VisibleForTesting
    public long goToNextFreeSpace(Action act, WorkplaceSchedule wps, 
            StoreSchedule ss, Bom bom, long time, boolean useTools) {
        BubbleSeeker seeker;
        if (act == null) {
            seeker = new BubbleSeeker(wps, ss, bom, time, useTools);
        } else {
            seeker = getFreeSpaceSeeker(wps, ss, bom, time, act, useTools);
        }
        seeker.collectAll();
        // Long.MAX_VALUE when the seeker failed, meaning no free space lies ahead.
        return seeker.nextFreeSpaceStart();
    }

    /**
     * ActSpaceCollector for inheriting positioners.
     * @param gar 
     * @param action
     * @param wps
     * @param removedRebs
     * @param ss
     * @param bom
     * @param time
     * @param useTools
     * @return
     */
    protected abstract ActSpaceCollector getActionActCollector(GeneralizedActionRequest gar,
            Action action, WorkplaceSchedule wps, Set<RebuildActivity> removedRebs,
            StoreSchedule ss, Bom bom, long time, boolean useTools);

    protected abstract RebuildType getRebuildTypeOf(WorkplaceActivity wa, Workplace wp);

    protected abstract BubbleSeeker getFreeSpaceSeeker(WorkplaceSchedule wps, StoreSchedule ss, 
            Bom bom, long time, Action action, boolean useTools);

    /**
     * Executes an sweep back if needed to prepare for position/store
     * activities. If not, computes and returns
     * <code>wps.getRebuildTypeAt(...)</code>.
     * @param wps
     * @param time
     * @param rtype
     * @return
     */
    protected static Tuple<RebuildType, Set<RebuildActivity>> sweepBeforeStart(WorkplaceSchedule wps, 
            long time, RebuildType rtype) {
        Set<RebuildActivity> removed = null;
        WorkplaceActivity wa = wps.getActivity(time);
        boolean sweepNecessary = false;
        if (wa instanceof RebuildActivity) {
            sweepNecessary = true;
        } else if (wa instanceof OfflineActivity) {
            // After an offline activity, the first non-offline activity decides. A rebuild or
            // bubble needs a sweep, an action or cumulative activity does not. If the schedule
            // runs out, no sweep is done.
            Iterator<WorkplaceActivity> fit = wps.forwardIteratorWithBubbles(wa.getEnd(), true);
            while (fit.hasNext()) {
                WorkplaceActivity next = fit.next();
                if (next instanceof RebuildActivity || next instanceof Bubble) {
                    sweepNecessary = true;
                    break;
                } else if (next instanceof ActionActivity || next instanceof CumulativeWorkplaceActivity) {
                    sweepNecessary = false;
                    break;
                } else if (next instanceof OfflineActivity) {
                    // do nothing
                } else {
                    // Any activity type outside the known ones is rejected here.
                    throw new IllegalArgumentException("Unknown activity type.");
                }
            }
        }
        RebuildType currentRt;
        if (sweepNecessary) {
            NextActivitySeeker backwardSeeker = NextActivitySeeker.getBackwardSeeker(wps, 
                    time, rtype, null);
            backwardSeeker.collectAll();
            Deque<ActivityChange> achs = backwardSeeker.getActivityChanges();
            for (ActivityChange ach : achs) {
                // The backward seeker only emits REMOVED changes of rebuild activities, so this
                // cast holds.
                RebuildActivity ra = (RebuildActivity) ach.getActivity();
                // The set stays null when nothing was removed; position replaces null with an
                // empty set.
                if (removed == null) {
                    removed = Sets.newHashSet();
                }
                removed.add(ra);
            }
            WorkplaceActivity nextWa = backwardSeeker.getNextWa();
            // A first or last bubble means the void range of the plan, where no rebuild type is in
            // effect, so null is returned.
            currentRt = nextWa instanceof Bubble ? null : wps.getRebuildTypeAt(nextWa.getStart());
        } else {
            currentRt = wps.getRebuildTypeAt(time);
        }
        return Tuple.create(currentRt, removed);
    }

    /**
     * A class for the result of positioning.
     */
//    <editor-fold defaultstate="collapsed" desc="PositioningReport class"> 
    public static class PositioningReport {

        /**
         * Holds the rebuilds eaten during this positioning. timeInt may be null, and failedAt is
         * null unless isOk is false.
         */
        final Set<RebuildActivity> removedRebs;
        final Deque<ActivityChange> actChanges;
        final Interval timeInt;
        final Boolean isOk;
        final Long failedAt;

        public PositioningReport(Deque<ActivityChange> actChanges, Interval timeInt,
                                 Boolean isOk, Long failedAt, Set<RebuildActivity> removedRebs) {
            this.actChanges = actChanges;
            this.timeInt = timeInt;
            this.isOk = isOk;
            this.failedAt = failedAt;
            this.removedRebs = removedRebs;
        }

        public Deque<ActivityChange> getActChanges() {
            return actChanges;
        }

        public Interval getTimeInt() {
            return timeInt;
        }

        public Boolean getIsOk() {
            return isOk;
        }

        public Long getFailedAt() {
            return failedAt;
        }
    }
    //</editor-fold>
    /**
     * An abstract class for walking a workplace schedule from a given time in
     * a given direction and collecting activity changes. When tools are used,
     * the workplace iterator is merged with offline activities of the
     * non-consumed materials of the BOM. Subclasses decide what to do with
     * each activity in <code>process()</code> and when the collecting is
     * complete.
     * @see cz.dalteza.inplan.planning.ActivityChange
     */
    protected abstract static class AbstractWaChangeCollector {

        /**
         * Payload, parameters.
         */
        //<editor-fold defaultstate="collapsed" desc="Collector body">
        private final WorkplaceSchedule wps;
        private final StoreSchedule ss;
        private final Bom bom;
        private final long time;
        private final Direction dir;
        private final Set<RebuildActivity> removedRebs;
        private final boolean useTools;
        private final Deque<ActivityChange> changes;
        private boolean failed;
        private long failedAt;
        //</editor-fold>

        /**
         * Creates a collector without skipping RAs.
         * @param wps
         * @param ss
         * @param bom
         * @param time
         * @param dir
         * @param useTools
         */
        AbstractWaChangeCollector(WorkplaceSchedule wps, StoreSchedule ss, 
                Bom bom, long time, Direction dir, boolean useTools) {
            // A null removedRebs means no rebuild is filtered out.
            this(wps, null, ss, bom, time, dir, useTools);
        }

        /**
         * Constructor of the behavior of the collector.
         *
         * @param wps the workplace schedule to walk through
         * @param removedRebs RAs to skip, or null
         * @param time time about which we take info
         * @param dir direction of read
         */
        AbstractWaChangeCollector(WorkplaceSchedule wps, Set<RebuildActivity> removedRebs, 
                StoreSchedule ss, Bom bom, long time, Direction dir, boolean useTools) {
            this.wps = wps;
            this.ss = ss;
            this.bom = bom;
            this.time = time;
            this.dir = dir;
            this.removedRebs = removedRebs;
            this.useTools = useTools;
            failed = false;
            changes = new ArrayDeque<>();
        }

        protected Direction getDirection() {
            return dir;
        }

        protected long getTime() {
            return time;
        }

        /**
         * Processes the next WA of the iterator and returns the changes it
         * causes. This may also <i>fail</i> the collector.
         *
         * @param wa
         */
        protected abstract List<ActivityChange> process(WorkplaceActivity wa);

        protected Iterator<WorkplaceActivity> createPlanningIterator(WorkplaceSchedule wps, 
                Set<RebuildActivity> removedRebs, StoreSchedule ss, Bom bom, long time, 
                Direction dir, boolean useTools) {
            Iterator<WorkplaceActivity> it = createWpMatIterator(wps, ss, bom, time, dir, useTools);
            if (removedRebs != null) {
                it = new BubbleJoinIterator(new RmFilteredWpIterator(removedRebs, it, time, dir));
            }
            return it;
        }

        protected static Iterator<WorkplaceActivity> createWpMatIterator(WorkplaceSchedule wps, 
                StoreSchedule ss, Bom bom, long time, Direction dir, boolean useTools) {
            // some checks
            checkArgument(bom == null || ss != null);
            // && binds tighter than ||: forward accepts any store schedule and BOM, while backward
            // requires both to be null.
            checkArgument(dir == Direction.FORWARD || dir == Direction.BACKWARD && ss == null && bom == null);
            Iterator<WorkplaceActivity> wpIter;
            switch (dir) {
                case BACKWARD -> wpIter = wps.backwardIteratorWithBubblesCut(time);
                default -> wpIter = wps.forwardIteratorWithBubblesCut(time);
            }
            Iterator<WorkplaceActivity> res;
            if (!useTools) {
                res = wpIter;
            } else {
                // An identity set keeps each material's iterator even if two of them compare
                // equal.
                Set<AbstractComparableIterator<OfflineActivity>> matIters = Sets.newIdentityHashSet();
                if (ss != null && bom != null) {
                    for (MaterialQuantity mq : bom) {
                        Material m = mq.getMaterial();
                        // Only non-consumed materials add offline activities to the walk.
                        if (!m.isConsumed()) {
                            matIters.add(new MatOfflineIterator(ss, m, time, mq.getQty()));
                        }
                    }
                }
                if (matIters.isEmpty()) {
                    res = wpIter;
                } else {
                    res = new WpMatMergeIterator(new SimpleComparableIterator<>(wpIter),
                            new OfflineMergeIterator(matIters));
                }
            }
            return res;
        }

        /**
         * The central method, which goes through the activities until the
         * collector is finished.
         */
        public void collectAll() {
            Iterator<WorkplaceActivity> it = createPlanningIterator(wps, removedRebs, ss, bom, time, dir, useTools);
            while (it.hasNext() && !isFinished()) {
                WorkplaceActivity wa = it.next();
                // Going forward, only activities ending after time are processed; going backward,
                // only those starting before time.
                if (dir == Direction.FORWARD && wa.getEnd() > time || dir == Direction.BACKWARD && wa.getStart() < time) {
                    collect(wa);
                }
            }
        }

        /**
         * A generic template method for the implementation of
         * <code>collectAll()</code>. It shouldn't be called by an outside class
         * by other reasons than testing.
         *
         * @param wa
         */
        protected void collect(WorkplaceActivity wa) {
            // Calling this after the collector finished throws IllegalStateException.
            checkState(!isFinished());
            List<ActivityChange> aChs = process(wa);
            if (aChs != null) {
                changes.addAll(aChs);
            }
        }

        public Deque<ActivityChange> getActivityChanges() {
            return changes;
        }

        /**
         * If the collector failed, we cannot in some cases collect the needed
         * info. The failure is called by subclasses. The causes may be eg.
         * missing space.
         *
         * @return
         */
        public boolean isFailed() {
            return failed;
        }

        /**
         * Fails immediately!
         *
         * @param failedAt
         */
        protected void failAt(long failedAt) {
            // Marks the collector finished at once, so collectAll stops before the next activity.
            this.failed = true;
            this.failedAt = failedAt;
        }

        public long getFailedAt() {
            // Only valid after a failure.
            checkState(failed);
            return failedAt;
        }

        /**
         * Returns whether the collector has collected everything it needs.
         *
         * @return
         */
        public abstract boolean isCollectingComplete();

        public boolean isFinished() {
            return failed || isCollectingComplete();
        }
    }

    /**
     * An activity change collector whose iterator eats rebuilds through a
     * <code>RebEatingWpIterator</code>.
     */
    protected abstract static class RaEatingCollector extends AbstractWaChangeCollector {

        private RebEatingWpIterator rebEatingIt;
        private final RebuildType rebuildType;

        RaEatingCollector(WorkplaceSchedule wps, Set<RebuildActivity> removedRebs,
                StoreSchedule ss, Bom bom, long time, Direction dir, String rtName, boolean useTools) {
            super(wps, removedRebs, ss, bom, time, dir, useTools);
            // rtName must name a rebuild type of the schedule's workplace, otherwise a
            // NullPointerException is thrown.
            RebuildType rebuildType = wps.getWorkplace().getRebuildType(rtName);
            checkNotNull(rebuildType);
            this.rebuildType = rebuildType;
        }

        @Override
        protected Iterator<WorkplaceActivity> createPlanningIterator(
                WorkplaceSchedule wps, Set<RebuildActivity> removedRebs, 
                StoreSchedule ss, Bom bom, long time, Direction dir, boolean useTools) {
            // Removed rebuilds are filtered first, then remaining rebuilds of this type are eaten,
            // and only then are bubbles joined. getEatenRebs depends on this RebEatingWpIterator.
            Iterator<WorkplaceActivity> it = createWpMatIterator(wps, ss, bom, time, dir, useTools);
            if (removedRebs != null) {
                it = new RmFilteredWpIterator(removedRebs, it, time, dir);
            }
            rebEatingIt = new RebEatingWpIterator(rebuildType, it, time, dir);
            it = new BubbleJoinIterator(rebEatingIt);
            return it;
        }

        /**
         * rebEatingIt is assigned only when collectAll builds the iterator, so call this after
         * collectAll.
         */
        public Set<RebuildActivity> getEatenRebs() {
            return rebEatingIt.getEatenRebs();
        }
    }

    /**
     * Just a common subclass for action collectors.
     */
    protected abstract static class ActSpaceCollector extends RaEatingCollector {

        private final GeneralizedActionRequest gar;
        private final Action action;
        // action positoned from
        private long actsStart;
        // action positoned to
        private long actsEnd;

        ActSpaceCollector(GeneralizedActionRequest gar, Action action,
                WorkplaceSchedule wps, Set<RebuildActivity> removedRebs,
                StoreSchedule ss, Bom bom, long time, Direction dir, boolean useTools) {
            super(wps, removedRebs, ss, bom, time, dir, action.getRebuildType(), useTools);
            this.gar = gar;
            this.action = action;
            // These sentinels make getActsInterval return null until updateActsInterval is called.
            actsStart = Long.MAX_VALUE;
            actsEnd = Long.MIN_VALUE;
        }

        public GeneralizedActionRequest getGar() {
            return gar;
        }

        public Action getAction() {
            return action;
        }

        public Interval getActsInterval() {
            checkState(isFinished());
            if (actsStart == Long.MAX_VALUE || actsEnd == Long.MIN_VALUE) {
                return null;
            } else {
                return new Interval(actsStart, actsEnd);
            }
        }

        /**
         * Extends the positioned action interval so that it covers the given
         * range.
         *
         * @param start
         * @param end
         */
        protected void updateActsInterval(long start, long end) {
            if (start < actsStart) {
                actsStart = start;
            }
            if (end > actsEnd) {
                actsEnd = end;
            }
        }
    }

    /**
     * Collects <code>rdur</code> of free space for a rebuild, adding RAs into
     * the bubbles found. Fails at any other activity, except offline
     * activities that don't divide a divisible rebuild type.
     */
    protected static class RaSpaceCollector extends RaEatingCollector {

        // rebuild type of the collector
        private final RebuildType rtype;
        // rdur duration of the collector
        private final long rdur;
        // < rdur
        private long collectedTime = 0;
        // find place of activity from
        private long posStart;
        // find place of activity to
        private long posEnd;

        /**
         * Constructor of a collector of <code>rdur</code> space in the given
         * <code>WorkplaceSchedule</code> skipping <code>removedRebs</code>.
         *
         * @param wps
         * @param removedRebs
         * @param rtype
         * @param rdur
         * @param time
         * @param dir
         */
        private RaSpaceCollector(WorkplaceSchedule wps, Set<RebuildActivity> removedRebs, 
                StoreSchedule ss, Bom bom, RebuildType rtype, long rdur, long time, Direction dir, 
                boolean useTools) {
            super(wps, removedRebs, ss, bom, time, dir, rtype.getName(), useTools);
            this.rtype = rtype;
            this.rdur = rdur;
            // These sentinels make getPositioningInterval return null until some bubble piece is
            // taken.
            posStart = Long.MAX_VALUE;
            posEnd = Long.MIN_VALUE;
        }

        /**
         * Gets a collector which goes forward from <code>time</code> to collect
         * space to satisfy rebuild.
         *
         * @param wps
         * @param removedRebs
         * @param rtype
         * @param rdur
         * @param time
         * @return
         */
        public static RaSpaceCollector getForwardRaCollector(WorkplaceSchedule wps, 
                Set<RebuildActivity> removedRebs, StoreSchedule ss, RebuildType rtype, long rdur, long time, boolean useTools) {
            return new RaSpaceCollector(wps, removedRebs, ss, rtype.getBom(), rtype, rdur, time, Direction.FORWARD, useTools);
        }

        /**
         * Gets a collector which goes backward from <code>time</code> to find
         * space where the rebuild could be put, without tools.
         *
         * @param wps
         * @param removedRebs
         * @param rtype
         * @param rdur
         * @param time
         * @return
         */
        public static RaSpaceCollector getBackwardRaCollector(WorkplaceSchedule wps, 
                Set<RebuildActivity> removedRebs, RebuildType rtype, long rdur, long time) {
            // Backward collectors must run without a store schedule, BOM or tools, as
            // createWpMatIterator requires.
            return new RaSpaceCollector(wps, removedRebs, null, null, rtype, rdur, time, Direction.BACKWARD, false);
        }

        @Override
        public boolean isCollectingComplete() {
            // With rdur 0 the collector is complete before any activity, so no interval is
            // recorded.
            return collectedTime >= rdur;
        }

        public Interval getPositioningInterval() {
            checkState(isFinished());
            if (posStart == Long.MAX_VALUE || posEnd == Long.MIN_VALUE) {
                return null;
            } else {
                return new Interval(posStart, posEnd);
            }
        }

        @Override
        protected List<ActivityChange> process(WorkplaceActivity wa) {
            List<ActivityChange> aChs;
            if (wa instanceof Bubble bbl) {
                // Forward, the rebuild takes the beginning of the bubble; backward, its end. With
                // 30 left and a bubble [100,200], forward yields [100,130]. A bubble [100,120] is
                // taken whole, which leaves 10.
                long leftToCollect = rdur - collectedTime;
                long bubbDuration = bbl.getDuration();
                long rebStart, rebEnd;
                if (getDirection() == Direction.FORWARD) {
                    rebStart = bbl.getStart();
                    if (bubbDuration > leftToCollect) {
                        rebEnd = rebStart + leftToCollect;
                    } else {
                        rebEnd = bbl.getEnd();
                    }
                } else {
                    rebEnd = bbl.getEnd();
                    if (bubbDuration > leftToCollect) {
                        rebStart = rebEnd - leftToCollect;
                    } else {
                        rebStart = bbl.getStart();
                    }
                }
                collectedTime += Math.min(bubbDuration, leftToCollect);
                // One rebuild piece is added per bubble, so a divisible rebuild can come out split
                // around non-dividing offline activities.
                aChs = Lists.newArrayList(new ActivityChange[]{
                    new ActivityChange(new RebuildActivity(rebStart, rebEnd,
                    bbl.getWorkplace(), rtype), ActivityChange.ChangeType.ADDED)});
                // The positioning interval spans all pieces, including any offline gaps between
                // them.
                if (rebStart < posStart) {
                    posStart = rebStart;
                }
                if (rebEnd > posEnd) {
                    posEnd = rebEnd;
                }
            } else if (wa instanceof OfflineActivity 
                    && rtype.getDivisibility() == RebuildType.RebuildDivisibility.DIVISIBLE 
                    && !((OfflineActivity) wa).isDividing()) {
                // nothing
                aChs = null;
            } else {
                // Fails at the edge of the blocking activity nearest to time in the walk
                // direction.
                if (getDirection() == Direction.FORWARD) {
                    failAt(wa.getStart());
                } else {
                    failAt(wa.getEnd());
                }
                aChs = null;
            }
            return aChs;
        }
    }

    /**
     * Seeks the next bubble going forward from the time. Fails at an offline
     * activity that never ends.
     */
    protected static class BubbleSeeker extends AbstractWaChangeCollector {

        private WorkplaceActivity nextSpace;

        public BubbleSeeker(WorkplaceSchedule wps, StoreSchedule ss, Bom bom, long time, boolean useTools) {
            super(wps, ss, bom, time, Direction.FORWARD, useTools);
        }

        // use only from subclasses
        protected void setNextSpace(WorkplaceActivity nextSpace) {
            // The next space may be set only once.
            checkState(this.nextSpace == null);
            this.nextSpace = nextSpace;
        }

        public long nextFreeSpaceStart() {
            if (isFailed()) {
                return Long.MAX_VALUE;
            } else {
                return nextSpace.getStart();
            }
        }

        @Override
        public boolean isCollectingComplete() {
            return nextSpace != null;
        }

        @Override
        protected List<ActivityChange> process(WorkplaceActivity wa) {
            if (wa instanceof Bubble) {
                nextSpace = wa;
            } else if (wa instanceof OfflineActivity && wa.getEnd() == Long.MAX_VALUE) {
                failAt(wa.getStart());
            }
            return null;
        }
    }

    /**
     * Returns next WA from <code>time</code> in given <code>direction</code>,
     * pretending removing the RAs if needed (with the given
     * <code>rtype</code>).
     */
    protected static class NextActivitySeeker extends AbstractWaChangeCollector {

        private WorkplaceActivity nextWa;
        private final RebuildType rtype;

        private NextActivitySeeker(WorkplaceSchedule wps, StoreSchedule ss, Bom bom, 
                long time, RebuildType rtype, Direction dir, Set<RebuildActivity> removedRebs) {
            // Always runs without tools, so the store schedule and BOM add no material activities.
            super(wps, removedRebs, ss, bom, time, dir, false);
            this.rtype = checkNotNull(rtype);
        }

        static NextActivitySeeker getForwardSeeker(WorkplaceSchedule wps, StoreSchedule ss, 
                long time, RebuildType rtype, Set<RebuildActivity> removedRebs) {
            return new NextActivitySeeker(wps, ss, rtype.getBom(), time, rtype, Direction.FORWARD, removedRebs);
        }

        static NextActivitySeeker getBackwardSeeker(WorkplaceSchedule wps, long time, 
                RebuildType rtype, Set<RebuildActivity> removedRebs) {
            return new NextActivitySeeker(wps, null, null, time, rtype, Direction.BACKWARD, removedRebs);
        }

        @Override
        public boolean isCollectingComplete() {
            return getNextWa() != null;
        }

        @Override
        protected List<ActivityChange> process(WorkplaceActivity wa) {
            // Going backward, activities reaching past the checking time are skipped, so only ones
            // fully before it count.
            if (getDirection() == Direction.BACKWARD && wa.getEnd() > getTime()) {
                // we need to ignore activities that overlap the checking time
                return null;
            }
            List<ActivityChange> aChs;
            if (wa instanceof CumulativeWorkplaceActivity || wa instanceof ActionActivity) {
                nextWa = wa;
                aChs = null;
            } else if (wa instanceof RebuildActivity ra) {
                RebuildType toType = ra.getToType();
                // A rebuild to another type stops the seek. A rebuild to rtype is reported as
                // REMOVED and passed over, as if it were gone from the schedule.
                if (!rtype.equals(toType)) {
                    nextWa = ra;
                    aChs = null;
                } else {
                    aChs = Lists.newArrayList(new ActivityChange(ra, ActivityChange.ChangeType.REMOVED));
                }
            } else if (wa instanceof Bubble bub) {
                // Interior bubbles are passed over; only the plan's first or last bubble stops the
                // seek.
                if (bub.isFirst() || bub.isLast()) {
                    // we stay here if we are at the void range of the plan
                    nextWa = wa;
                }
                aChs = null;
            } else if (wa instanceof OfflineActivity) {
                // nothing, go to next
                aChs = null;
            } else {
                throw new IllegalArgumentException("Unknown activity type");
            }
            return aChs;
        }

        public WorkplaceActivity getNextWa() {
            return nextWa;
        }
    }
}
