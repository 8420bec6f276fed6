/*
 * Lists the store kinds; the three trailing constants are marked as views through the boolean
 * constructor, and the others default to non-view.
 */
package cz.dalteza.inplan.store;

public enum StoreType {
    INPLAN_ACTUAL, INPLAN_POSSIBLE, TRANSACTION, EXTERNAL,
    TRANSACTION_PAIRING_VIEW(true),
    ACTUAL_ESTIMATE_VIEW(true),
    POSSIBLE_ESTIMATE_VIEW(true);

    private final boolean view;

    StoreType(boolean isView) {
        view = isView;
    }

    StoreType() {
        this(false);
    }


    public boolean isView() {
        return view;
    }

}
