/*
 * Groups alternative actions into an immutable group once a builder has checked that they agree.
 * The builder collects actions, and its isValid returns an empty string when they are acceptable
 * or the message of the first problem found. Build then links every action back to the new group
 * and returns the first action. A builder can build only once until reset clears its actions and
 * flag.
 */
package cz.dalteza.inplan.shop;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.util.Triple;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/** Describes local alternatives of an action. Local alternatives share target products,
 * require similar conditions (bills of materials), similar qty and normative time,
 * similar out-times. They may differ in capabilities & workplaces or output
 * material quality, QTY type or units.
 */
public class LocalAlternativeGroup implements Iterable<Action> {
    private final List<Action> actions;

    private LocalAlternativeGroup(Builder bob) {
        // Copying the list keeps the group unchanged when the builder is later reset and refilled.
        actions = ImmutableList.copyOf(bob.actions);
    }

    @Override
    public Iterator<Action> iterator() {
        // The iterator comes from an immutable list, so it cannot remove actions.
        return actions.iterator();
    }

    protected List<Action> getActions() {
        return actions;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private List<Action> actions = Lists.newArrayList();
        /**
         * Set by build and cleared by reset, so a second build without a reset fails its state
         * check.
         */
        private boolean built;

        private Builder() {
        }

        public void addAction(Action action) {
            actions.add(action);
        }

        /**
         * Returns the empty string when valid; otherwise it returns the message of the first
         * failed check, in the order below.
         */
        @Nonnull
        public String isValid() {
            // Check that each (single) actions have distinct localAltNames.
            for (int i = 0; i < actions.size(); i++)
                for (int j = i+1; j < actions.size(); j++)
                    if (actions.get(i).getLocalAltName().equals(actions.get(j).getLocalAltName()))
                        return String.format("There are duplicate local alternative names %s in LAG.", actions.get(i).getLocalAltName());
            // Check that LAG is nonempty.
            if (actions.isEmpty())
                return "There are no actions in the LAG.";
            // Check that all products in BOMs are the same.
            {
                // Only BOM entries whose material is a Product are compared, so other materials
                // may differ. The first action's set is the reference that each later action must
                // equal.
                Set<MaterialQuantity> mainBomProductSet = null;
                for (Action a : actions) {
                    Set<MaterialQuantity> bomProductSet = Sets.newHashSet();
                    for (MaterialQuantity mq : a.getBom()) {
                        if (mq.getMaterial() instanceof Product)
                            bomProductSet.add(mq);
                    }
                    if (mainBomProductSet == null) {
                        mainBomProductSet = bomProductSet;
                        continue;
                    }
                    if (!bomProductSet.equals(mainBomProductSet))
                        return "Products in BOMs differ in LAG.";
                }
            }
            // Check that produces sets are the same.
            {
                Set<MaterialQuantity> mainProducingSet = null;
                for (Action a : actions) {
                    // Produced items are compared as sets, so their order and any repeats within
                    // one action's list do not matter.
                    Set<MaterialQuantity> producingSet = Sets.newHashSet(a.getProduces());
                    if (mainProducingSet == null) {
                        mainProducingSet = producingSet;
                        continue;
                    }
                    if (!producingSet.equals(mainProducingSet))
                        return "Produced items differ in LAG.";
                }
            }
            // Check that producesNames are the same.
            {
                // Objects.equal also treats two null lists as equal.
                List<Triple<String, Double, Double>> mainPn = actions.get(0).getProducesNames();
                for (Action alt : actions.subList(1, actions.size())) {
                    if (!Objects.equal(mainPn, alt.getProducesNames()))
                        return "Unresolved produced items differ in LAG.";
                }
            }
            // Check that qtyCoefs are the same.
            {
                double mainQtyCoef = actions.get(0).getQtyCoef();
                for (Action alt : actions.subList(1, actions.size())) {
                    // This is an exact comparison, so coefficients 1.0 and 1.0000001 count as
                    // different.
                    if (alt.getQtyCoef() != mainQtyCoef)
                        return "qtyCoefs differ in LAG.";
                }
            }
            return "";
        }

        /**
         * @return the first action of this LAG.
         */
        public Action build() {
            Preconditions.checkState(!built, "can only build once per group");
            String err = this.isValid();
            // An empty message passes; otherwise the message becomes the exception text.
            Preconditions.checkState(Strings.isNullOrEmpty(err), err);
            LocalAlternativeGroup lag = new LocalAlternativeGroup(this);
            // Each action is told about its group only after validation has passed.
            for (Action a : lag)
                a.makeMemberOfLag(lag);
            built = true;
            // Callers get the first action that was added, not the group itself.
            return lag.actions.get(0);
        }

        public void reset() {
            // Clearing the actions and the flag lets the same builder collect a new group.
            actions.clear();
            built = false;
        }
    }
}
