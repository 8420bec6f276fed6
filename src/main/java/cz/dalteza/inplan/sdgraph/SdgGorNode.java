/*
 * Node wrapping one generalized order request that can tell when a given action request of that
 * order had all its consumed materials delivered. It does this by balancing the action's bill of
 * materials against the incoming edges whose destination store activity originates from that
 * action.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AtomicDouble;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class SdgGorNode extends AbstractSdgNode {
    private final GeneralizedOrderRequest gor;

    SdgGorNode(GeneralizedOrderRequest gor) {
        this.gor = gor;
    }

    public GeneralizedOrderRequest getGor() {
        return gor;
    }

    @Override
    public String toString() {
        return "SdgGorNode{" +
                "gor=" + gor +
                '}';
    }

    @Override
    public <T> T accept(SdgNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Returns time when all materials for given GAR were already available.
     *
     * @param gar given GAR
     * @return time when all materials for given GAR were already available, {@link Long#MAX_VALUE} if they never were
     */
    public long getMatprodPreparedTime(@Nonnull GeneralizedActionRequest gar) {
        Preconditions.checkNotNull(gar, "GAR cannot be null");
        Preconditions.checkArgument(gar.getParent() == gor, "GAR must belong to GOR of this SdgGorNode");
        // Stays Long.MIN_VALUE when no edge matches, so an action without consumed materials
        // yields Long.MIN_VALUE.
        long matprodPreparedTime = Long.MIN_VALUE;

        Map<Material, AtomicDouble> reqMats = new HashMap<>();
        // Constant materials need their BOM quantity once; others scale with q. For example,
        // requested 10 with out-of-plan 2 gives q 8, so a BOM line of 3 needs 24 and a constant
        // line of 5 needs 5.
        double q = gar.getRequestedQty() - gar.getOutOfPlanMat();
        for (MaterialQuantity mq : gar.getAction().getBom()) {
            if (!mq.getMaterial().isConsumed())
                continue;

            AtomicDouble d = reqMats.computeIfAbsent(mq.getMaterial(), material -> new AtomicDouble());
            d.addAndGet((mq.getMaterial().isConstant() ? 1 : q) * mq.getQty());
        }

        for (SdgEdge edge : getIncomingEdges()) {
            StoreActivity destSa = edge.getDestinationStoreActivity();
            // This check runs on every incoming edge, including edges meant for other actions of
            // the order.
            Preconditions.checkState(destSa != null, "unexpected edge with null SA");
            if (destSa.getOriginator() == gar) {
                if (edge.getStartTime() > matprodPreparedTime) {
                    matprodPreparedTime = edge.getStartTime();
                }

                reqMats.get(destSa.getMaterial()).addAndGet(-edge.getQty());
            }
        }

        boolean completelyFed = true;
        for (Map.Entry<Material, AtomicDouble> entry : reqMats.entrySet()) {
            // The tolerance absorbs floating-point residue. Needing 24 and receiving 20 at time
            // 100 plus 4 at time 150 leaves 0 and returns 150; receiving only the 20 leaves 4 and
            // returns Long.MAX_VALUE.
            if (entry.getValue().doubleValue() > 1e-7) {
                completelyFed = false;
                break;
            }
        }

        return completelyFed ? matprodPreparedTime : Long.MAX_VALUE;
    }
}
