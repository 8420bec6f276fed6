package cz.dalteza.inplan.shop;

import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.math.LongMath;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Represents either a scheduling job (an order or a planning order) or a task group.
 * Acts as an immutable list of tasks.
 *
 */
public class Actiongram {

    private final List<Action> actions;
    private final String name;

    public Actiongram(List<Action> actions, String name) {
        this.name = Preconditions.checkNotNull(name, "name");
        // The list is wrapped rather than copied, so later changes to the caller's list still show
        // through.
        this.actions = Collections.unmodifiableList(
                Preconditions.checkNotNull(actions, "actions"));
        // Only main local alternatives may be listed; the others are reached through getLocalAlts.
        for (Action a : actions) {
            Preconditions.checkArgument(a.isMainLocalAlt(),
                    "%s is not MLA in actiongram %s", a, name);
        }
    }

    /**
     * Returns the list of actions that ordering this actiongram requires.
     * The last action is the root action (the one producing the required product).
     */
    public List<Action> getActions() {
        return actions;
    }

    public Action getActionByName(String name) {
        for (Action action : actions) {
            if (action.getName().equals(name))
                return action;
        }
        return null;
    }

    /**
     * Returns the last action in the list, that is the action producing the
     * required product.
     */
    public Action getRootAction() {
        // Throws IndexOutOfBoundsException for an empty actiongram.
        return actions.get(actions.size() - 1);
    }

    public static final String DEFAULT_NAME = "";

    public String getName() {
        return name;
    }

    /**
     * Returns the total time consumption for making the specified qty.
     * @param qty
     */
    public long getTimeToMake(double qty) {
        return getTimeToMake(Collections.nCopies(actions.size(), qty));
    }

    public long getTimeToMake(double qty, boolean includePrepareTime) {
        return getTimeToMake(Collections.nCopies(actions.size(), qty), includePrepareTime);
    }

    /**
     * Returns the time needed to make all qties in list qties.
     * Be aware that the qties list has to be of the same size as the actiongram.
     *
     * @param qties
     */
    @Deprecated
    public long getTimeToMake(List<Double> qties) {
        return getTimeToMake(qties, false);
    }

    @Deprecated
    public long getTimeToMake(List<Double> qties, boolean includePrepareTime) {
        if (qties.size() != actions.size()) {
            throw new IllegalArgumentException("Qties must be of the same size as the actiongram.");
        }
        long res = 0;
        for (int i = 0; i < actions.size(); ++i) {
            double qty = qties.get(i);
            Action a = actions.get(i);
            // checkedAdd throws ArithmeticException on overflow instead of wrapping.
            res = LongMath.checkedAdd(res, a.timeToMake(qty));
            // Preparation time counts only for actions that actually make something, i.e. qty
            // above 1e-7.
            if (includePrepareTime && qty > 1e-07) {
                res = LongMath.checkedAdd(res, a.getMinTimeToPrepare());
            }
        }
        return res;
    }

    public long getNormtime(double qty) {
        long res = 0;
        for (Action a : actions) {
            res += a.normtime(qty);
        }
        return res;
    }

    @Deprecated
    public long getNormtime(double[] qties) {
        if (qties.length != actions.size()) {
            throw new IllegalArgumentException("Qties must be of the same size as the actiongram.");
        }
        long res = 0;
        for (int i = 0; i < actions.size(); ++i) {
            double qty = qties[i];
            Action a = actions.get(i);
            res += a.normtime(qty);
        }
        return res;
    }

    /**
     * Returns the index of the action in this actiongram. The root action
     * goes as the last.
     * @param act
     */
    public int getActionOrder(Action act) {
        // Action does not override equals, so the match is by identity.
        if (!actions.contains(act)) {
            throw new IllegalArgumentException("Invalid action " + act);
        }
        return actions.indexOf(act);
    }

    public Action getPrecedingAction(Action act) {
        int actionOrder = getActionOrder(act);
        Action predecessor;
        // The first action has no predecessor, so the result is null.
        if (actionOrder == 0)
            predecessor = null;
        else
            predecessor = actions.get(actionOrder - 1);
        return predecessor;
    }

    /**
     * Returns the needed qty for this material that we need in the whole
     * actiongram.
     * That means, we ask how much qty of material material we need for the whole
     * actiongram.
     *
     * This value is not counting with the materials produced in the actiongram.
     * @param material
     */
    public double getMaterialQty(Material material) {
        double qty = 0.0;
        for (Action a : actions) {
            if (a.getBom().materials().contains(material)) {
                // Constant materials are not scaled by qtyCoef. For example, BOM qty 2 with coef 3
                // gives 6, or 2 if constant.
                if (material.isConstant())
                    qty += a.getBom().getQty(material);
                else
                    qty += a.getBom().getQty(material) * a.getQtyCoef();
            }
        }
        return qty;
    }

    /**
     * Returns the quantity of a certain material, that is produced in the whole
     * actiongram.
     * @param material
     */
    public double getProducingQty(Material material) {
        double qty = 0.0;
        for (Action a : actions) {
            // getProduces stays empty until resolveProducibles has run, so this is 0 before that.
            for (MaterialQuantity mq : a.getProduces()) {
                if (mq.getMaterial() == material) {
                    if (material.isConstant())
                        qty += mq.getQty();
                    else
                        qty += mq.getQty() * a.getQtyCoef();
                }
            }
        }
        return qty;
    }

    /**
     * Returns a production item associated with the current material.
     * Only considers the qty produced, not the qty in BOM, qtyCoef etc.
     * @param material
     */
    public MaterialQuantity getProdItem(Material material) {
        for (Action a : actions) {
            for (MaterialQuantity pi : a.getProduces()) {
                if (pi.getMaterial() == material) {
                    return pi;
                }
            }
        }
        return null;
    }

    public Set<Material> getMaterials() {
        Set<Material> mats = Sets.newHashSet();
        for (Action a : getActions()) {
            mats.addAll(a.getBom().materials());
        }
        return mats;
    }

    @Override
    public String toString() {
        return String.format("Actiongram '%s'", getName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Actiongram)) return false;

        Actiongram that = (Actiongram) o;

        // Consistent with hashCode, which uses the same two fields.
        return actions.equals(that.actions) && name.equals(that.name);

    }

    @Override
    public int hashCode() {
        return Objects.hash(name, actions);
    }

    public static Comparator<Actiongram> defaultComparator() {
        return DEFAULT_COMPARATOR;
    }

    private static final DefaultComparator DEFAULT_COMPARATOR = new DefaultComparator();

    private static class DefaultComparator extends Ordering<Actiongram> {
        static final String FIRST_AG_NAME = "*";

        @Override
        public int compare(Actiongram o1, Actiongram o2) {
            // An actiongram named "*" always sorts first; the rest follow in plain string order of
            // their names.
            if (o1.getName().equals(FIRST_AG_NAME))
                if (o2.getName().equals(FIRST_AG_NAME))
                    return 0;
                else
                    return -1;
            else if (o2.getName().equals(FIRST_AG_NAME))
                return 1;
            return o1.getName().compareTo(o2.getName());
        }
    }

}
