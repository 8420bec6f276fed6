package cz.dalteza.inplan.util;

import com.google.common.collect.AbstractIterator;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Helper class for date operations.
 *
 * Some methods operates on {@link Calendar} some over time
 * passed as long value in millisecond resolution. Day start or end
 * means time like 00:00:00:000 or 23:59:59:999 respectively.
 * 
 */
public final class CalendarHelper {
    
    private CalendarHelper() {
    }
    
    /**
     * Day start on the same day in milliseconds.
     *
     * @return ms after 1970
     */
    public static long getThisDayStart() {
        // 00:00:00:000
        Calendar c = Calendar.getInstance();

        // Today's start in the JVM default time zone, which getInstance uses.
        setDayStart(c);
        
        return c.getTimeInMillis();
    }
    
    public static boolean isDayStart(Calendar calendar) {
        return isCalendarFieldMin(calendar, Calendar.HOUR_OF_DAY)
                && isCalendarFieldMin(calendar, Calendar.MINUTE)
                && isCalendarFieldMin(calendar, Calendar.SECOND)
                && isCalendarFieldMin(calendar, Calendar.MILLISECOND);
    }
    
    private static boolean isCalendarFieldMin(Calendar calendar, int field) {
        return calendar.get(field) == 0;
    }
    
    /**
     * Set calendar time to 00:00:00,000.
     *
     * @param calendar calendar to modify
     * @return the same calendar
     */
    public static Calendar setDayStart(Calendar calendar) {
        setCalendarFieldMin(calendar, Calendar.HOUR_OF_DAY);
        setCalendarFieldMin(calendar, Calendar.MINUTE);
        setCalendarFieldMin(calendar, Calendar.SECOND);
        setCalendarFieldMin(calendar, Calendar.MILLISECOND);
        
        return calendar;
    }
    
    private static void setCalendarFieldMin(Calendar calendar, int field) {
        calendar.set(field, 0);
    }
    
    public static boolean isDayEnd(Calendar calendar) {
        return isCalendarFieldMax(calendar, Calendar.HOUR_OF_DAY)
                && isCalendarFieldMax(calendar, Calendar.MINUTE)
                && isCalendarFieldMax(calendar, Calendar.SECOND)
                && isCalendarFieldMax(calendar, Calendar.MILLISECOND);
    }
    
    private static boolean isCalendarFieldMax(Calendar calendar, int field) {
        // getMaximum gives 23, 59, 59 and 999 for these fields, so day end means 23:59:59.999.
        return calendar.get(field) == calendar.getMaximum(field);
    }
    
    /**
     * Set calendar time to 23:59:59,999.
     *
     * @param calendar calendar to modify
     * @return the same calendar
     */
    public static Calendar setDayEnd(Calendar calendar) {
        setCalendarFieldMax(calendar, Calendar.HOUR_OF_DAY);
        setCalendarFieldMax(calendar, Calendar.MINUTE);
        setCalendarFieldMax(calendar, Calendar.SECOND);
        setCalendarFieldMax(calendar, Calendar.MILLISECOND);
        
        return calendar;
    }
    
    private static void setCalendarFieldMax(Calendar calendar, int field) {
        calendar.set(field, calendar.getMaximum(field));
    }
    
    /**
     * Walks back to Monday whatever the locale's first weekday; a Monday stays put. Mutates and
     * returns the given calendar.
     */
    public static Calendar setWeekStart(Calendar calendar) { // move to first monday
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        setDayStart(calendar);
        
        return calendar;
    }
    
    public static Calendar setMonthStart(Calendar calendar) { // move to first day within month
        while (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        setDayStart(calendar);
        
        return calendar;
    }
    
    public static Calendar setYearStart(Calendar calendar) {
        // Day 1 first, so stepping back through months never clamps the day.
        setMonthStart(calendar); // move to first day within month, than move to first month in the year

        while (calendar.get(Calendar.MONTH) != Calendar.JANUARY) {
            calendar.add(Calendar.MONTH, -1);
        }
        
        setDayStart(calendar);
        
        return calendar;
    }


    /**
     * Walks forward to Sunday, the last day of a Monday-based week; a Sunday stays put.
     */
    public static Calendar setWeekEnd(Calendar calendar) { // move on next sunday
        while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        setDayEnd(calendar);
        
        return calendar;
    }
    
    public static Calendar setMonthEnd(Calendar calendar) {
        // Example: 15 Feb 2024 becomes 1 Feb, then 1 Mar, then 29 Feb 23:59:59.999. Going through
        // day 1 avoids month-length clamping.
        Calendar c = setMonthStart(calendar); // move to first day within month, than move to next month, than go back one day (and reset time)
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        setDayEnd(c);
        
        return c;
    }
    
    public static Calendar setYearEnd(Calendar calendar) {
        // 1 Jan, then 1 Jan of the next year, then 31 Dec 23:59:59.999 of the original year.
        Calendar c = setYearStart(calendar);
        c.add(Calendar.YEAR, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        setDayEnd(c);
        
        return c;
    }
    
    /**
     * How many times field fits between startDate and endDate.
     *
     * Example: field = Calendar.DAY_OF_MONTH, startDate = 1.1.2010 00:00:00:000, endDate = 31.12.2010 23:59:59:999
     * return 364
     *
     * @param field {@link Calendar} constant
     * @param startDate span start date
     * @param endDate span end date
     */
    public static int howManyFitsBetween(int field, long startDate, long endDate) {
        // Counts whole steps from startDate that stay at or before endDate; gives 0 when the first
        // step already passes endDate. Steps accumulate on one calendar, so a month step from 31
        // Jan lands on 28 or 29 Feb and stays on that day afterwards.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startDate);
        
        int count = 0;
        while (true) {
            c.add(field, 1);
            if (c.getTimeInMillis() <= endDate) {
                count++;
            } else {
                break;
            }
        }
        
        return count;
    }
    
    public static void addDays(Calendar c, int d) {
        c.add(Calendar.DAY_OF_MONTH, d);
    }
    
    public static void addWeeks(Calendar c, int w) {
        // A week is added as 7 days.
        c.add(Calendar.DAY_OF_MONTH, w * 7);
    }
    
    public static void addMonths(Calendar c, int m) {
        c.add(Calendar.MONTH, m);
    }
    
    public static void addYears(Calendar c, int y) {
        c.add(Calendar.YEAR, y);
    }
    
    /**
     * The long variants use the default time zone, so adding days keeps the wall-clock time across
     * daylight-saving shifts instead of adding fixed 24 hours.
     */
    public static long addDays(long t, int d) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        addDays(c, d);
        return c.getTimeInMillis();
    }
    
    public static long addWeeks(long t, int w) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        addWeeks(c, w);
        return c.getTimeInMillis();
    }
    
    public static long addMonths(long t, int m) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        addMonths(c, m);
        return c.getTimeInMillis();
    }
    
    public static long addYears(long t, int y) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        addYears(c, y);
        return c.getTimeInMillis();
    }

    /**
     * Splits time between timestamps at midnight.
     *
     * If start and end are on the same day result is simple [TimeSpan(start, end)].
     * For example splitAtMidnight(2003-09-30 17:45, 2003-10-02 09:15) will
     * produce [09-30 17:45..10-01 00:00]; [10-01 00:00..10-02 00:00];
     * [10-02 00:00..10-02 09:15].
     *
     * @param start span start in ms
     * @param end span end in ms
     * @return spans split at midnight
     */
    public static Iterable<TimeSpan> splitAtMidnight(final long start, final long end) {
        return new Iterable<TimeSpan>() {
            @Override
            public Iterator<TimeSpan> iterator() {
                // Each iterator() call starts again from start, so the Iterable can be looped over
                // more than once.
                return new AbstractIterator<TimeSpan>() {
                    ZonedDateTime from = Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault());
                    ZonedDateTime to = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault());

                    @Override
                    protected TimeSpan computeNext() {
                        // A start at or after end yields no spans.
                        if (!from.isBefore(to)) {
                            return endOfData();
                        }

                        ZonedDateTime chunkTo;  // end of the current span
                        // Midnight is local midnight in the default time zone. When end is exactly
                        // midnight the last span ends there and no empty span follows.
                        if (from.truncatedTo(ChronoUnit.DAYS).equals(to.truncatedTo(ChronoUnit.DAYS))) {
                            // from and to are on the same day
                            chunkTo = to;
                        } else {
                            // go to the nearest midnight
                            chunkTo = from.truncatedTo(ChronoUnit.DAYS).plusDays(1);
                        }
                        TimeSpan res = TimeSpan.fromStartEnd(from.toInstant().toEpochMilli(), chunkTo.toInstant().toEpochMilli());

                        // move from on chunkTo
                        from = chunkTo;

                        return res;
                    }
                };
            }
        };
    }

}
