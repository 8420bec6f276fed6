package cz.dalteza.inplan.superplan;

/**
 * This visitor can be used to update requests in PTN so their release date is not lower than given minRd.
 * Warning: This visitor modifies releaseDate of visited nodes without invoking any PTN update.
 */
public class ReleaseDateTruncator extends ProductionTreeVisitorAdapter {

    final private ProductionTreeNode root;

    final long minRd;

    public ReleaseDateTruncator(ProductionTreeNode root, long minRd) {
        this.root = root;
        this.minRd = minRd;
    }

    public void update() {
        root.accept(this, false);
    }

    /**
     * Updates given root.
     * @throws NullPointerException if any arg is null.
     */
    public static void updateFrom(ProductionTreeNode root, long minRd) {
        new ReleaseDateTruncator(root, minRd).update();
    }

    @Override
    public void visit(GeneralizedOrderRequest gor) {
        // An unset release date is also raised, since UNSET_DATE lies below almost any minRd. No
        // parent is notified, so summaries stay stale until an updater runs.
        if (gor.getReleaseDate() < minRd)
            gor.unsafeSetReleaseDate(minRd);
    }

    @Override
    public void visit(GeneralizedActionRequest gar) {
        if (gar.getReleaseDate() < minRd)
            gar.unsafeSetReleaseDate(minRd);
    }

}
