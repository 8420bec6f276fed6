package cz.dalteza.inplan.superplan;

/**
 * This visitor can be used to cut the releaseDates so the gors (and their children) does not
 * require more than given amount of time until the dueDate. Implemented as a simple test so base
 * class was sufficient.
 */
public class MaxTotalTimeVisitor extends ProductionTreeVisitorAdapter {
    final private ProductionTreeNode root;
    final private long maxTotalTime;

    public MaxTotalTimeVisitor(ProductionTreeNode root, long maxTotalTime) {
        this.root = root;
        this.maxTotalTime = maxTotalTime;
    }

    public void update() {
        root.accept(this, false);
    }

    /**
     * Updates given root.
     * @throws NullPointerException if any arg is null.
     */
    public static void updateFrom(ProductionTreeNode root, long maxTotalTime) {
        new MaxTotalTimeVisitor(root, maxTotalTime).update();
    }

    @Override
    public void visit(GeneralizedOrderRequest gor) {
        // Moves the release date later so the span does not exceed maxTotalTime: due 100, release
        // 20, max 50 gives release 50. An equal span is rewritten to the same value.
        if ((gor.getDueDate() - gor.getReleaseDate()) >= maxTotalTime) {
            gor.setReleaseDate(gor.getDueDate() - maxTotalTime);
        }
    }

}
