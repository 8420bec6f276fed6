/*
 * Postpones the gors named by id and replans them together with every gor reached from them as a
 * transitive successor in the store dependency graph. execute resolves the ids and shifts each
 * found gor's release date by a calendar amount, measured from its release or start date; it can
 * also mark the gor paused. It then unplans the whole dependent set, repairs rebuilds, runs the
 * planner with only that set selected, repairs rebuilds again and restores the user's selection.
 * Only the named gors get new dates; their dependents are unplanned and replanned unchanged.
 */
package cz.dalteza.inplan.command;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.planning.mokos.MokosRunner;
import cz.dalteza.inplan.sdgraph.SdgGorNode;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.problems.Problem;
import cz.dalteza.inplan.validation.PlanNotValidException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Command that stops selected gors from production temporarily. Gors specified
 * using ids are offset to a later release date. In addition, dependent nodes in
 * networks of selected gors are removed from planned status too. All removed
 * gors are then replanned.
 */
public class PauseGorsCommand implements Command {

    private static final long serialVersionUID = 1L;

    /**
     * Chooses which date the offset is measured from. The shifted value is always written to the
     * release date.
     */
    public static enum OffsetStartPoint {
        RELEASE_DATE(Localizer.getString("command.pause_gors.use_rd")),
        START_DATE(Localizer.getString("command.pause_gors.use_sd"));

        private final String s;

        /**
         * toString returns the localized text rather than the constant name.
         */
        private OffsetStartPoint(String desc) {
            s = desc;
        }

        @Override
        public String toString() {
            return s;
        }
    }

    /**
     * Pairs a localized label with the Calendar field used to add the offset.
     */
    public static enum TimeUnit {
        DAY(Localizer.getString("command.pause_gors.unit_day"), Calendar.DAY_OF_MONTH),
        MONTH(Localizer.getString("command.pause_gors.unit_month"), Calendar.MONTH);

        private final String s;
        private final int calendarField;

        private TimeUnit(String desc, int calendarField) {
            this.s = desc;
            this.calendarField = calendarField;
        }

        public int getCalendarField() {
            return calendarField;
        }

        /**
         * Reverse lookup from a Calendar field. A field with no matching unit, such as
         * Calendar.YEAR, gives null.
         */
        public static TimeUnit forCalendarField(int field) {
            for (TimeUnit unit : TimeUnit.values()) {
                if (unit.calendarField == field) {
                    return unit;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return s;
        }
    }

    /**
     * By default, release dates move 14 days later, measured from the release date, and the gor
     * state is left unchanged.
     */
    private Set<String> gorIds = new HashSet<>();
    private OffsetStartPoint offsetStartPoint = OffsetStartPoint.RELEASE_DATE;
    private int pauseOffsetAmount = 14;
    private int pauseOffsetCalendarField = Calendar.DAY_OF_MONTH;
    private boolean changeToPaused = false;

    public void setGorIds(Set<String> gorIds) {
        // Keeps the given set itself, so later changes to it affect this command.
        this.gorIds = gorIds;
    }

    public void setOffsetStartPoint(OffsetStartPoint offsetStartPoint) {
        this.offsetStartPoint = offsetStartPoint;
    }

    /**
     * @param pauseOffsetAmount Time to offset by for each gor
     */
    public void setPauseOffsetAmount(int pauseOffsetAmount) {
        this.pauseOffsetAmount = pauseOffsetAmount;
    }

    /**
     * @param pauseOffsetCalendarField Field of the Calendar class representing
     * time units.
     */
    public void setPauseOffsetCalendarField(int pauseOffsetCalendarField) {
        // Accepts any Calendar field constant, not only those listed in TimeUnit.
        this.pauseOffsetCalendarField = pauseOffsetCalendarField;
    }

    public void setChangeToPaused(boolean changeToPaused) {
        this.changeToPaused = changeToPaused;
    }

    public Set<String> getGorIds() {
        return gorIds;
    }

    public OffsetStartPoint getOffsetStartPoint() {
        return offsetStartPoint;
    }

    public int getPauseOffsetAmount() {
        return pauseOffsetAmount;
    }

    public int getPauseOffsetCalendarField() {
        return pauseOffsetCalendarField;
    }

    public boolean isChangeToPaused() {
        return changeToPaused;
    }

    public boolean isVirtualGorIncluded(Superplan superplan) {
        // Ids with no gor in the superplan are ignored; any existing VIRTUAL gor among them makes
        // the result true.
        for (String gorId : gorIds) {
            GeneralizedOrderRequest gor = superplan.getGor(gorId);
            if (gor != null) {
                if (gor.getState() == GeneralizedOrderRequest.State.VIRTUAL)
                    return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        // Up to five ids are listed in full; beyond that only the count is shown, so seven ids
        // give the text with 7.
        if (gorIds.size() <= 5)
            return Localizer.getString("command.pause_gors.desc", gorIds.toString());
        else
            return Localizer.getString("command.pause_gors.desc", gorIds.size());
    }
    
    @Override
    public List<Problem> execute(Superplan superplan) {
        List<Problem> problems = new ArrayList<>();

        // Saved before replanGors overwrites every selection, and restored as the last step.
        Set<GeneralizedOrderRequest> origSelectedGors = Sets.newHashSet(superplan.getUserSelectedGors());
        
        Set<GeneralizedOrderRequest> gorsToProcess = findGors(superplan, problems);

        // Only the directly named gors are shifted, before the set is widened to their dependents.
        updateGors(gorsToProcess, problems);

        // The returned set contains the named gors as well, so they are unplanned and replanned
        // too.
        Set<GeneralizedOrderRequest> transitiveGors = findTransitiveGors(superplan, gorsToProcess);

        removeGorsFromSuperplan(transitiveGors, problems);

        // Rebuilds are repaired once after unplanning and again after the planner run.
        fixRebuilds(superplan);

        replanGors(superplan, transitiveGors, problems);

        fixRebuilds(superplan);

        userSelectGors(superplan, origSelectedGors);

        return problems;
    }

    private Set<GeneralizedOrderRequest> findGors(Superplan superplan, List<Problem> problems) {
        Set<GeneralizedOrderRequest> gors = Sets.newHashSet();

        for (String gorId : gorIds) {
            GeneralizedOrderRequest gor = superplan.getGor(gorId);
            if (gor != null)
                gors.add(gor);
            else
                problems.add(Problem.createProblem2("03000", gorId));
        }
        
        return gors;
    }

    private Set<GeneralizedOrderRequest> findTransitiveGors(Superplan superplan, Set<GeneralizedOrderRequest> gors) {
        StoreDependencyGraph sdg = superplan.getSDGraph();
        Set<GeneralizedOrderRequest> result = Sets.newHashSet();
        
        result.addAll(gors);

        for (GeneralizedOrderRequest gor : gors) {
            for (SdgGorNode dependant : sdg.getNode(gor).getTransitiveSuccessors(SdgGorNode.class)) {
                result.add(dependant.getGor());
            }
        }

        return result;
    }

    private void updateGors(Set<GeneralizedOrderRequest> gors, List<Problem> problems) {
        for (GeneralizedOrderRequest gor : gors) {
            if (changeToPaused) {
                gor.setState(GeneralizedOrderRequest.State.PAUSED);
            }

            long oldDate;
            switch (offsetStartPoint) {
                case RELEASE_DATE:
                    oldDate = gor.getReleaseDate();
                    break;
                case START_DATE:
                    oldDate = gor.getStartDate();
                    break;
                default:
                    // Only the two enum values are handled; any other value reaches this
                    // exception.
                    throw new IllegalStateException();
            }

            // For example, with START_DATE, a start 3 days after the release date and the default
            // 14 days, the new release date is 17 days after the old one. Calendar.add carries
            // overflowing days into the next month.
            if (GeneralizedRequest.isDateValid(oldDate)) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(oldDate);
                c.add(pauseOffsetCalendarField, pauseOffsetAmount);
                long newDate = c.getTimeInMillis();
                gor.setReleaseDate(newDate);
            } else {
                // When the base date is unset, the release date stays as it was and problem 03050
                // is added. The gor is still unplanned and replanned.
                problems.add(Problem.createProblem2("03050", gor));
            }
        }
    }

    private void removeGorsFromSuperplan(Set<GeneralizedOrderRequest> gors, List<Problem> problems) {
        for (GeneralizedOrderRequest gor : gors) {
            // Related activities are always removed. The actiongram is cancelled only for gors
            // that are neither fixed nor actiongram-locked, and a rejected cancel becomes problem
            // 03100 while the loop continues.
            ProductionTreeAlgorithms.removeRelatedActivities(gor);
            if (!gor.isFixed() && !gor.isActiongramLocked()) {
                try {
                    gor.cancelActiongram();
                } catch (IllegalArgumentException x) {
                    problems.add(Problem.createProblem2("03100", gor));
                }
            }
        }
    }

    private void fixRebuilds(Superplan superplan) {
        //Rebuild by algorithm
        RebuildPlannerUtils.fixAndRegister(superplan.getPlan());
    }

    private void replanGors(Superplan superplan, Set<GeneralizedOrderRequest> gors, List<Problem> problems) {
        // Makes exactly the gors to replan user-selected, which deselects every other gor.
        userSelectGors(superplan, gors);
        MokosRunner mokosRunner = new MokosRunner();
        try {
            mokosRunner.setSuperplan(superplan);
            mokosRunner.run();
        } catch (PlanNotValidException x) {
            problems.add(Problem.createProblem2("03150", x.getMessage()));
        }
    }

    private void userSelectGors(Superplan superplan, Set<GeneralizedOrderRequest> gors) {
        for (GeneralizedOrderRequest gor : superplan.getGors()) {
            // Writes the flag on every gor in the superplan, setting it true only for members of
            // the given set.
            gor.setUserSelected(gors.contains(gor));
        }
    }

}
