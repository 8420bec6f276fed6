/*
 * Path node wrapping a supply request. It starts at the request's time, and visitors are sent to
 * the overload for this node type.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.MoreObjects;

import cz.dalteza.inplan.mrp.SupplyRequest;

public class SrPathNode extends PathNode {

	private final SupplyRequest sr;

	public SrPathNode(SupplyRequest sr) {
		this.sr = sr;
	}

	@Override
	public long getStart() {
		return sr.getTime();
	}

	@Override
	public void accept(UrgentPathVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * Returns the wrapped request as given; the constructor does not check it for null.
	 */
	public SupplyRequest getSr() {
		return sr;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("sr", sr)
				.toString();
	}
}
