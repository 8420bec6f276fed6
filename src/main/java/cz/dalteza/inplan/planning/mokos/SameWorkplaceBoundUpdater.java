/*
 * Keeps a chosen later operation on the same workplace as one just planned, while passing
 * operations through process unchanged. When an operation is planned and its action's "sameWpSucc"
 * property names an action, the first matching successor under the same parent request is found.
 * That successor's bound on every capable workplace the planned operation did not use is set to
 * Long.MAX_VALUE. All of this relies on setScheduler having loaded the shop configuration and the
 * property definition first.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.base.Strings;

import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Set;

public class SameWorkplaceBoundUpdater extends Processor {

    private PropertyDefinition sameWpSuccPd;
    private ShopConfiguration conf;

    @Override
    public void setScheduler(Scheduler scheduler) {
        super.setScheduler(scheduler);
        // Resolved once when the scheduler is attached, which the base class allows only once.
        this.conf = scheduler.getSuperplan().getShopConf();
        sameWpSuccPd = conf.getPropertyDefinition(Action.class, "sameWpSucc");

    }

    @Override
    public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        return Tuple.create(getDefaultSuccessor(), ops);
    }

    @Override
    public void onOperationPlanned(Operation op) {
        // Null when the shop defines no such property, in which case the updater does nothing.
        if (sameWpSuccPd == null) {
            return;
        }
        String succActionName = (String) op.getAction().getProperty(sameWpSuccPd);
        if (Strings.isNullOrEmpty(succActionName)) {
            return;
        }
        Operation sameWpOp = findSuccessorByName(op, succActionName);
        if (sameWpOp == null) {
            return;
        }
        // Only the workplaces of the first planning are kept open for the successor.
        Set<Workplace> usedWps = Util.getUsedWorkplaces(op.getPlannings().get(0));
        List<Workplace> possibleWps = conf.getWorkplaces(sameWpOp.getAction().getCapabilityReq());
        for (Workplace wp : possibleWps) {
            if (!usedWps.contains(wp)) {
                // Capable workplaces outside usedWps get a Long.MAX_VALUE bound; the used ones
                // keep their current bound.
                sameWpOp.getBounds().updateCompositeBound(this, wp, Long.MAX_VALUE);
            }
        }
    }

    /**
     * Depth-first search that follows only successors sharing the start's parent request. It
     * returns the first action-name match in set iteration order, or null when none is reached.
     */
    private static Operation findSuccessorByName(Operation start, String actionName) {
        Set<Operation> successors = start.getSuccessors();
        for (Operation successor : successors) {
            if (successor.getGar().getParent() != start.getGar().getParent()) {
                continue;
            }
            if (successor.getAction().getName().equals(actionName)) {
                return successor;
            } else {
                Operation res = findSuccessorByName(successor, actionName);
                if (res != null) {
                    return res;
                }
            }
        }

        return null;
    }
}
