package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.plan.ActionActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Can be used to collect the visited nodes of given production tree.
 */
public class PtiCollector implements ProductionTreeVisitor {

	final private ProductionTreeNode root;

	// List of all visited nodes of given production tree.
	final private List<ProductionTreeNode> ptis;

	public PtiCollector(ProductionTreeNode root) {
		this.root = root;
		this.ptis = new ArrayList<ProductionTreeNode>();
	}

	/**
	 * Each call traverses again and appends to the same list, so repeated calls return duplicates.
	 */
	public List<ProductionTreeNode> collectPtis() {
		root.accept(this, false);
		return ptis;
	}

	/**
	 * Collecting ptis from given production tree.
	 * @throws NullPointerException if arg is null.
	 */
	public static List<ProductionTreeNode> collectFrom(ProductionTreeNode root) {
		return (new PtiCollector(root)).collectPtis();
	}

	/**
	 * Every node type is collected, not only activities; the order follows the traversal.
	 */
	@Override
	public void visit(ActionActivity aa) {
		ptis.add(aa);
	}

	@Override
	public void visit(Superplan superplan) {
		ptis.add(superplan);
	}

	@Override
	public void visit(GeneralizedOrderRequest gor) {
		ptis.add(gor);
	}

	@Override
	public void visit(GeneralizedActionRequest gar) {
		ptis.add(gar);
	}

}
