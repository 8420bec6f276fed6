package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.plan.ActionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Can be used to collect all leaves, i.e. the activities. Can be used on whole PTN or subtree.
 */
public class RelatedActivitiesCollector extends ProductionTreeVisitorAdapter {

	final private ProductionTreeNode root;

	final private List<ActionActivity> activities;

	public RelatedActivitiesCollector(ProductionTreeNode root) {
		this.root = root;
		this.activities = new ArrayList<ActionActivity>();
	}

	/**
	 * Only ActionActivity nodes are gathered; repeated calls append again and give duplicates.
	 */
	public List<ActionActivity> collectActivities() {
		root.accept(this, false);
		return activities;
	}

	public static List<ActionActivity> collectFrom(ProductionTreeNode root) {
		return (new RelatedActivitiesCollector(root)).collectActivities();
	}

	@Override
	public void visit(ActionActivity aa) {
		activities.add(aa);
	}

}
