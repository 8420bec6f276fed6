/*
 * One hop of a traced path: a source node, a destination node and the material carried. Equality
 * and hash cover all three fields and tolerate nulls, so lists of hops can serve as map keys when
 * MttComputer sums quantities per path.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.shop.Material;

import java.util.Objects;

class MttEdge {

    private final SdgNode srcNode;
    private final SdgNode dstNode;
    private final Material mat;

    MttEdge(SdgNode srcNode, SdgNode dstNode, Material mat) {
        this.srcNode = srcNode;
        this.dstNode = dstNode;
        this.mat = mat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MttEdge mttEdge)) return false;
        return Objects.equals(srcNode, mttEdge.srcNode) &&
                Objects.equals(dstNode, mttEdge.dstNode) &&
                Objects.equals(mat, mttEdge.mat);
    }

    @Override
    public int hashCode() {
        int result = srcNode != null ? srcNode.hashCode() : 0;
        result = 31 * result + (dstNode != null ? dstNode.hashCode() : 0);
        result = 31 * result + (mat != null ? mat.hashCode() : 0);
        return result;
    }

    public Material getMat() {
        return mat;
    }
}
