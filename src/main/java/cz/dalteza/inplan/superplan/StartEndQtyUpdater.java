package cz.dalteza.inplan.superplan;

/**
 * This visitor can be used to update statistics in production tree. It is implemented
 * as a simple visitor.
 */
public class StartEndQtyUpdater extends ProductionTreeVisitorAdapter {

	final private ProductionTreeNode root;

	public StartEndQtyUpdater(ProductionTreeNode root) {
		this.root = root;
	}

	public void update() {
		// Traverses with deep set to true, unlike the collectors.
		root.accept(this, true);
	}

    /**
     * Updates given root.
     * @throws NullPointerException if any arg is null.
     */
    public static void updateFrom(ProductionTreeNode root) {
        new StartEndQtyUpdater(root).update();
    }

	@Override
	public void visit(GeneralizedActionRequest gar) {
      // Summary data comes first, then start/end, the same order childChanged uses.
      gar.updateSummaryData();
      gar.updateStartEnd();
	}

	@Override
	public void visit(GeneralizedOrderRequest gor) {
		gor.updateSummaryData();
		gor.updateStartEnd();
	}

}
