package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Plan;

/**
 * Visitor that removes activities of a production tree from a plan.
 *
 */
public class ActivityRemover extends ProductionTreeVisitorAdapter {

    private Plan plan;
    private ProductionTreeNode root;

    /**
     * Creates removal visitor, that will remove activities performed
     * as parts of actions managed in given subtree and removes it
     * from given plan.
     *
     * @param root root of branch, that will recursively visit all its descendants
     * @param plan plan the activities to be removed
     */
    public ActivityRemover(ProductionTreeNode root, Plan plan) {
        this.plan = plan;
        this.root = root;
    }

    /**
     * Removes every action activity reached when visiting the subtree of root.
     */
    public void run() {
        root.accept(this, true);
    }

    /**
     * Only action activities are removed; other node types keep the adapter's default visit.
     */
    @Override
    public void visit(ActionActivity aa) {
        plan.removeActivity(aa);
    }

}
