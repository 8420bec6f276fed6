/*
 * Include/exclude switches an import uses for gors and for calendar schedules.
 */
package cz.dalteza.inplan.remote.common;

public interface ImportOptions {

	public enum Gors {
		INCLUDE,
		EXCLUDE
	}

	public enum CalendarSchedule {
		INCLUDE,
		EXCLUDE
	}
}
