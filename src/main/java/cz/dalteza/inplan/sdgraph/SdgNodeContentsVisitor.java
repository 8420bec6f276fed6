/*
 * Adapts node visiting to the objects that nodes wrap. Each node overload fetches the node's
 * contents and forwards them to an abstract overload for that content type, so subclasses handle
 * requests, activities and materials without touching node classes.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

public abstract class SdgNodeContentsVisitor<T> implements SdgNodeVisitor<T> {
    @Override
    public T visit(SdgSrNode node) {
        return visit(node.getSupplyRequest());
    }

    /**
     * Subclasses implement all six content overloads; the node overloads are already complete and
     * need no overriding.
     */
    public abstract T visit(SupplyRequest sr);

    @Override
    public T visit(SdgEsaNode node) {
        return visit(node.getEsa());
    }

    public abstract T visit(ExternalStoreActivity esa);

    @Override
    public T visit(SdgGorNode node) {
        return visit(node.getGor());
    }

    public abstract T visit(GeneralizedOrderRequest gor);

    @Override
    public T visit(SdgGarNode node) {
        return visit(node.getGar());
    }

    public abstract T visit(GeneralizedActionRequest gar);

    @Override
    public T visit(SdgCrNode node) {
        return visit(node.getCustomerRequest());
    }

    public abstract T visit(CustomerRequest cr);

    @Override
    public T visit(SdgMatprodNode node) {
        return visit(node.getMatprod());
    }

    public abstract T visit(Material material);
}
