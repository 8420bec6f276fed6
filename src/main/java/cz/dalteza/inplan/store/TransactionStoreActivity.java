/*
 * Defines a transaction-type store activity that carries a transaction target, which is also
 * reported as its originator. The target can come from the constructor, from the activity being
 * duplicated, or be set once later if it started out null.
 */
package cz.dalteza.inplan.store;

import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.shop.Material;

/**
 * Store activity of the transaction store type, bound to a transaction target.
 *
 */
public class TransactionStoreActivity extends StoreActivity {

    private TransactionStoreActivityTarget target;

    public TransactionStoreActivity(long time, Material material,
            double qty, TransactionStoreActivityTarget target) {
        super(StoreType.TRANSACTION, time, material, qty);
        this.target = target;
    }

    /**
     * super(other) must come first, so the type check runs after the base part is already copied.
     * The target reference is shared with the source, not copied.
     */
    public TransactionStoreActivity(StoreActivity other) {
        super(other);
        if (!(other instanceof TransactionStoreActivity)) {
            throw new IllegalArgumentException("Transaction" +
                    " store activity cannot be created as duplicate of " + other.getClass());
        }
        this.target = ((TransactionStoreActivity)other).getTarget();
    }

    @Override
    public Activity duplicate() {
        return new TransactionStoreActivity(this);
    }

    public TransactionStoreActivityTarget getTarget() {
        return target;
    }

    /**
     * The target can be set only once; a null target may be filled in later, but a set target is
     * never replaced.
     */
    public void setTarget(TransactionStoreActivityTarget target) {
        if (this.target != null) {
            throw new IllegalStateException("Transaction target cannot be changed once set.");
        }
        this.target = target;
    }

    @Override
    protected String toStringAdditional() {
        return ", target=" + target;
    }

    /**
     * The originator is the transaction target, which may be null until setTarget is called.
     */
    @Override
    public Object getOriginator() {
        return target;
    }

}
