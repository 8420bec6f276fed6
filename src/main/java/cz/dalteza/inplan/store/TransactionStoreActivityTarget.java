package cz.dalteza.inplan.store;

/**
 * Target of a transaction store activity.
 *
 */
public interface TransactionStoreActivityTarget {
}
