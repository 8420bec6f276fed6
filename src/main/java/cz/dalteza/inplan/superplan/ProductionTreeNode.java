package cz.dalteza.inplan.superplan;

/**
 * Production tree stores request objects in parent-children hierarchy.
 * <ul>
 * <li/>Each node has state independent on states of its children.
 * <li/>Each node's state is composed from its children's states.
 * <li/>Root node (i.e. Super Plan) is the only one with no parent node but knows its children.
 * <li/>Leaf nodes (PTIs) are not able to have children (PTIs are final objects).
 * </ul>
 */
public interface ProductionTreeNode {

	/**
	 * Sets parent. Does not modify nor parent or PTN itself.
	 */
	void unsafeSetParent(ProductionTreeNode parent);

	/**
	 * Gets parent of this node. Can be <code>null</code>.
	 */
	ProductionTreeNode getParent();

	/**
	 * Called by child whenever its state (data) changes. Used for state propagation through PTN.
	 */
	void childChanged(ProductionTreeNode child);

	/**
	 * Removes child. Does not call any PTN update method.
	 * Use only if you are sure you know what you're doing.
	 */
	boolean unsafeRemoveChild(ProductionTreeNode child);

    /**
     * Adds child. Does not call any PTN update method!
     * Use only if you are sure you know what you're doing.
     */
    void unsafeAddChild(ProductionTreeNode task);

    /**
	 * Implementation of Visitor design pattern.
	 */
	void accept(ProductionTreeVisitor visitor, boolean deep);

    /**
     * May return null; PtnPossibleWorkplaceCollector treats null as a node outside any superplan
     * and refuses it.
     */
    Superplan getSuperplan();
}
