/*
 * Node standing for a material as such; it holds the material, prints it, and sends visitors to
 * their SdgMatprodNode overload.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.shop.Material;

public class SdgMatprodNode extends AbstractSdgNode {
    private final Material matprod;

    SdgMatprodNode(Material matprod) {
        this.matprod = matprod;
    }

    public Material getMatprod() {
        return matprod;
    }

    @Override
    public String toString() {
        return "SdgMatprodNode{" +
                "matprod=" + matprod +
                '}';
    }

    @Override
    public <T> T accept(SdgNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
