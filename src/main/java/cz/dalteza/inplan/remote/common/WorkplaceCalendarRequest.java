package cz.dalteza.inplan.remote.common;

import java.io.Serializable;

/**
 * Serializable request describing how to change one workplace's calendar within the window start
 * to end.
 */
public class WorkplaceCalendarRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum RequestType {
		/**
		 * Apply template given in {@link #templateName}.
		 */
		TEMPLATE,
		/**
		 * Apply ERP workplace calendar.
		 */
		ERP,
		/**
		 * Apply the default planner's workplace calendar.
		 */
		WORKPLACE_DEFAULT,
		/**
		 * Do not change the workplace calendar.
		 */
		DO_NOT_CHANGE;
	}

	/**
	 * Workplace name.
	 */
	private final String workplaceName;

	/**
	 * Type of the request.
	 */
	private final RequestType type;

	/**
	 * Name of the template to apply (if {@link #type} == {@link RequestType#TEMPLATE}).
	 */
	private final String templateName;

	/**
	 * Template window start.
	 */
	private final long start;

	/**
	 * Template window end.
	 */
	private final long end;

	/**
	 * The constructor does not validate its arguments. Any reference may be null, and start is not
	 * checked against end.
	 */
	public WorkplaceCalendarRequest(String workplaceName,
	                                RequestType type,
	                                String templateName,
	                                long start,
	                                long end) {
		this.workplaceName = workplaceName;
		this.type = type;
		this.templateName = templateName;
		this.start = start;
		this.end = end;
	}

	public String getWorkplaceName() {
		return workplaceName;
	}

	public RequestType getType() {
		return type;
	}

	public String getTemplateName() {
		return templateName;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}
}
