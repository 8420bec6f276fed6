package cz.dalteza.inplan.planning.algorithms;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;

import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * Combines offline store activities with workplace activities into one sequence without overlaps.
 */
public class WpMatMergeIterator extends AbstractIterator<WorkplaceActivity> {
    /**
     * t is the end of the last returned activity; it starts at Long.MIN_VALUE so no activity
     * counts as already covered.
     */
    private final PeekingIterator<WorkplaceActivity> wpIter;
    private final PeekingIterator<OfflineActivity> matIter;
    private long t;

    public WpMatMergeIterator(Iterator<WorkplaceActivity> wpIter, Iterator<OfflineActivity> matIter) {
        this.wpIter = Iterators.peekingIterator(wpIter);
        this.matIter = Iterators.peekingIterator(matIter);
        this.t = Long.MIN_VALUE;
    }

    @Nullable
    private WorkplaceActivity peekCandidate(PeekingIterator<? extends WorkplaceActivity> iter) {
        WorkplaceActivity nextWpa = null;
        while (iter.hasNext()) {
            nextWpa = iter.peek();
            if (nextWpa.getEnd() > this.t) break;
            iter.next();
            nextWpa = null;
        }

        return nextWpa;
    }

    private WorkplaceActivity nextWp() {
        WorkplaceActivity wpa = wpIter.next();
        // Only a bubble may be trimmed to start at t; any other workplace activity overlapping
        // earlier output fails the state check.
        if (wpa.getStart() < t) {
            Preconditions.checkState(wpa instanceof Bubble);
            wpa.setStart(t);
        }
        t = wpa.getEnd();
        return wpa;
    }

    private WorkplaceActivity nextMat() {
        WorkplaceActivity wpa = matIter.next();
        // Material is shifted to start at t, which changes the activity object itself.
        if (wpa.getStart() < t) {
            wpa.setStart(t);
        }
        t = wpa.getEnd();
        return wpa;
    }

    /**
     * Consumes the workplace activity and returns an offline activity in its place.
     */
    private OfflineActivity offline(long start, long end) {
        // The workplace activity is consumed here; an offline activity over the given span is
        // returned in its place.
        wpIter.next();
        t = end;
        return new OfflineActivity(start, end, null, true);
    }

    @Override
    protected WorkplaceActivity computeNext() {
        WorkplaceActivity wpAct = peekCandidate(wpIter);
        WorkplaceActivity matAct = peekCandidate(matIter);


        // If t reached Long.MAX_VALUE, nothing can follow.
        if (wpAct == null && matAct == null || t == Long.MAX_VALUE) {
            return endOfData();
        } else if (wpAct == null) {
            return nextMat();
        } else if (matAct == null) {
            return nextWp();
        } else {
            /* First check for no overlap */
            long wpS = Math.max(t, wpAct.getStart()),  // can start workplace after t
                 matS = Math.max(t, matAct.getStart()),                  // can start material after t
                 wpE = wpAct.getEnd(),
                 matE = matAct.getEnd();

            if (wpS >= matE) {     // workplace after material, return material
                return nextMat();
            } else if (matS >= wpE) {  // material after workplace, return workplace
                return nextWp();
            }

            /*
             * Now the activities overlap.
             */
            Preconditions.checkState(matS >= wpS, "Workplace iterator has holes between activities.");

            // Example: bubble 10–30, material 20–40, t 10 gives bubble 10–20; the next call covers
            // 20–30 as offline, then material trimmed to 30–40.
            if (wpAct instanceof Bubble) {
                if (wpS < matS) {
                    // Now it can be turned into a bubble with no overlap
                    t = matS;
                    return new Bubble(wpS, matS, wpAct.getWorkplace());
                } else if (wpE > matE) {
                    // Bubble does not count on times behind its end.
                    return nextMat();
                } else {
                    // Material covers the whole bubble
                    return offline(wpS, wpE);
                }
            } else if (wpAct instanceof CumulativeWorkplaceActivity) {
                return offline(wpS, wpE);
            } else {
                // Other workplace activities win the overlap; the material is later trimmed to
                // start at their end.
                return nextWp();
            }
        }
    }
}
