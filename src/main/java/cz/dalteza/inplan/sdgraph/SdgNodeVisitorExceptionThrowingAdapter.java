/*
 * Base for visitors that only make sense for some node kinds, where reaching any other kind must
 * fail instead of yielding a default. GET_GOR and GET_CR in SdgNodeVisitors build on it, so
 * applying them to the wrong node throws rather than returning null.
 */
package cz.dalteza.inplan.sdgraph;

/**
 * <p>
 * Visitor that throws {@link UnsupportedOperationException} for every node type whose visit is not overridden.
 * </p>
 */
public abstract class SdgNodeVisitorExceptionThrowingAdapter<T> implements SdgNodeVisitor<T> {
    @Override
    public T visit(SdgSrNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public T visit(SdgCrNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public T visit(SdgGorNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public T visit(SdgGarNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public T visit(SdgEsaNode node) {
        throw new UnsupportedOperationException();
    }

    @Override
    public T visit(SdgMatprodNode node) {
        throw new UnsupportedOperationException();
    }
}
