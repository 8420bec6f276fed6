/*
 * Describes one production step of a GAR under its GOR: the capability and its description, the
 * workplaces, the resource requirement, the logistic time, and the time window given as start, end
 * and length. Every field is final and set once in the constructor, and the workplace list is
 * copied into an immutable list. toString shows the durations in hours and start and end as dates.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.collect.ImmutableList;

import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Navod k vyrobe na kusovniku.
 *
 * Muzeme se dozvedet, jaka pozadavek na zdroj prisel, kolik je naplanovano na zdroj a ve kterem
 * casovem okne lze operaci planovat.
 */
public class Production implements Serializable {
	/**
	 * Serializing succeeds only if the referenced GOR, GAR and workplaces are serializable too,
	 * because none of these fields is transient.
	 */
	private static final long serialVersionUID = 1L;

	private final GeneralizedOrderRequest gor;
	private final GeneralizedActionRequest gar;

	private final String capability;
	private final String capabilityDesc;

	private final ImmutableList<Workplace> workplaces;

	/**
	 * Both durations are in milliseconds, as the division by 1000 and by 3600 in toString shows.
	 */
	private final long resourceRequirement;
	private final long logisticTime;

	/**
	 * start and end are epoch milliseconds passed to Date. length is stored as given and is not
	 * computed here from end minus start.
	 */
	private final long start;
	private final long end;
	private final long length;

	public Production(GeneralizedOrderRequest gor, GeneralizedActionRequest gar, String capability, String capabilityDesc, List<Workplace> workplaces, long resourceRequirement, long logisticTime, long start, long end, long length) {
		this.gor = gor;
		this.gar = gar;
		this.capability = capability;
		this.capabilityDesc = capabilityDesc;
		this.workplaces = ImmutableList.copyOf(workplaces);
		this.resourceRequirement = resourceRequirement;
		this.logisticTime = logisticTime;

		this.start = start;
		this.end = end;
		this.length = length;
	}

	public GeneralizedOrderRequest getGor() {
		return gor;
	}

	public GeneralizedActionRequest getGar() {
		return gar;
	}

	public String getCapability() {
		return capability;
	}

	public String getCapabilityDesc() {
		return capabilityDesc;
	}

	public ImmutableList<Workplace> getWorkplaces() {
		return workplaces;
	}

	public long getResourceRequirement() {
		return resourceRequirement;
	}

	public long getLogisticTime() {
		return logisticTime;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public long getLength() {
		return length;
	}

	@Override
	public String toString() {
		// For example, a logistic time of 7200000 ms prints as 2.0 h.
		return "Production{" +
				"gor=" + gor.getId() +
				", gar=" + gar.getAction() +
				", capability='" + capability + '\'' +
				", resourceRequirement=" + (double) resourceRequirement / 1000d / 3600d + " h" +
				", logisticTime=" + (double) logisticTime / 1000d / 3600d + " h" +
				", start=" + new Date(start) +
				", end=" + new Date(end) +
				", length=" + (double) length / 1000d / 3600d + " h" +
				'}';
	}
}
