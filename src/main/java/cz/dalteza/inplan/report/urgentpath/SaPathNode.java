/*
 * Path node wrapping a store activity. Its start is the activity's time, and visitors are sent to
 * the overload for this node type.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.base.MoreObjects;

import cz.dalteza.inplan.store.StoreActivity;

public class SaPathNode extends PathNode {

	private final StoreActivity sa;

	public SaPathNode(StoreActivity sa) {
		this.sa = sa;
	}

	@Override
	public long getStart() {
		// Uses the activity's getTime, not its getStart.
		return sa.getTime();
	}

	@Override
	public void accept(UrgentPathVisitor visitor) {
		visitor.visit(this);
	}

	public StoreActivity getSa() {
		return sa;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("sa", sa)
				.toString();
	}
}
