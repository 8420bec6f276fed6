/*
 * Walks a production tree and records the workplace of each visited action activity. The
 * LinkedHashSet drops duplicates and keeps first-seen order.
 */
package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.shop.Workplace;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Can be used to collect all unique workplaces that where used in a production tree.
 */
public class PtnUsedWorkplaceCollector extends ProductionTreeVisitorAdapter {

	final private Set<Workplace> workplaceSet;

	final private ProductionTreeNode root;

	public PtnUsedWorkplaceCollector(ProductionTreeNode root) {
		this.root = root;
		this.workplaceSet = new LinkedHashSet<Workplace>(16);
	}

	@Override
	public void visit(ActionActivity aa) {
		workplaceSet.add(aa.getWorkplace());
	}

	public Set<Workplace> collectWorkplaces() {
		root.accept(this, false);
		// Returns the instance's own set, so a second call adds to the same result.
		return workplaceSet;
	}

	public static Set<Workplace> collectFrom(ProductionTreeNode ptn) {
		return (new PtnUsedWorkplaceCollector(ptn)).collectWorkplaces();
	}

}
