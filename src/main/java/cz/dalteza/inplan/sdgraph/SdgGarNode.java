/*
 * Node wrapping one generalized action request; besides exposing it, it only sends visitors to
 * their SdgGarNode overload and prints itself together with the nearest order request found by
 * ProductionTreeAlgorithms.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

public class SdgGarNode extends AbstractSdgNode {
    private final GeneralizedActionRequest gar;

    SdgGarNode(GeneralizedActionRequest gar) {
        this.gar = gar;
    }

    public GeneralizedActionRequest getGar() {
        return gar;
    }

    @Override
    public String toString() {
        return "SdgGarNode{" +
                "gor=" + ProductionTreeAlgorithms.getNearestGor(gar) +
                "gar=" + gar +
                "}";
    }

    @Override
    public <T> T accept(SdgNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
