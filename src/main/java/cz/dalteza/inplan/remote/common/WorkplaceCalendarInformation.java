/*
 * Serializable list of the calendar templates offered for one workplace. Each TemplateDescription
 * names a template, optionally describes it and ties it to a WorkplaceCalendarRequest.RequestType.
 * Name and type are required, and a null description becomes empty.
 */
package cz.dalteza.inplan.remote.common;

import java.io.Serializable;
import java.util.List;

public class WorkplaceCalendarInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String workplaceName;
	private final List<TemplateDescription> templates;

	public WorkplaceCalendarInformation(String workplaceName, List<TemplateDescription> templates) {
		this.workplaceName = workplaceName;
		this.templates = templates;
	}

	public String getWorkplaceName() {
		return workplaceName;
	}

	public List<TemplateDescription> getTemplates() {
		return templates;
	}

	public static class TemplateDescription implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String name;
		private final String description;
		private final WorkplaceCalendarRequest.RequestType requestType;

		public TemplateDescription(String name,
		                           String description,
		                           WorkplaceCalendarRequest.RequestType requestType) {
			// Rejecting a null name or type and turning a null description into an empty string
			// lets toString, equals and hashCode use all three without null checks.
			if (name == null) throw new IllegalArgumentException("Template name must not be null.");
			if (description == null) description = "";
			if (requestType == null) throw new IllegalArgumentException("Request type must not be null.");
			this.name = name;
			this.description = description;
			this.requestType = requestType;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public WorkplaceCalendarRequest.RequestType getRequestType() {
			return requestType;
		}

		@Override
		public String toString() {
			// Example: name A with description A gives "A"; name A with description B gives "A -
			// B"; an empty description gives just the name.
			if (description.length() == 0 || name.equals(description)) {
				return name;
			} else {
				return name + " - " + description;
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only the name is hashed, while equals also compares description and type. Equal
			// objects always share a name, so they still share a hash.
			result = prime * result + name.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof TemplateDescription that)) return false;
			return name.equals(that.name) &&
					description.equals(that.description) &&
					requestType == that.requestType;
		}
	}
}
