/*
 * Describes one material movement between a source and a destination, each captured as inner data
 * with its own date, quantity, remaining amount, note and store activities. The outer row adds the
 * movement's date, change, remains and a completion flag, and derives the time between source and
 * destination.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

public class MaterialFlowDetailTableRow implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Mutable record for one end of a movement: fresh, qty and remains can change after
	 * construction, while the name, date and note are fixed.
	 */
	public static class MaterialFlowInnerData implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Transient, like sas, and writeObject below throws, so any attempt to serialize an
		 * instance, or a row holding one, fails with UnsupportedOperationException.
		 */
		private transient Object origin;
		private final String originName;

		private boolean fresh;
		private final long date;

		private double qty;
		private double remains;

		private final String note;

		private transient Set<StoreActivity> sas;

		public MaterialFlowInnerData(Object origin, String name, boolean fresh, long date, double change, String note,
				Set<StoreActivity> sas) {
			// Remains starts as NaN here until setRemains is called; until then getRatio returns 0
			// because every comparison with NaN is false.
			this(origin, name, fresh, date, change, Double.NaN, note, sas);
		}

		public MaterialFlowInnerData(Object origin, String name, boolean fresh, long date, double change,
				double remains, String note, Set<StoreActivity> sas) {
			this.origin = origin;
			this.originName = name;
			this.fresh = fresh;
			this.date = date;
			this.qty = change;
			this.remains = remains;
			this.note = note;
			this.sas = sas;
		}

		public Object getOrigin() {
			return origin;
		}

		public String getName() {
			return originName;
		}

		public boolean isFresh() {
			return fresh;
		}

		public long getDate() {
			return date;
		}

		public double getQty() {
			return qty;
		}

		public String getNote() {
			return note;
		}

		public double getRemains() {
			return remains;
		}

		public void setRemains(double remains) {
			this.remains = remains;
		}

		public void setFresh(boolean fresh) {
			this.fresh = fresh;
		}

		public void setQty(double change) {
			this.qty = change;
		}

		public double getRatio() {
			// A ratio is computed only when remains and qty are both negative or both positive.
			// Remains 30 with qty 120 is passed on, while remains -5 with qty 10, or any zero,
			// gives 0.
			if ((remains < 0 && qty < 0) || (remains > 0 && qty > 0)) {
				return ReportUtilities.getSafeRatio(remains, qty);
			} else {
				return 0;
			}
		}

		public Set<StoreActivity> getSas() {
			return sas;
		}

		@SuppressWarnings("unused")
		private void writeObject(ObjectOutputStream out) throws IOException {
			throw new UnsupportedOperationException("The " + this.getClass().getSimpleName()
					+ " cannot be serialized.");
		}
	}

	private final long date;
	private final double change;
	private final double remains;
	private final boolean completion;
	private final MaterialFlowInnerData source;
	private final MaterialFlowInnerData destination;

	public MaterialFlowDetailTableRow(long date, double change, double remains, boolean completion,
			MaterialFlowInnerData source, MaterialFlowInnerData destination) {
		this.date = date;
		this.change = change;
		this.remains = remains;
		this.completion = completion;
		this.source = source;
		this.destination = destination;
	}

	public long getDate() {
		return date;
	}

	public double getChange() {
		return change;
	}

	public double getRemains() {
		return remains;
	}

	public boolean isCompletion() {
		return completion;
	}

	public MaterialFlowInnerData getSource() {
		return source;
	}

	public MaterialFlowInnerData getDestination() {
		return destination;
	}

	// Returns a marker value when either date is not valid.
	public long getDateDifference() {
		// Destination is checked first. Either invalid date yields the marker; otherwise the
		// result is the plain difference, e.g. source 100 and destination 160 give 60.
		if (!GeneralizedRequest.isDateValid(destination.getDate())) {
			return GeneralizedRequest.UNSET_DATE;
		} else if (!GeneralizedRequest.isDateValid(source.getDate())) {
			return GeneralizedRequest.UNSET_DATE;
		} else {
			return destination.getDate() - source.getDate();
		}
	}

}
