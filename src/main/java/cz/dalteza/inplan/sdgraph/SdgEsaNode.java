/*
 * Node wrapping one external store activity, whose quantity sign decides the direction: a negative
 * quantity counts as material entering the node, a positive one as material leaving it.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;

import javax.annotation.Nonnull;

public class SdgEsaNode extends AbstractSdgNode {
    private final ExternalStoreActivity esa;

    SdgEsaNode(ExternalStoreActivity esa) {
        this.esa = esa;
    }

    public ExternalStoreActivity getEsa() {
        return esa;
    }

    @Override
    public double getTotalIncomingQty(@Nonnull Material material) {
        // The material must be the very instance the activity holds. For example, qty -5 gives
        // incoming 5 and outgoing 0, and qty 0 gives 0 both ways.
        if (esa.getQty() > 0 || !(material == esa.getMaterial()))
            return 0;
        return Math.abs(esa.getQty());
    }

    @Override
    public double getTotalOutgoingQty(@Nonnull Material material) {
        if (esa.getQty() < 0 || !(material == esa.getMaterial()))
            return 0;
        return Math.abs(esa.getQty());
    }

    @Override
    public String toString() {
        return "SdgEsaNode{" +
                "esa=" + esa +
                '}';
    }

    @Override
    public <T> T accept(SdgNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
