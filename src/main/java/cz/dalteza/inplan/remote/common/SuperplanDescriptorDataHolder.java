/*
 * Serializable descriptor of a superplan version, holding revision, variant, date, name and
 * description, all set once in the constructor.
 */
package cz.dalteza.inplan.remote.common;

import cz.dalteza.inplan.util.Formatter;

import java.io.Serializable;
import java.time.ZoneId;
import java.util.Date;

/**
 * Immutable transmission data holder that encapsulates a superplan descriptor.
 */
public class SuperplanDescriptorDataHolder implements Serializable {

	private static final long serialVersionUID = -1L;

	private final long revision;
	private final String name;
	private final Date date;
	private final int variant;
	private final String description;

	public SuperplanDescriptorDataHolder(long revision, int variant, Date date, String name, String description) {
		this.revision = revision;
		this.variant = variant;
		this.date = date;
		this.name = name;
		this.description = description;
	}

	public long getRevision() {
		return this.revision;
	}

	public int getVariant() {
		return variant;
	}

	public Date getDate() {
		return this.date;
	}

	public String getName() {
		return this.name;
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public String toString() {
		// Without a date, the label ends with the name. With a date, the date replaces the name,
		// shown in the system default time zone, e.g. "Rev. 12; var. 3: " followed by the short
		// date-time.
		if (getDate() == null) {
			return "Rev. " + revision + "; var. " + variant + ": " + name;
		}
		return "Rev. " + revision + "; var. " + variant + ": "
				+ Formatter.formatShortDateTime(getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
	}
}
