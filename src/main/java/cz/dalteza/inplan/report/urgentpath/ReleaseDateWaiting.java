/*
 * Records a waiting for a release date for a GOR and GAR pair. It adds no data to the base class;
 * it only sends visitors to its own overload and prints the length in hours.
 */
package cz.dalteza.inplan.report.urgentpath;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.io.Serializable;
import java.util.Date;

/**
 * Cekani na datum uvolneni.
 */
public class ReleaseDateWaiting extends AbstractWaiting implements Serializable {
	private static final long serialVersionUID = 1L;

	public ReleaseDateWaiting(GeneralizedOrderRequest gor, GeneralizedActionRequest gar, long from, long length) {
		super(gor, gar, from, length);
	}

	@Override
	public void accept(WaitingVisitor visitor) {
		// The static type of this picks the visit overload, so this override is needed for the
		// overload to match this class.
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "ReleaseDateWaiting{" +
				"gor=" + gor.getId() +
				", gar=" + gar.getAction() +
				", from=" + new Date(this.from) +
				", length=" + (double) this.length / 1000d / 3600d + " h" +
				'}';
	}
}
