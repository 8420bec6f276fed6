package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.regionalsettings.FormatterRegionSettings;
import cz.dalteza.inplan.util.regionalsettings.RegionalSettings;
import cz.dalteza.inplan.util.regionalsettings.XmlRegionalSettings;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides localized formatting capabilities in predefined formats for dates, numbers a other data.
 *
 */
public final class Formatter {

    /**
     * Loaded eagerly when the class is initialised, from the legacy regions, so formatting works
     * before setRegions is ever called.
     */
    private static final Logger log = LoggerFactory.getLogger(Formatter.class);

    /**
     * setRegions refuses any settings without this region, and unknown ids in setRegionId fall
     * back to it.
     */
    private static final String DEFAULT_REGION_ID = "cs";

    /**
     * Each thread starts on the default region and keeps its id until it calls setRegionId, so a
     * reused pooled thread keeps whatever region it was last given.
     */
    private static final ThreadLocal<String> regionId = ThreadLocal.withInitial(() -> DEFAULT_REGION_ID);
    /**
     * One map shared by all threads; setRegions replaces it as a whole rather than merging
     * regions.
     */
    private static Map<String, FormatterRegionSettings> formats = regionsToFormats(new RegionalSettings().createLegacyRegions());

    private Formatter() {
        throw new UnsupportedOperationException();
    }

    /**
     * Loads regional formats.
     *
     * @param regions Regional formats.
     */
    public static void setRegions(@Nonnull XmlRegionalSettings regions) {
        Preconditions.checkNotNull(regions);
        // An empty region list is rejected before the current map is replaced.
        Preconditions.checkState(!regions.getRegion().isEmpty(), "Regional settings must contain at least one region!");
        formats = regionsToFormats(regions);
        // Every thread starts on "cs" and unknown ids fall back to it, so the loaded map must
        // contain that region.
        if (!formats.containsKey(DEFAULT_REGION_ID)) {
            throw new IllegalStateException("Missing default region \"cs\" settings.");
        }
    }

    /**
     * Converts XML regions into formats.
     *
     * @param regions Regions.
     * @return Formats.
     */
    @Nonnull
    private static Map<String, FormatterRegionSettings> regionsToFormats(XmlRegionalSettings regions) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so region ids must be
        // unique.
        return regions.getRegion().stream().collect(
                Collectors.toMap(XmlRegionalSettings.Region::getId, FormatterRegionSettings::new)
        );
    }

    /**
     * Sets new region id for the current thread.
     *
     * @param newRegionId New region id.
     */
    public static void setRegionId(@Nonnull String newRegionId) {
        // A null, empty or blank id throws IllegalStateException rather than falling back to the
        // default.
        Preconditions.checkState(!Strings.isNullOrEmpty(newRegionId) && !newRegionId.isBlank());
        // The same id again is a no-op and skips the lookup and the log.
        if (!newRegionId.equals(regionId.get())) {
            // An unknown id moves the thread to the default region; it does not keep its previous
            // region.
            if (!formats.containsKey(newRegionId)) {
                log.error("Unable to set Region id=\"{}\", region not found. Settings defaulting to \"{}\"", newRegionId, DEFAULT_REGION_ID);
                regionId.set(DEFAULT_REGION_ID);
            } else {
                regionId.set(newRegionId);
            }
        }
    }

    /**
     * Returns the region id of the current thread.
     *
     * @return Region id.
     */
    public static String getRegionId() {
        return regionId.get();
    }

    /**
     * Returns the formatter settings for the current thread.
     *
     * @return Formatter settings.
     */
    public static FormatterRegionSettings getFormats() {
        // Returns null if the thread's id is missing from the current map, and every formatter
        // below then throws.
        return formats.get(regionId.get());
    }

    public static XmlRegionalSettings.Region.Symbols getSymbols() {
        return getFormats().getSymbols();
    }

    /**
     * Performs a true/false formatting.
     *
     * @param value The value.
     * @return Output string.
     */
    public static String formatBoolean(Boolean value) {
        if (value == null) {
            return getSymbols().getUndefined();
        } else {
            return value ? getSymbols().getBooleanTrue() : getSymbols().getBooleanFalse();
        }
    }

    /**
     * Formats a number to as string.
     *
     * @param value A number.
     * @return Output string.
     */
    @Nonnull
    public static String formatNumber(@Nullable Number value) {
        if (value == null) {
            return getSymbols().getUndefined();
        }
        // Only NaN is caught here; infinite values are passed on to the DecimalFormat.
        if (Double.isNaN(value.doubleValue())) {
            return getSymbols().getNotANumber();
        }
        return formatGenericNumber(getFormats().getNumberFormat(), value.doubleValue());
    }

    /**
     * Formats a ratio (0.0 - 1.0) into percentages. Values outside the range are permitted.
     *
     * @param ratio The value.
     * @return Output string.
     */
    public static String formatPercent(double ratio) {
        // Unlike formatNumber, NaN and both infinities give the undefined symbol.
        if (Double.isInfinite(ratio) || Double.isNaN(ratio)) {
            return getSymbols().getUndefined();
        }
        return formatGenericNumber(getFormats().getPercentFormat(), ratio);
    }

    private static String formatGenericNumber(DecimalFormat format, double value) {
        // The multiplier makes the threshold apply to the displayed value. With a percent
        // multiplier of 100 and 2 fraction digits, a ratio of -0.00004 shows as 0.004, which is
        // below 0.005, so it is printed as zero.
        int multiplier = format.getMultiplier();
        // values that would round to zero are printed as plain zero (avoids "-0")
        if (multiplier * Math.abs(value) < Math.pow(10, -format.getMaximumFractionDigits()) / 2d) {
            // Formats zero with the same pattern, so the output keeps its decimals and suffix.
            return format.format(0L);
        }
        return format.format(value);
    }

    /**
     * Formats an UTC date. The date is read in local zone.
     * <p>
     * Example: &quot;31. 12. 2011&quot;.
     *
     * @param date A date in epoch format. The date is read in local zone.
     * @return Output string.
     */
    public static String formatShortDate(long date) {
        // Epoch overloads all go through genericFormat, which checks validity and uses the JVM
        // default zone.
        return genericFormat(date, getFormats().getShortDateFormat());
    }

    /**
     * Formats a date.
     * <p>
     * Example: <code>31. 12. 2011</code>.
     *
     * @param date A date. May be null.
     * @return Output string. Null-safe.
     */
    public static String formatShortDate(@Nullable LocalDate date) {
        if (date == null) {
            return getSymbols().getUndefined();
        }
        return getFormats().getShortDateFormat().format(date);
    }

    /**
     * Formats a date.
     * <p>
     * Example: <code>31. prosince 2011</code>.
     *
     * @param date A date. May be null.
     * @return Output string. Null-safe.
     */
    public static String formatLongDate(@Nullable LocalDate date) {
        if (date == null) {
            return getSymbols().getUndefined();
        }
        return getFormats().getLongDateFormat().format(date);
    }

    /**
     * Formats an UTC date/time. Date is read in local zone.
     * <p>
     * Example: &quot;31. 12. 2011 13:17&quot;.
     *
     * @param date A date in epoch format. Date is read in local zone.
     * @return Output string.
     */
    public static String formatShortDateTime(long date) {
        return genericFormat(date, getFormats().getShortDatetimeFormat());
    }

    /**
     * Formats a date/time.
     * <p>
     * Example: "31. 12. 2011 13:17".
     *
     * @param date A date. May be null.
     * @return Output string. Null-safe.
     */
    public static String formatMediumDateTime(@Nullable LocalDateTime date) {
        if (date == null) {
            return getSymbols().getUndefined();
        }
        return getFormats().getMediumDatetimeFormat().format(date);
    }

    /**
     * Formats an UTC date/time. Date is read in local zone.
     * <p>
     * Example: &quot;31. 12. 2011 13:17&quot;.
     *
     * @param date A date in epoch format. Date is read in local zone.
     * @return Output string.
     */
    public static String formatMediumDateTime(long date) {
        return genericFormat(date, getFormats().getMediumDatetimeFormat());
    }

    /**
     * Formats a datetime.
     * <p>
     * Example: <code>12. 12. 2222 9:34</code>.
     *
     * @param date A date. May be null.
     * @return A string. Nullsafe.
     */
    @Nonnull
    public static String formatShortDateTime(@Nullable LocalDateTime date) {
        // The value is converted to epoch millis in the system zone so it gets the same validity
        // check as the long overloads. The other LocalDateTime overloads do not check.
        if (date == null
                || !GeneralizedRequest.isDateValid(date.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())) {
            return getSymbols().getUndefined();
        }
        return getFormats().getShortDatetimeFormat().format(date);
    }

    /**
     * Formats a datetime.
     * <p>
     * Example: <code>12. 12. 2222 9:34</code>.
     *
     * @param date A date. May be null.
     * @return A string. Nullsafe.
     */
    @Deprecated
    @Nonnull
    public static String formatShortDateTime(@Nullable Date date) {
        return genericFormat(date, getFormats().getShortDatetimeFormat());
    }

    /**
     * Formats a date.
     * <p>
     * Example: <code>cs: 31. 12. 2011, en: 12/31/2011</code>.
     *
     * @param date A date in epoch format.
     * @return Output string.
     */
    public static String formatMediumDate(long date) {
        return genericFormat(date, getFormats().getMediumDateFormat());
    }

    /**
     * Formats a date.
     * <p>
     * Example: <code>cs: 31. 12. 2011, en: 12/31/2011</code>.
     *
     * @param date A date. May be null.
     * @return Output string. Null-safe.
     */
    @Deprecated
    @Nonnull
    public static String formatMediumDate(@Nullable Date date) {
        return genericFormat(date, getFormats().getMediumDateFormat());
    }

    /**
     * Formats a date.
     * <p>
     * Example: <code>31. 12. 2011</code>.
     *
     * @param date A date. May be null.
     * @return Output string. Null-safe.
     */
    @Nonnull
    public static String formatMediumDate(@Nullable LocalDate date) {
        if (date == null) {
            return getSymbols().getUndefined();
        }
        return getFormats().getMediumDateFormat().format(date);
    }

    /**
     * Formats a datetime.
     * <p>
     * Example: <code>cs: 31. 12. 2011 13:17, en: 12/31/2011 1:17 PM</code>.
     *
     * @param date A date. May be null.
     * @return A string. Nullsafe.
     */
    @Deprecated
    @Nonnull
    public static String formatMediumDateTime(@Nullable Date date) {
        return genericFormat(date, getFormats().getMediumDatetimeFormat());
    }

    /**
     * Formats an UTC date/time. The date is read in local zone.
     * <p>
     * Example: &quot;31. prosince 2011 13:17&quot;.
     *
     * @param date A date in epoch format. The date is read in local zone.
     * @return Output string.
     */
    public static String formatLongDateTime(long date) {
        return genericFormat(date, getFormats().getLongDatetimeFormat());
    }

    /**
     * Formats a date.
     * <p>
     * Example: <code>31. prosince 2011 13:17</code>.
     *
     * @param date A date. May be null.
     * @return Output string. Null-safe.
     */
    @Nonnull
    public static String formatLongDateTime(@Nullable LocalDateTime date) {
        if (date == null) {
            return getSymbols().getUndefined();
        }
        return date.format(getFormats().getLongDatetimeFormat());
    }

    /**
     * Formats a date.
     * <p>
     * Example: <code>31. prosince 2011 13:17</code>.
     *
     * @param date A date. May be null.
     * @return Output string. Null-safe.
     */
    @Deprecated
    @Nonnull
    public static String formatLongDateTime(@Nullable Date date) {
        return genericFormat(date, getFormats().getLongDatetimeFormat());
    }

    /**
     * Formats a date with the file date format of the current region.
     *
     * @param date A {@link LocalDateTime} date.
     * @return Formatted date.
     */
    public static String formatFileDate(@Nonnull LocalDateTime date) {
        // A null date throws NullPointerException here instead of giving the undefined symbol.
        Preconditions.checkNotNull(date);
        return date.format(getFormats().getFileDateFormat());
    }

    /**
     * Formats millis with the time format of the current region.
     *
     * @param millis A long.
     * @return A string.
     */
    public static String formatTime(long millis) {
        return genericFormat(millis, getFormats().getTimeFormat());
    }

    /**
     * Formats time with the time format of the current region.
     *
     * @param time A time.
     * @return A string.
     */
    public static String formatTime(@Nullable LocalTime time) {
        if (time == null) {
            return getSymbols().getUndefined();
        }
        return time.format(getFormats().getTimeFormat());
    }

    /**
     * Formats date with the time format of the current region.
     *
     * @param date A date object.
     * @return A string. Null-safe.
     */
    @Deprecated
    @Nonnull
    public static String formatTime(@Nullable Date date) {
        return genericFormat(date, getFormats().getTimeFormat());
    }

    /**
     * Formats an UTC date/time. Date is read in local zone.
     *
     * @param pattern One of {@link DateTimeFormatter} output date patterns.
     * @param date    A date in epoch format. Date is read in local zone.
     * @return Output string.
     */
    public static String formatUserTime(String pattern, long date) {
        @SuppressWarnings("ConstantConditions")
        DateTimeFormatter format = getFormats().getUserDatetimeFormat(pattern);
        return genericFormat(date, format);
    }

    /**
     * Performs a general formatting with the specified format and a date in epoch format. The date is read in local zone.
     *
     * @param date   A date in epoch format. Date is read in local zone.
     * @param format A formatting.
     * @return Formatted time.
     */
    private static String genericFormat(long date, DateTimeFormatter format) {
        // Timestamps rejected by isDateValid are shown as the undefined symbol instead of a date.
        if (!GeneralizedRequest.isDateValid(date)) {
            return getSymbols().getUndefined();
        }
        // The zone is the JVM default and not the region, so the same instant can print
        // differently on machines with other zone settings.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneId.systemDefault()).format(format);
    }

    /**
     * Performs a general formatting with the specified format. The date is read in local zone and returned cropped as per specified format.
     *
     * @param date   A date.
     * @param format A specified format.
     * @return One of the above date to strings.
     */
    @Nonnull
    private static String genericFormat(@Nullable Date date, @Nonnull DateTimeFormatter format) {
        if (date == null) {
            return getSymbols().getUndefined();
        }
        // Date values take the same validity check and zone as the epoch overloads.
        return genericFormat(date.getTime(), format);
    }

    /**
     * Formats duration such that its detail depends on its size.
     *
     * @param duration Duration in millis.
     * @return A string.
     */
    public static String formatDuration(long duration) {
        return formatDuration(duration, false);
    }

    /**
     * Formats duration such that its detail depends on its size. Plural
     * fields are ignored, so the result is not so granular.
     * This method is very similar to {@link #formatDuration(long)}.
     *
     * @param duration Duration in millis.
     * @return A string.
     */
    public static String formatDurationCompact(long duration) {
        return formatDuration(duration, true);
    }

    /**
     * Formats duration such that its detail depends on its size.
     * If compact == true, plural fields are ignored, so the result is not so granular.
     *
     * @param duration Duration in millis.
     * @return A string.
     */
    private static String formatDuration(long duration, boolean compact) {
        XmlRegionalSettings.Region.Symbols symbols = getSymbols();
        DurationParts parts = splitDuration(duration);
        if (parts == null) {
            return symbols.getUndefined();
        }
        // The sign is printed separately, and every part from splitDuration is non-negative.
        String sign = parts.negative() ? "-" : "";
        // Once there is at least one day, seconds and milliseconds are dropped. For example,
        // 90,061,000 ms is 1 d 1 h 1 min 1 s and prints as "1 <days> 01 <hours> 01 <min>", or "1
        // <days> 01 <hours>" in compact mode.
        if (parts.days() != 0) {
            // Whole days are printed alone, even when seconds remain.
            if (parts.hours() == 0 && parts.minutes() == 0) {
                return String.format("%s%d %s", sign, parts.days(), symbols.getDays());
            }
            if (compact) {
                return String.format("%s%d %s %02d %s", sign, parts.days(), getSymbols().getDays(), parts.hours(),
                        getSymbols().getHours());
            }
            return String.format("%s%d %s %02d %s %02d %s", sign, parts.days(), symbols.getDays(), parts.hours(),
                    symbols.getHours(), parts.minutes(), symbols.getMinutesShort());
        }
        // The duration < 1 day => Return a duration of a minute length:
        if (parts.hours() == 0) {
            if (parts.minutes() == 0) {
                if (parts.seconds() == 0) {
                    if (parts.milliseconds() == 0) {
                        // An exact zero is printed as a bare "0", with no unit.
                        return "0";
                    }
                    // Under one second but not zero, the result is "< 1 s", with the sign inside,
                    // as in "< -1 s".
                    return String.format("< %s1 %s", sign, symbols.getSeconds());
                }
                if (compact) {
                    // Compact mode turns any duration under a minute into "< 1 min".
                    return String.format("< %s1 %s", sign, symbols.getMinutes());
                }
                return String.format("%s%02d %s", sign, parts.seconds(), symbols.getSeconds());
            }
            // Compact mode never shows seconds alongside minutes.
            if (parts.seconds() == 0 || compact) {
                return String.format("%s%02d %s", sign, parts.minutes(), symbols.getMinutes());
            }
            return String.format("%s%02d %s %02d %s", sign, parts.minutes(), symbols.getMinutes(), parts.seconds(), symbols.getSeconds());
        }
        // From one hour up, seconds are dropped. For example, 3,725,000 ms is 1 h 2 min 5 s and
        // prints as "01 <hours> 02 <min>".
        return String.format("%s%02d %s %02d %s", sign, parts.hours(), symbols.getHours(), parts.minutes(), symbols.getMinutesShort());
    }

    /**
     * Formats given period in millisecond to format {@code [sign][days day-symbol ]HH:MM:SS.SSS}, e.g. {@code -3d 12:04:59.678}.
     * The days part is omitted if the period is shorter than one day.
     *
     * @param duration duration in milliseconds.
     * @return String representation of given duration, or the undefined symbol if the duration is invalid.
     */
    public static String formatDetailDuration(long duration) {
        DurationParts parts = splitDuration(duration);
        if (parts == null) {
            return getSymbols().getUndefined();
        }
        String sign = parts.negative() ? "-" : "";
        // Days are shown only when there is at least one, and the symbol follows the number with
        // no space. For example, -304,699,678 ms prints as "-3<days> 12:38:19.678".
        String days = parts.days() > 0 ? parts.days() + getSymbols().getDays() + " " : "";
        return String.format("%s%s%02d:%02d:%02d.%03d", sign, days, parts.hours(), parts.minutes(), parts.seconds(), parts.milliseconds());
    }

    /**
     * Splits a very long number which represents a duration, in milliseconds, into days, hours, minutes, seconds and possibly milliseconds.
     *
     * @param duration very long duration in milliseconds.
     * @return duration split into days, hours, minutes, seconds and milli-seconds, or null if the duration is invalid.
     */
    @Nullable
    private static DurationParts splitDuration(long duration) {
        // Durations are checked with the same isDateValid rule as timestamps; values outside it
        // yield null here and the undefined symbol in callers.
        if (!GeneralizedRequest.isDateValid(duration)) {
            return null;
        }
        boolean negative = duration < 0;
        long remains = Math.abs(duration);
        // There are 86,400,000 ms in a day, 3,600,000 in an hour and 60,000 in a minute. Each step
        // keeps the remainder for the next unit.
        long days = remains / 86400000L;
        remains = remains % 86400000L;
        long hours = remains / 3600000L;
        remains = remains % 3600000L;
        long minutes = remains / 60000L;
        remains = remains % 60000L;
        long seconds = remains / 1000L;
        long milliseconds = remains % 1000L;
        return new DurationParts(negative, days, hours, minutes, seconds, milliseconds);
    }

    /**
     * Compound representation of a duration.
     *
     * @param negative     Whether the duration is negative or not.
     * @param days         Remaining days.
     * @param hours        Remaining hours in the day.
     * @param minutes      Remaining minutes in the hour.
     * @param seconds      Remaining seconds in the minute.
     * @param milliseconds Remaining milliseconds in the second.
     */
    private record DurationParts(boolean negative, long days, long hours, long minutes, long seconds, long milliseconds) {
    }

    /**
     * Enumeration of duration formatting styles.
     *
     */
    public enum DurationStyle {

        /**
         * The default duration style.
         * The amount of detail depends on the length of the duration.
         */
        NORMAL("normal"),

        /**
         * Most detailed.
         */
        DETAIL("detail"),

        /**
         * Detailed, but plural fields are omitted.
         */
        COMPACT("compact"),

        /**
         * Detailed up to days.
         */
        DAY_HOUR("day-hour"),

        /**
         * Detailed up to days, but plural fields are omitted.
         */
        DAY("day"),

        /**
         * Detailed up to hours, but plural fields are omitted.
         */
        HOUR("hour"),

        /**
         * Duration in normohours.
         */
        NH("nh");

        /**
         * The enum value as a string.
         */
        private final String value;

        /**
         * Constructs an object.
         *
         * @param v The value as a string.
         */
        DurationStyle(String v) {
            value = v;
        }

        /**
         * Returns the enum value.
         *
         * @return The enum value.
         */
        public String value() {
            return value;
        }

        /**
         * Converts a string into an instance.
         *
         * @param v The enum value.
         * @return An enum object.
         */
        public static DurationStyle fromValue(@Nullable String v) {
            // Null maps to null and a blank string to NORMAL. Matching is exact and
            // case-sensitive, and any other value throws IllegalArgumentException carrying that
            // value.
            if (v == null) {
                return null;
            }
            if (v.isBlank()) {
                return NORMAL;
            }
            for (DurationStyle c : DurationStyle.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }

    }

    /**
     * Formats given period in milliseconds to {@code some number&nbsp;[day|days]} format or {@code 0&nbsp;[day|days]}.
     * Formatting depends on the current thread-bound locale.
     *
     * @param duration duration in milliseconds.
     * @return Given duration formatted as days.
     * {@code ?} if duration is invalid, ie. if {@link GeneralizedRequest#isDateValid(long)} returns {@code false}.
     */
    public static String formatDurationDay(long duration) {
        if (!GeneralizedRequest.isDateValid(duration)) {
            return getSymbols().getUndefined();
        }
        // Gives fractional days; for example, 129,600,000 ms is 1.5 days, rounded by the region's
        // duration number format.
        double days = duration / (double) 86400000L;
        return (getFormats().getNumberDurationFormat().format(days) + " " + getSymbols().getDays()).trim();
    }

    /**
     * Formats given period range in milliseconds into format {@code some number&nbsp;-&nbsp;some number&nbsp;[day|days]}
     * or {@code 0&nbsp;-&nbsp;0&nbsp;[day|days]}.
     * Formatting depends on the current thread-bound locale.
     *
     * @param from period start time.
     * @param to   period end time.
     * @return Given duration formatted as days.
     * {@code ?} if duration is invalid, ie. if {@link GeneralizedRequest#isDateValid(long)} returns {@code false}.
     */
    public static String formatDurationRangeDay(long from, long to) {
        // Either bound being invalid gives the undefined symbol. The order of from and to is not
        // checked.
        if (!GeneralizedRequest.isDateValid(from)) {
            return getSymbols().getUndefined();
        }
        if (!GeneralizedRequest.isDateValid(to)) {
            return getSymbols().getUndefined();
        }

        double daysFrom = from / (double) 86400000L;
        double daysTo = to / (double) 86400000L;

        return (getFormats().getNumberDurationFormat().format(daysFrom) + " - " + getFormats().getNumberDurationFormat().format(daysTo) + " " + getSymbols().getDays()).trim();
    }

    /**
     * Formats given period in milliseconds to {@code some number&nbsp;[unitValue]} format or {@code 0&nbsp;[unitValue]}.
     * Formatting depends on the current thread-bound locale.
     *
     * @param duration    duration in milliseconds.
     * @param unit        unit of milliseconds.
     * @param unitString  text to add at the end of formatted number.
     * @return Given duration formatted in the given unit, followed by the unit text.
     */
    private static String formatDuration(long duration, long unit, String unitString) {
        if (!GeneralizedRequest.isDateValid(duration)) {
            return getSymbols().getUndefined();
        }
        // Despite its name, this is the duration divided by any unit, such as 3,600,000 for hours.
        double hours = duration / (double) unit;
        return (getFormats().getNumberDurationFormat().format(hours) + " " + unitString).trim();
    }

    /**
     * Formats normohours into text.
     *
     * @param normohours Number of normohours.
     * @return Text from normohours.
     */
    public static String formatNh(int normohours) {
        // Prints the plain int with no region number format, unlike the double overload.
        return normohours + " " + getFormats().getSymbols().getNormoHour();
    }

    /**
     * Formats normohours into text.
     *
     * @param normohours Number of normohours.
     * @return Text from normohours.
     */
    public static String formatNh(double normohours) {
        return formatNumber(normohours) + " " + getSymbols().getNormoHour();
    }

    /**
     * Formats given period in milliseconds to {@code some number&nbsp;nh} format or {@code 0&nbsp;nh}.
     * Formatting depends on the current thread-bound locale.
     *
     * @param duration duration in milliseconds.
     * @return Given duration formatted as normohours.
     */
    public static String formatDurationNh(long duration) {
        // Normohours are counted as clock hours here; for example, 5,400,000 ms gives 1.5.
        return formatDuration(duration, 3600000L, getSymbols().getNormoHour());
    }

    /**
     * Formats given period in normohours to {@code some number&nbsp;nh} format or {@code 0&nbsp;nh}.
     * Formatting depends on the current thread-bound locale.
     *
     * @param duration duration in normohours.
     * @return Given duration formatted as normohours.
     */
    public static String formatDurationNh(double duration) {
        return formatNumber(duration) + " " + getSymbols().getNormoHour();
    }

    /**
     * Formats given period in milliseconds to {@code some number&nbsp;[hour|hours]} format or {@code 0&nbsp;[hour|hours]}.
     * Formatting depends on the current thread-bound locale.
     *
     * @param duration duration in milliseconds.
     * @return Given duration formatted as hours.
     * {@code ?} if duration is invalid, ie. if {@link GeneralizedRequest#isDateValid(long)} returns {@code false}.
     */
    public static String formatDurationHour(long duration) {
        return formatDuration(duration, 3600000L, getSymbols().getHours());
    }

    /**
     * Formats given period range in normohours into format {@code some number&nbsp;-&nbsp;some number&nbsp;nh}
     * or {@code 0&nbsp;-&nbsp;0&nbsp;nh}.
     * Formatting depends on the current thread-bound locale.
     *
     * @param from period start in normohours.
     * @param to   period end in normohours.
     * @return Given duration formatted as normohours.
     */
    public static String formatDurationRangeNh(double from, double to) {
        // Each bound is formatted on its own, so NaN shows the not-a-number symbol in its place.
        String fromTxt = formatNumber(from);
        String toTxt = formatNumber(to);
        return (fromTxt + " - " + toTxt + " " + getSymbols().getNormoHour()).trim();
    }

    /**
     * Formats quantities.
     *
     * @param qty A double.
     * @return String with formatted quantity and units.
     */
    public static String formatQty(double qty) {
        return formatNumber(qty) + " " + getSymbols().getQuantity();
    }


    /**
     * Enumeration of common date formats.
     *
     */
    public enum DateFormat {

        /**
         * The "short" date.
         */
        SHORT("short"),

        /**
         * The "medium" date.
         */
        MEDIUM("medium"),

        /**
         * The "long" date.
         */
        LONG("long");

        /**
         * The enum value as a string.
         */
        private final String value;

        /**
         * Constructs an object.
         *
         * @param v The value as a string.
         */
        DateFormat(String v) {
            value = v;
        }

        /**
         * Returns the enum value.
         *
         * @return The enum value.
         */
        public String value() {
            return value;
        }

        /**
         * A factory method.
         *
         * @param v The enum value.
         * @return An instance.
         */
        public static DateFormat fromValue(@Nullable String v) {
            if (v == null) {
                return null;
            }
            if (v.isBlank()) {
                // A blank value maps to MEDIUM, whereas the duration style maps blank to NORMAL.
                return MEDIUM;
            }
            for (DateFormat c : DateFormat.values()) {
                if (c.value.equals(v)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(v);
        }

    }

}
