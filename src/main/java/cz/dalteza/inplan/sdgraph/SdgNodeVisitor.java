/*
 * Double-dispatch contract: each node's accept calls the overload for its own class.
 */
package cz.dalteza.inplan.sdgraph;

public interface SdgNodeVisitor<T> {
    T visit(SdgSrNode node);
    T visit(SdgEsaNode node);
    T visit(SdgGorNode node);
    T visit(SdgGarNode node);
    T visit(SdgCrNode node);
    T visit(SdgMatprodNode node);
}
