package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.plan.ActionActivity;

/**
 * Simple adapter implementing Visitor pattern on production tree.
 */
public abstract class ProductionTreeVisitorAdapter implements ProductionTreeVisitor {

	/**
	 * Every visit does nothing, so subclasses override only the node types they act on.
	 */
	@Override
	public void visit(Superplan superplan) {
		// default, no action
	}

	@Override
	public void visit(GeneralizedOrderRequest gor) {
		// default, no action
	}

	@Override
	public void visit(GeneralizedActionRequest gar) {
		// default, no action
	}

	@Override
	public void visit(ActionActivity aa) {
		// default, no action
	}

}
