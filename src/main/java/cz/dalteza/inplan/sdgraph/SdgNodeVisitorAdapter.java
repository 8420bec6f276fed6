/*
 * Visitor base that returns one fixed default for every node kind, so subclasses override only the
 * kinds they care about. The no-argument constructor makes that default null, as used by
 * GET_GOR_OR_NULL and GET_CR_OR_NULL.
 */
package cz.dalteza.inplan.sdgraph;

public abstract class SdgNodeVisitorAdapter<T> implements SdgNodeVisitor<T> {
    private T defaultValue;

    public SdgNodeVisitorAdapter(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public SdgNodeVisitorAdapter() {
        this(null);
    }

    @Override
    public T visit(SdgSrNode node) {
        return defaultValue;
    }

    @Override
    public T visit(SdgEsaNode node) {
        return defaultValue;
    }

    @Override
    public T visit(SdgGorNode node) {
        return defaultValue;
    }

    @Override
    public T visit(SdgGarNode node) {
        return defaultValue;
    }

    @Override
    public T visit(SdgCrNode node) {
        return defaultValue;
    }

    @Override
    public T visit(SdgMatprodNode node) {
        return defaultValue;
    }
}
