/*
 * Wraps one action request as a node of a path, takes its start from the request's start date, and
 * dispatches itself to an UrgentPathVisitor; toString also names the request's parent.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.MoreObjects;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;

public class GarPathNode extends PathNode {

    private final GeneralizedActionRequest gar;

    public GarPathNode(GeneralizedActionRequest gar) {
        this.gar = gar;
    }

    @Override
    public long getStart() {
        return gar.getStartDate();
    }

    /** {@inheritDoc} */
    @Override
    public void accept(UrgentPathVisitor visitor) {
        visitor.visit(this);
    }

    public GeneralizedActionRequest getGar() {
        return gar;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("gar", gar).add("gor", gar.getParent()).toString();
    }

}
