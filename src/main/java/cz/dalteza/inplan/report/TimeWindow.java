/*
 * Report window lengths (day, week, month), stored as a Calendar field and a count, used to move a
 * Calendar by whole windows; a week is seven DAY_OF_MONTH steps.
 */
package cz.dalteza.inplan.report;

import cz.dalteza.inplan.util.Localizer;

import java.util.Calendar;

public enum TimeWindow {
	DAY(Localizer.getString("report.timewindow.day"), Calendar.DAY_OF_MONTH, 1),
	WEEK(Localizer.getString("report.timewindow.week"), Calendar.DAY_OF_MONTH, 7),
	MONTH(Localizer.getString("report.timewindow.month"), Calendar.MONTH, 1);

	private final String title;
	private final int calendarField;
	private final int windowSize;

	private TimeWindow(String title, int calendarField, int windowSize) {
		this.title = title;
		this.calendarField = calendarField;
		this.windowSize = windowSize;
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Moves c in place by n windows, and n may be negative: WEEK with n = -2 subtracts 14 days.
	 */
	public void pushCalendarInPlace(Calendar c, int n) {
		if (n == 0) {
			return;
		}
		c.add(calendarField, n * windowSize);
	}

	/**
	 * Works on a clone, so the caller's calendar is left unchanged.
	 */
	public Calendar pushCalendar(Calendar c, int n) {
		final Calendar out = (Calendar) c.clone();
		pushCalendarInPlace(out, n);
		return out;
	}

	/**
	 * Get estimated size of the window in Millis.
	 */
	public long getEstimatedSize() {
		// Fixed approximations: a month is always 30 days, whatever its real length.
		final long hour = 60 * 60 * 1000;
		final long day = 24 * hour;
		switch (this) {
		case DAY:
			return 1 * day;
		case WEEK:
			return 7 * day;
		case MONTH:
			return 30 * day;
		default:
			break;
		}
		throw new IllegalStateException();
	}
}
