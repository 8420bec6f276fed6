package cz.dalteza.inplan.store;

import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import cz.dalteza.inplan.shop.Material;

import java.util.Queue;

/**
 * Overriding schedule is supposed to be on the left (in input constructor).
 */
final class PairingQueue {
    /**
     * posRem and negRem are the total overriding quantity still unpaired; negRem is never
     * positive. posPart and negPart are the unpaired part of each queue's head.
     */
    private double posRem;
    private double negRem;
    private double posPart;
    private double negPart;
    private final Queue<StoreActivity> posQueue;
    private final Queue<StoreActivity> negQueue;
    /**
     * Both tables belong to the view. The queue only writes paired quantities into them.
     */
    private final Table<Material, StoreActivity, Double> overridingPairing;
    private final Table<Material, StoreActivity, Double> targetPairing;

    /**
     * Creates new pairing queue.
     * @param overridingPairing table receiving paired quantities of overriding SAs
     * @param targetPairing table receiving paired quantities of target SAs
     */
    PairingQueue(Table<Material, StoreActivity, Double> overridingPairing, Table<Material, StoreActivity, Double> targetPairing) {
        this.overridingPairing = overridingPairing;
        this.targetPairing = targetPairing;
        posQueue = Lists.newLinkedList();
        negQueue = Lists.newLinkedList();
    }

    /**
     * Adds given StoreActivity to the overriding queue.
     * @param sa new StoreActivity to add
     */
    public void addOverriding(StoreActivity sa) {
        double qty = sa.getQty();
        // A store activity quantity is never 0, so every non-negative SA goes to the positive
        // queue.
        if (qty < 0.0) {
            negRem += qty;
            if (negQueue.isEmpty()) {
                negPart = sa.getQty();
            }
            negQueue.add(sa);
        } else {
            posRem += qty;
            if (posQueue.isEmpty()) {
                posPart = sa.getQty();
            }
            posQueue.add(sa);
        }
    }

    /**
     * Returns true if queue has something appropriate for the target SA.
     * @param qty quantity of the target SA
     * @return true if there is remaining overriding quantity of the same sign
     */
    public boolean hasSomethingFor(double qty) {
        // The 1e-7 tolerance keeps floating-point leftovers from counting as quantity to pair.
        return (qty < 0.0 && negRem < -0.0000001) || (qty > 0.0 && posRem > 0.0000001);
    }

    /**
     * Pairs given target SA with as many as possible overriding SAs.
     * 
     * @param sa new SA to pair
     * @return unpaired quantity
     */
    public double pairTarget(StoreActivity sa) {
        double qty = sa.getQty();
        double res = 0.0;
        if (qty < 0.0) {
            // The target covers all queued overriding quantity, so every queued SA is fully
            // paired. For a queue of -3 and -2 and a target of -8, the target is paired with -5
            // and -3 is returned.
            if (qty <= negRem) {
                StoreActivity oSa;
                while ((oSa = negQueue.poll()) != null) {
                    overridingPairing.put(oSa.getMaterial(), oSa, oSa.getQty());
                }
                targetPairing.put(sa.getMaterial(), sa, negRem);
                res = qty - negRem;
                negPart = 0.0;
                negRem = 0.0;
            } else {
                // The target is smaller than what is queued and is consumed from the head. For a
                // queue of 4 and 6 and a target of 7: the first SA is paired fully (7 - 4 = 3
                // left), then the head's part drops from 6 to 3.
                while (qty < -0.0000001 && negPart < -0.0000001) {
                    // The head is larger in magnitude than what is left of the target, so it stays
                    // in the queue, partially used.
                    if (negPart < qty) {
                        negPart -= qty;
                        negRem -= qty;
                        qty = 0.0;
                    } else {
                        qty -= negPart;
                        negRem -= negPart;
                        StoreActivity oSa = negQueue.remove();
                        overridingPairing.put(oSa.getMaterial(), oSa, oSa.getQty());
                        oSa = negQueue.peek();
                        negPart = oSa == null ? 0.0 : oSa.getQty();
                    }
                }
                // The whole target quantity is paired and nothing is left over.
                targetPairing.put(sa.getMaterial(), sa, sa.getQty());
                res = 0.0;
            }
        } else {
            if (qty >= posRem) {
                StoreActivity oSa;
                while ((oSa = posQueue.poll()) != null) {
                    overridingPairing.put(oSa.getMaterial(), oSa, oSa.getQty());
                }
                targetPairing.put(sa.getMaterial(), sa, posRem);
                res = qty - posRem;
                posPart = 0.0;
                posRem = 0.0;
            } else {
                while (qty > 0.0000001 && posPart > 0.0000001) {
                    if (posPart > qty) {
                        posPart -= qty;
                        posRem -= qty;
                        qty = 0.0;
                    } else {
                        qty -= posPart;
                        posRem -= posPart;
                        StoreActivity oSa = posQueue.remove();
                        overridingPairing.put(oSa.getMaterial(), oSa, oSa.getQty());
                        oSa = posQueue.peek();
                        posPart = oSa == null ? 0.0 : oSa.getQty();
                    }
                }
                targetPairing.put(sa.getMaterial(), sa, sa.getQty());
                res = 0.0;
            }
        }
        return res;
    }

    /**
     * Must be called after all activities were paired to update where
     * remaining overriding SA qty goes. The partially paired head of each
     * queue gets its paired quantity, the remaining queued SAs get 0.
     */
    public void flush() {
        // the head of the positive queue gets the part that was already paired
        if (posPart > 0.0000001) {
            // Paired quantity is the head's qty minus its unpaired part. A head of 6 with part 3
            // records 3, and an untouched head records 0.
            StoreActivity sa = posQueue.remove();
            overridingPairing.put(sa.getMaterial(), sa, sa.getQty() - posPart);
        }
        StoreActivity sa;
        while ((sa = posQueue.poll()) != null) {
            overridingPairing.put(sa.getMaterial(), sa, 0.0);
        }
        // the same for the head of the negative queue
        if (negPart < -0.0000001) {
            // Same as the positive head, with signs reversed.
            sa = negQueue.remove();
            overridingPairing.put(sa.getMaterial(), sa, sa.getQty() - negPart);
        }
        while ((sa = negQueue.poll()) != null) {
            overridingPairing.put(sa.getMaterial(), sa, 0.0);
        }
    }
}
