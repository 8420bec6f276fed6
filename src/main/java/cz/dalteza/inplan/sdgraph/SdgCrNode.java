/*
 * Sink node for one customer request: it never sends anything, and is complete once the incoming
 * quantity of the requested material is within 1e-7 of the requested quantity. It is delayed when
 * the material is prepared after the requested time.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.shop.Material;

import javax.annotation.Nonnull;

public class SdgCrNode extends AbstractSdgNode {
    private final CustomerRequest cr;

    SdgCrNode(CustomerRequest cr) {
        this.cr = cr;
    }

    public CustomerRequest getCustomerRequest() {
        return cr;
    }

    @Override
    public boolean isComplete() {
        return cr.getQty() - this.getTotalIncomingQty(cr.getMaterial()) < 1e-07;
    }

    public boolean isDelayed() {
        return getMatprodPreparedTime() > cr.getTime();
    }

    @Override
    public double getTotalOutgoingQty(@Nonnull Material material) {
        return 0;
    }

    @Override
    public String toString() {
        return "SdgCrNode{cr=" + cr + '}';
    }

    @Override
    public <T> T accept(SdgNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
