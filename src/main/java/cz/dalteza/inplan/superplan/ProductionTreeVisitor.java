package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.plan.ActionActivity;

/**
 * Auxiliary interface to made easier implementation of the traversal of production tree.
 */
public interface ProductionTreeVisitor {

	/**
	 * There is one overload per node type, and a node's accept selects the matching one.
	 */
	void visit(Superplan fp);

	void visit(GeneralizedOrderRequest gor);
	
	void visit(GeneralizedActionRequest gar);

	void visit(ActionActivity ptn);

}
