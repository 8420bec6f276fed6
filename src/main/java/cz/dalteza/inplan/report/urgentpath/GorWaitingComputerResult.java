/*
 * Holds the waiting computed for each GAR as a map from GeneralizedActionRequest to a
 * GarWaitingInfo, which bundles its waiting pieces and a minimum time before it. Lookups and
 * iteration go straight to the map passed to the constructor, and EMPTY wraps an empty map.
 */
package cz.dalteza.inplan.report.urgentpath;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.util.TimeSpan;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Výsledek výpočtu čekání na jednotlivé GAR.
 */
public class GorWaitingComputerResult {

	/**
	 * Collections.emptyMap is immutable, so for this shared instance getWaitingInfo returns null
	 * for every GAR and getWaitings yields no entries.
	 */
	public static final GorWaitingComputerResult EMPTY = new GorWaitingComputerResult(Collections.emptyMap());

	private Map<GeneralizedActionRequest, GarWaitingInfo> waitings;

	public static class GarWaitingInfo {
		@Nonnull public GeneralizedActionRequest gar;
		@Nonnull public List<WaitingPiece> waitings;
		@Nonnull public Long minimumTimeBefore;

		public GarWaitingInfo(GeneralizedActionRequest gar, @Nonnull List<GorWaitingComputerResult.WaitingPiece> waitings, Long minimumWaiting) {
			this.gar = gar;
			this.waitings = waitings;
			this.minimumTimeBefore = minimumWaiting;
		}
	}

	public static class WaitingPiece {
		public TimeSpan ts;
		public boolean inGar;

		public WaitingPiece(TimeSpan ts, boolean inGar) {
			this.ts = ts;
			this.inGar = inGar;
		}

		public static WaitingPiece create(TimeSpan ts, boolean inGar) {
			return new WaitingPiece(ts, inGar);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof WaitingPiece)) return false;

			WaitingPiece that = (WaitingPiece) o;

			// Two pieces are equal only when both the time span and the inGar flag match. hashCode
			// uses the same two fields, so equal pieces always hash alike; for example, a null
			// span with inGar true hashes to 1.
			return inGar == that.inGar && Objects.equals(ts, that.ts);

		}

		@Override
		public int hashCode() {
			int result = ts != null ? ts.hashCode() : 0;
			result = 31 * result + (inGar ? 1 : 0);
			return result;
		}
	}

	public GorWaitingComputerResult(Map<GeneralizedActionRequest, GarWaitingInfo> waitings) {
		this.waitings = waitings;
	}

	public GarWaitingInfo getWaitingInfo(GeneralizedActionRequest gar) {

		// Returns null when the GAR has no entry, so callers must handle a missing GAR.
		return waitings.get(gar);
	}

	public Iterable<Map.Entry<GeneralizedActionRequest, GarWaitingInfo>> getWaitings() {
		return waitings.entrySet();
	}

}
