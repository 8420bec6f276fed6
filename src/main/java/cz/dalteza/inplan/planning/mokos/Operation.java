/*
 * Models one schedulable operation: a pairing of a generalized action request with one action, a
 * node in a predecessor/successor graph, a holder of candidate plannings and a carrier of
 * free-form properties. Callers read the graph and the plannings through unmodifiable views backed
 * by the live collections. They see later changes but can make them only through the add, remove,
 * retain and clear methods. Adding plannings is refused while the operation is marked planned, and
 * clearPlannings lifts that mark. Each OperationPlanning is an inner instance whose property
 * lookup falls back to its operation's properties, and it can sum up its added activities as one
 * time span per workplace.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.planning.ActivityChange;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Elementary unit of work used in MoKoS algorithm. An operation links a GeneralizedActionRequest
 * with one particular action.
 * <p>
 * An operation keeps its {@link #predecessors} and {@link #successors}, and a list of its possible
 * plannings.
 *
 */
public class Operation {
    private static final Logger log = LoggerFactory.getLogger(Operation.class);

    // General operation properties

    private final GeneralizedActionRequest gar;
    private final Action action;
    /**
     * Set by the creator; its uniqueness is not checked here.
     */
    public final int id;

    /**
     * Starts as a MinimalTimeBoundLowLevel; both update methods call the hook first and then this
     * object.
     */
    private MinimalTimeBound bound;
    /**
     * Shared by every OperationPlanning of this operation as the fallback for their property
     * lookups.
     */
    private Map<String, PropertyWrapper> globalProperties;

    private Set<Operation> predecessors;
    /**
     * The view is created once over the live set, so callers see later additions and removals.
     */
    private Set<Operation> predecessorsView;
    private Set<Operation> successors;
    private Set<Operation> successorsView;

    private List<OperationPlanning> possiblePlannings;
    private List<OperationPlanning> possiblePlanningsView;
    /**
     * Blocks addPlanning while true; retainPlanning does not check it.
     */
    private boolean isPlanned;

    private boolean isActiongramStart;

    private OperationGroup group;
    private OperationGroup laGroup;

    public Operation(GeneralizedActionRequest gar, Action action, int id) {
        this.gar = gar;
        this.action = action;
        this.id = id;

        group = null;
        bound = new MinimalTimeBoundLowLevel();
        globalProperties = Maps.newHashMap();

        predecessors = Sets.newHashSet();
        predecessorsView = Collections.unmodifiableSet(predecessors);
        successors = Sets.newHashSet();
        successorsView = Collections.unmodifiableSet(successors);
        possiblePlannings = Lists.newArrayList();
        possiblePlanningsView = Collections.unmodifiableList(possiblePlannings);
        isPlanned = false;
    }

    public void setGroup(OperationGroup group) {
        this.group = group;
    }

    public void setLaGroup(OperationGroup group) {
        laGroup = group;
    }

    public OperationGroup getLaGroup() {
        return laGroup;
    }

    /**
     * Returns true if the operation belongs to an LA group with more than one operation.
     */
    public boolean hasLag() {
        // An LA group of size one counts the same as having none.
        return laGroup != null && laGroup.size() > 1;
    }

    //// TIME MANAGEMENT

    public MinimalTimeBound.BoundDefinition getBound() {
        return bound.getBound();
    }

    public MinimalTimeBound getBounds() {
        return bound;
    }

    /**
     * The hook runs before the bound changes, so it sees the new arguments while the old bound is
     * still in place.
     */
    public void updateCompositeBound(Object owner, Object specifier, long time) {
        hookBoundUpdate(owner, specifier, time);
        bound.updateCompositeBound(owner, specifier, time);
    }

    /**
     * A simple update reaches the hook with an empty string as its specifier.
     */
    public void updateSimpleBound(Object owner, long time) {
        hookBoundUpdate(owner, "", time);
        bound.updateSimpleBound(owner, time);
    }

    private void hookBoundUpdate(Object owner, Object specifier, long time) {
        // intentionally empty
    }

    //// END OF TIME MANAGEMENT

    public GeneralizedActionRequest getGar() {
        return gar;
    }

    public Action getAction() {
        return action;
    }

    public void setProperty(String key, Object value) {
        // Creates a wrapper on first use and overwrites its value after that. A stored null stays
        // stored, so getProperty returns null both for a null value and for an absent key.
        PropertyWrapper pw = globalProperties.computeIfAbsent(key, k -> new PropertyWrapper());
        pw.value = value;
    }

    @Nullable
    public Object getProperty(String key) {
        PropertyWrapper pw = globalProperties.get(key);
        return pw != null ? pw.value : null;
    }

    /**
     * Changes only this operation's set; linking the other side needs a matching addSuccessor call
     * on op. Adding the same operation twice throws IllegalStateException, and so does removing
     * one that is not present.
     */
    public void addPredecessor(Operation op) {
        if (!predecessors.add(op)) {
            throw new IllegalStateException("Predecessor " + op + " is already present.");
        }
    }

    public void removePredecessor(Operation op) {
        if (!predecessors.remove(op)) {
            throw new IllegalStateException("Predecessor " + op + " was not present.");
        }
    }

    public Set<Operation> getPredecessors() {
        return predecessorsView;
    }

    /**
     * Follows the same duplicate and missing rules as the predecessor methods and is also
     * one-sided.
     */
    public void addSuccessor(Operation op) {
        if (!successors.add(op)) {
            throw new IllegalStateException("Successor " + op + " is already present.");
        }
    }

    public void removeSuccessor(Operation op) {
        if (!successors.remove(op)) {
            throw new IllegalStateException("Successor " + op + " was not present.");
        }
    }

    public Set<Operation> getSuccessors() {
        return successorsView;
    }

    /**
     * The given list is not copied: the planning keeps it and exposes it read-only, so later
     * changes made by the caller show through.
     */
    public void addPlanning(List<ActivityChange> actChanges) {
        OperationPlanning planning = new OperationPlanning(actChanges);
        addPlanning(planning);
    }

    /**
     * Throws IllegalStateException while the operation is marked planned; duplicate plannings are
     * not checked.
     */
    protected void addPlanning(OperationPlanning planning) {
        if (isPlanned) {
            throw new IllegalStateException("Possible plannings of a planned operation cannot be changed.");
        }
        possiblePlannings.add(planning);
    }

    public List<OperationPlanning> getPlannings() {
        return possiblePlanningsView;
    }

    public void setPlanned(boolean isPlanned) {
        this.isPlanned = isPlanned;
    }

    public boolean isPlanned() {
        return isPlanned;
    }

    /**
     * The planning must be one of the current ones, compared by identity because OperationPlanning
     * does not override equals. All others are dropped, and isPlanned is left as it was.
     */
    public void retainPlanning(OperationPlanning planning) {
        Preconditions.checkArgument(possiblePlannings.contains(planning));
        possiblePlannings.clear();
        possiblePlannings.add(planning);
    }

    /**
     * Also resets isPlanned, so new plannings can be added afterwards.
     */
    public void clearPlannings() {
        possiblePlannings.clear();
        isPlanned = false;
    }

    public void setActiongramStart(boolean actiongramStart) {
        isActiongramStart = actiongramStart;
    }

    public boolean isActiongramStart() {
        return isActiongramStart;
    }

    public boolean isGrouped() {
        return group != null;
    }

    public OperationGroup getGroup() {
        return group;
    }

    @Override
    public String toString() {
        // For a GOR id G1, action Cut and amount 5 this gives G1/Cut(5); with local alternatives
        // the alternative name is inserted, as in G1/Cut/A(5). Without a GAR, Object's default
        // form is used.
        if (gar != null) {
            String gorId = ProductionTreeAlgorithms.getNearestGor(gar).getId();
            if (action.hasLocalAlts()) {
                return gorId + "/" + action.getName() + "/" + action.getLocalAltName() + "(" + gar.getAmount() + ")";
            } else {
                return gorId + "/" + action.getName() + "(" + gar.getAmount() + ")";
            }
        } else {
            return super.toString();
        }
    }

    /**
     * Get all LA operations, including this.
     */
    public Collection<Operation> getLaOps() {
        // Without an LA group the operation forms a group of one, containing only itself.
        return laGroup != null ? laGroup.getOperations() : Collections.singleton(this);
    }

    /**
     * Get all LA operations, excluding this.
     */
    public Collection<Operation> getOtherLaOps() {
        // Guava's filter returns a live view over the group's operations, leaving out this
        // operation.
        return laGroup != null ? Collections2.filter(laGroup.getOperations(), Predicates.not(Predicates.equalTo(this))) : Collections.emptyList();
    }

    /**
     * Wraps up changes made by a planning, a single planning of an operation.
     */
    public class OperationPlanning {
        private final List<ActivityChange> activityChanges;
        private final List<ActivityChange> activityChangesView;
        /**
         * Planning-specific properties; on lookup they shadow the operation's global properties
         * with the same key.
         */
        private final Map<String, PropertyWrapper> planningProperties;

        public OperationPlanning(List<ActivityChange> activityChanges) {
            this.activityChanges = activityChanges;
            activityChangesView = Collections.unmodifiableList(this.activityChanges);
            planningProperties = Maps.newHashMap();
        }

        public List<ActivityChange> getActivityChanges() {
            return activityChangesView;
        }

        public void setProperty(String key, Object value) {
            PropertyWrapper pw = planningProperties.computeIfAbsent(key, k -> new PropertyWrapper());
            pw.value = value;
        }

        /**
         * Looks in this planning's properties first, then in the operation's. A key set here with
         * a null value hides a non-null global value and yields null.
         */
        @Nullable
        public Object getProperty(String key) {
            PropertyWrapper pw = planningProperties.get(key);
            if (pw == null) {
                pw = globalProperties.get(key);
            }
            return pw == null ? null : pw.value;
        }

        /**
         * Returns spans of added action activities of this operation's planning, one per workplace.
         */
        public Collection<WorkplaceSpan> getWorkplaceAaSpans() {
            return getWorkplaceSpans(ActionActivity.class);
        }

        /**
         * Returns spans of added workplace activities of a given class that belong to this operation's planning,
         * one per workplace.
         */
        private <T extends WorkplaceActivity> Collection<WorkplaceSpan> getWorkplaceSpans(Class<T> cls) {
            // An identity map, so activities are grouped by workplace instance, not by equals.
            Map<Workplace, WorkplaceSpan.Builder> spans = Maps.newIdentityHashMap();

            for (ActivityChange ac : activityChanges) {
                // Only ADDED changes whose activity is of the requested class count; all other
                // changes are skipped.
                if (ac.getChangeType() == ActivityChange.ChangeType.ADDED && cls.isInstance(ac.getActivity())) {
                    Workplace wp = ((WorkplaceActivity) ac.getActivity()).getWorkplace();
                    // Each new builder is updated at once, so every built span covers at least one
                    // activity. For example, activities 10–20 and 15–30 on one workplace give a
                    // span from 10 to 30.
                    WorkplaceSpan.Builder wpSpan = spans.computeIfAbsent(wp, WorkplaceSpan::build);
                    wpSpan.update((WorkplaceActivity) ac.getActivity());
                }
            }
            // The order of the result follows the identity map's iteration order, which is not
            // defined.
            return spans.values().stream().map(WorkplaceSpan.Builder::build).toList();
        }

        @Override
        public String toString() {
            return "Planning(" + Util.getFirstPlannedWa(this) + ", ..., " + Util.getLastPlannedWa(this) + ")";
        }
    }

    /**
     * A mutable holder, so a property's value can be replaced without touching the map.
     */
    private static class PropertyWrapper {
        public Object value;
    }

    /**
     * An immutable interval on one workplace. Construction needs a non-null workplace and a start
     * not after the end; otherwise it throws NullPointerException or IllegalArgumentException.
     */
    public static class WorkplaceSpan {
        private final Workplace workplace;
        private final long start;
        private final long end;

        private WorkplaceSpan(Workplace wp, long start, long end) {
            this.workplace = Preconditions.checkNotNull(wp, "workplace cannot be null");
            Preconditions.checkArgument(start <= end, "start is after end");
            this.start = start;
            this.end = end;
        }

        public Workplace getWorkplace() {
            return workplace;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof WorkplaceSpan)) {
                return false;
            }
            WorkplaceSpan that = (WorkplaceSpan) o;
            return this.start == that.start && this.end == that.end && Objects.equals(this.workplace, that.workplace);
        }

        @Override
        public int hashCode() {
            return Objects.hash(workplace, start, end);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("workplace", workplace)
                    .add("start", start)
                    .add("end", end)
                    .toString();
        }

        public static WorkplaceSpan create(Workplace wp, long start, long end) {
            return new Builder().setWorkplace(wp).setStart(start).setEnd(end).build();
        }

        /**
         * Starts a builder with only the workplace set; getWorkplaceSpans uses it as the map's
         * factory.
         */
        public static Builder build(Workplace wp) {
            return new Builder().setWorkplace(wp);
        }

        public static class Builder {
            private Workplace workplace;
            /**
             * Extreme starting values, so the first update replaces both. Building with no update
             * and no explicit values fails the start <= end check.
             */
            private long start = Long.MAX_VALUE;
            private long end = Long.MIN_VALUE;

            public Builder setWorkplace(Workplace workplace) {
                this.workplace = workplace;
                return this;
            }

            public Builder setStart(long start) {
                this.start = start;
                return this;
            }

            public Builder setEnd(long end) {
                this.end = end;
                return this;
            }

            /**
             * Widens the span to include the activity; the span never shrinks.
             */
            public void update(WorkplaceActivity wa) {
                if (wa.getStart() < start) {
                    start = wa.getStart();
                }
                if (wa.getEnd() > end) {
                    end = wa.getEnd();
                }
            }

            public WorkplaceSpan build() {
                return new WorkplaceSpan(workplace, start, end);
            }
        }
    }
}
