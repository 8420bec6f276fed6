/*
 * Named report periods (this or next week, month, year) that turn a start instant into a TimeSpan
 * and split it into smaller pieces. getInterval picks the end from the frame and always keeps the
 * given start. computeSubIntervals cuts the span into month, week or day steps chosen by
 * fitLargestUnit and can add open-ended spans before and after. The no-argument variants start at
 * the beginning of the current day.
 */
package cz.dalteza.inplan.report;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.util.CalendarHelper;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.TimeSpan;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Chunks of the time, which can be used for interval-based reporting.
 */
public enum TimeFrame {
	/**
	 * Titles are looked up once, when the enum is initialized.
	 */
	THIS_WEEK(Localizer.getString("report.timeframe_this_week")),
	NEXT_WEEK(Localizer.getString("report.timeframe_next_week")),
	THIS_MONTH(Localizer.getString("report.timeframe_this_month")),
	NEXT_MONTH(Localizer.getString("report.timeframe_next_month")),
	THIS_YEAR(Localizer.getString("report.timeframe_this_year")),
	NEXT_YEAR(Localizer.getString("report.timeframe_next_year"));

	private final String title;

	private TimeFrame(final String pTitle) {
		title = pTitle;
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * Get the date span of the timeframe, measured from a startDate.
	 * @param startDate start date of the timespan.
	 * @return computed time span.
	 */
	public TimeSpan getInterval(final long startDate) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startDate);

		final long endDate;

		switch (this) {
		case THIS_WEEK:
			endDate = CalendarHelper.setWeekEnd(c).getTimeInMillis();
			break;
		case THIS_MONTH:
			endDate = CalendarHelper.setMonthEnd(c).getTimeInMillis();
			break;
		case THIS_YEAR:
			endDate = CalendarHelper.setYearEnd(c).getTimeInMillis();
			break;
		// NEXT_* frames still begin at startDate: moving to the unit's start, adding two units and
		// subtracting 1 ms gives the last millisecond of the following unit, so the span covers
		// the rest of this unit plus the next one.
		case NEXT_WEEK:
			CalendarHelper.setWeekStart(c);

			c.add(Calendar.DAY_OF_MONTH, 7 * 2);
			endDate = c.getTimeInMillis() - 1;
			break;
		case NEXT_MONTH:
			CalendarHelper.setMonthStart(c);

			c.add(Calendar.MONTH, 2);
			endDate = c.getTimeInMillis() - 1;
			break;
		case NEXT_YEAR:
			CalendarHelper.setYearStart(c);

			c.add(Calendar.YEAR, 2);
			endDate = c.getTimeInMillis() - 1;
			break;
		default:
			throw new IllegalStateException();
		}

		return TimeSpan.fromStartEnd(startDate, endDate);
	}

	public TimeSpan getInterval() {
		final Calendar c = Calendar.getInstance();
		CalendarHelper.setDayStart(c);
		final long startDate = c.getTimeInMillis();

		return getInterval(startDate);
	}

	public List<TimeSpan> getSubIntervals(boolean addPrePost, final long startDate) {
		final TimeSpan interval = getInterval(startDate);
		return computeSubIntervals(addPrePost, interval);
	}

	public List<TimeSpan> getSubIntervals(boolean addPrePost) {
		final TimeSpan interval = getInterval();
		return computeSubIntervals(addPrePost, interval);
	}

	private static List<TimeSpan> computeSubIntervals(boolean addPrePost, final TimeSpan interval) {
		final long startDate = interval.getStart();
		final long endDate = interval.getEnd();

		// The step unit depends on the span's length.
		final int tfUnit = fitLargestUnit(startDate, endDate);
		final List<TimeSpan> result = Lists.newLinkedList();
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startDate);

		long firstStartDate = -1L;
		long lastEndDate = -1L;
		long tempEndDate;
		// The do-while makes at least one piece, even for a zero-length span. Steps run from
		// startDate itself rather than from unit boundaries, and each piece ends 1 ms before the
		// next step, clipped to endDate, so the last piece may be shorter.
		do {
			final long tempStartDate = c.getTimeInMillis();
			c.add(tfUnit, 1);
			tempEndDate = Math.min(endDate, c.getTimeInMillis() - 1);
			result.add(TimeSpan.fromStartEnd(tempStartDate, tempEndDate));

			if (firstStartDate < 0L) {
				firstStartDate = tempStartDate;
			}
			lastEndDate = tempEndDate;
		} while (tempEndDate < endDate);

		// The prefix span covers all time before the first piece and the suffix all time after the
		// last.
		if (addPrePost && firstStartDate != -1L && lastEndDate != -1L) {
			result.add(0, TimeSpan.fromStartEnd(Long.MIN_VALUE, firstStartDate - 1L));
			result.add(TimeSpan.fromStartEnd(lastEndDate + 1L, Long.MAX_VALUE));
		}

		return Collections.unmodifiableList(result);
	}

	/**
	 * Chooses months if more than one fits, else weeks if more than one fits, else days.
	 */
	private static int fitLargestUnit(long startTime, long endTime) {
		if (CalendarHelper.howManyFitsBetween(Calendar.MONTH, startTime, endTime) > 1) {
			return Calendar.MONTH;
		}
		if (CalendarHelper.howManyFitsBetween(Calendar.WEEK_OF_YEAR, startTime, endTime) > 1) {
			return Calendar.WEEK_OF_YEAR;
		}
		return Calendar.DAY_OF_MONTH;
	}
}
