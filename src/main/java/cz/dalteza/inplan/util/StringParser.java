/*
 * Parses user-entered text into numbers, durations and time spans using region-dependent formats.
 * Region settings are kept in a static map keyed by region id; the map is built from the legacy
 * regions when the class loads and can be swapped whole by setRegions. Each thread picks its
 * region through setRegionId. Date and Excel parsing read this class's region map, while number
 * and duration parsing read Formatter's formats. Every time span is built in the system default
 * zone, and its length follows the precision of the input.
 */
package cz.dalteza.inplan.util;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.time.temporal.ChronoField.DAY_OF_MONTH;
import static java.time.temporal.ChronoField.HOUR_OF_DAY;
import static java.time.temporal.ChronoField.MINUTE_OF_HOUR;
import static java.time.temporal.ChronoField.MONTH_OF_YEAR;
import static java.time.temporal.ChronoField.NANO_OF_SECOND;
import static java.time.temporal.ChronoField.SECOND_OF_MINUTE;
import static java.time.temporal.ChronoField.YEAR;
import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static java.time.temporal.ChronoUnit.MILLIS;
import static java.time.temporal.ChronoUnit.MINUTES;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;

import cz.dalteza.inplan.util.regionalsettings.RegionalSettings;
import cz.dalteza.inplan.util.regionalsettings.StringParserRegionSettings;
import cz.dalteza.inplan.util.regionalsettings.XmlRegionalSettings;

import java.text.ParseException;
import java.text.ParsePosition;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAmount;
import java.time.temporal.TemporalQuery;
import java.time.temporal.TemporalUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StringParser {

    /**
     * Rozdeleni casu na hodiny, minuty a sekundy (oddelovac tecka nebo dvojtecka).
     */
    private static final Splitter FUZZY_TIME_SPLITTER = Splitter.onPattern("[.:]");
    /**
     * Each thread starts on "cs" and keeps its own value until setRegionId changes it, so a pooled
     * thread keeps whatever region it last used.
     */
    private static final ThreadLocal<String> regionId = ThreadLocal.withInitial(() -> "cs");

    /**
     * Maps region id to parsers; setRegions replaces the whole map rather than editing it.
     */
    private static Map<String, StringParserRegionSettings> formats;

    static {
        // Built during class initialisation so that parsing works before any setRegions call.
        formats = regionsToFormats(new RegionalSettings().createLegacyRegions());
    }

    private StringParser() {
        throw new UnsupportedOperationException();
    }

    /**
     * Regioni nastaveni zmeni jinak defaultni nastaveni podle XMLka.
     */
    public static void setRegions(XmlRegionalSettings regions) {
        formats = regionsToFormats(regions);
    }

    @Nonnull
    private static Map<String, StringParserRegionSettings> regionsToFormats(XmlRegionalSettings regions) {
        // Collectors.toMap throws IllegalStateException if two regions share an id.
        return regions.getRegion().stream().collect(Collectors.toMap(r -> r.getId(), StringParserRegionSettings::new));
    }

    public static void setRegionId(@Nonnull String newRegionId) {
        checkNotNull(regionId);
        // Changes the region only for the calling thread.
        if (!newRegionId.equals(regionId.get())) {
            regionId.set(newRegionId);
        }
    }

    private static StringParserRegionSettings getFormats() {
        // Returns null when no region has the current thread's id; parseDateFuzzy then throws
        // NullPointerException, and the Excel parsers end in IllegalArgumentException.
        return formats.get(regionId.get());
    }

    /**
     * Ziska z textu cislo podle danych nastaveni NumberFormat.
     *
     * @param value
     * @return <code>null</code> pokud nedokaze cislo zparsovat. <code>Number</code> pokud je zparsovano cele vstupni cislo.
     */
    @Nullable
    public static Number parseNumber(@Nonnull String value) {
        checkNotNull(value);
        ParsePosition pp = new ParsePosition(0);
        @SuppressWarnings("ConstantConditions")
        Number res = Formatter.getFormats().getNumberFormat().parse(value, pp);
        // A partial parse counts as failure: "12abc" stops at index 2, not 5, so the result is
        // null.
        if (pp.getIndex() != value.length()) {
            res = null;
        }
        return res;
    }

    /**
     * Reads hours with optional minutes and seconds as a span on the epoch day in local time, one
     * unit of the finest part long. For example, "8:30" becomes a span that starts at local 08:30
     * and ends 60 000 ms later; a value that is not an integer gives null.
     */
    public static TimeSpan parseTimeFuzzy(@Nonnull String value) {
        TimeSpan res;

        List<String> parts = FUZZY_TIME_SPLITTER.splitToList(value);
        // Span length indexed by part count minus one: one part gives an hour, two give a minute,
        // three give a second.
        long lens[] = new long[]{3600000L, 60000, 1000};
        try {
            long start = 0;
            // posun o offset vychoziho casoveho pasma
            start -= TimeZone.getDefault().getOffset(start);

            // neresim kde dana cast, jen kolik casti a dozadu...
            switch (parts.size()) {
                // Each case falls through on purpose, so three parts add seconds and then minutes.
                // No range check is made, so "25:70" just adds up.
                case 3:
                    start += Integer.parseInt(parts.get(2)) * 1000L;
                case 2:
                    start += Integer.parseInt(parts.get(1)) * 60000L;
                case 1:
                    break;
                default:
                    // neznamy format casu
                    return null;
            }

            // hodiny jsou vzdy prvni cast
            start += Integer.parseInt(parts.get(0)) * 3600000L;

            long end = start + lens[parts.size() - 1];
            res = TimeSpan.fromStartEnd(start, end);

        } catch (NumberFormatException e) {
            res = null;
        }

        return res;
    }

    /**
     * Pro vstup dle dat. nastaveni. Pokud je zadane jen datum, pridani jednoho dne.
     *
     * @param value
     * @return 00:00 az 00:00+1 nebo null
     */
    @Nullable
    public static TimeSpan parseDateFuzzy(@Nonnull String value) {
        // Collapses spaces around separators so that the patterns match regardless of the user's
        // spacing.
        value = cleanupDatetime(value);

        List<DtParser> dateParsers = getFormats().getFuzzyDateParsers();
        ParsePosition pp = new ParsePosition(0);
        // Parsers are tried in region order and the first one that yields a complete answer wins.
        // Each call resets pp to 0, so one ParsePosition is reused.
        for (DtParser dateParser : dateParsers) {
            LocalDate d = dateParser.parseLocalDateFromStart(value, pp);
            if (d == null) {
                continue;
            }

            // The date parser needs only to match a prefix; whatever follows may be a time.
            String rest = value.substring(pp.getIndex()).stripLeading();
            if (rest.isEmpty()) {
                // A date with no time spans one whole unit of the parser's precision, e.g. a day
                // or a month.
                return toTimeSpan(d.atStartOfDay(), dateParser.length);
            }

            // A time is tried only after day-precise patterns, so text after a month pattern makes
            // that parser fail.
            if (dateParser.canTimeFollow()) {
                List<DtParser> timeParsers = getFormats().getFuzzyTimeParsers();
                for (DtParser timeParser : timeParsers) {
                    LocalTime t = timeParser.parseLocalTimeFromStart(rest, pp);
                    // pp now indexes into rest, and the whole remainder must be consumed by the
                    // time pattern.
                    if (t != null && pp.getIndex() == rest.length()) {
                        return toTimeSpan(d.atTime(t), timeParser.length);
                    }
                }
            }
        }

        // Fallback for a bare number, checked only after every pattern has failed.
        Number n = parseNumber(value);
        if (n != null) {
            int x = n.intValue();
            try {
                // 1900 or more is a year: "2024" spans 1 Jan 2024 to 1 Jan 2025.
                if (x >= 1900) {
                    return toTimeSpan(LocalDateTime.of(x, 1, 1, 0, 0), Period.ofYears(1));
                } else {
                    // A smaller number is a day of the current month: "15" gives that day. "31" in
                    // a 30-day month throws DateTimeException, which returns null.
                    return toTimeSpan(LocalDate.now(ZoneId.systemDefault()).withDayOfMonth(x).atStartOfDay(), Period.ofDays(1));
                }
            } catch (DateTimeException e) {
                return null;
            }
        }

        return null;
    }


    /**
     * Prevede zadany text do Duration.
     */
    @Nonnull
    public static Optional<DurationParseResult> parseDuration(@Nonnull String value, @Nonnull Formatter.DurationStyle durationStyle) {
        checkNotNull(value);
        checkNotNull(durationStyle);

        // NORMAL, DETAIL, COMPACT and DAY_HOUR all accept the mixed unit-symbol form. DAY, HOUR
        // and NH accept a single number.
        switch (durationStyle) {
            case NORMAL:
            case DETAIL:
            case COMPACT:
            case DAY_HOUR:
                return parseDurationComplex(value);
            case DAY: {
                // The value is multiplied into milliseconds and truncated by longValue: 1.5 days
                // gives 129 600 000 ms.
                Number days = parseDurationNumberValue(value);
                return days == null
                        ? Optional.empty()
                        : Optional.of(new DurationParseResult(Duration.ofMillis(Double.valueOf(days.doubleValue() * (86400d * 1_000)).longValue()), MILLIS));
            }
            case HOUR:
            case NH: {
                // Same as DAY but in hours: 1.5 hours gives 5 400 000 ms.
                Number hours = parseDurationNumberValue(value);
                return hours == null
                        ? Optional.empty()
                        : Optional.of(new DurationParseResult(Duration.ofMillis(Double.valueOf(hours.doubleValue() * (3600d * 1_000)).longValue()), MILLIS));
            }
            default:
                throw new IllegalStateException();
        }
    }

    private static Number parseDurationNumberValue(@Nonnull String value) {
        try {
            // parse(String) throws ParseException when no number starts the text; trailing text
            // after a numeric prefix is ignored.
            return Formatter.getFormats().getNumberDurationFormat().parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    @Nonnull
    private static Optional<DurationParseResult> parseDurationComplex(@Nonnull String value) {
        // Input is matched case-sensitively against these lowercased, trimmed symbols.
        String d = Formatter.getSymbols().getDays().toLowerCase().trim();
        String h = Formatter.getSymbols().getHours().toLowerCase().trim();
        String m = Formatter.getSymbols().getMinutesShort().toLowerCase().trim();

        ParsePosition pp = new ParsePosition(0);
        Duration dur = Duration.ZERO;
        // Starts at DAYS and only narrows, so it ends as the finest unit written.
        TemporalUnit unit = DAYS;
        int parsedPartsCnt = 0;
        while (pp.getIndex() < value.length()) {
            while (pp.getIndex() < value.length() && Character.isWhitespace(value.charAt(pp.getIndex()))) {
                pp.setIndex(pp.getIndex() + 1);
            }

            int start = pp.getIndex();
            Number n = Formatter.getFormats().getNumberFormat().parse(value, pp);
            // A number parse that does not advance the index means the text here is not a number.
            if (start >= pp.getIndex()) {
                // neuspesne nacteno cislo
                return Optional.empty();
            }

            while (pp.getIndex() < value.length() && Character.isWhitespace(value.charAt(pp.getIndex()))) {
                pp.setIndex(pp.getIndex() + 1);
            }

            String rest = value.substring(pp.getIndex());
            // The day symbol is checked first. A trailing number with no symbol counts as days,
            // and the index then passes the end, which stops the loop.
            if (rest.startsWith(d) || rest.isEmpty()) {
                pp.setIndex(pp.getIndex() + d.length());
                // The fraction is kept to the millisecond: 0.5 days adds 43 200 000 ms.
                dur = dur.plus(Duration.ofMillis(Math.round(n.doubleValue() * DAYS.getDuration().toMillis())));
            } else if (rest.startsWith(h)) {
                pp.setIndex(pp.getIndex() + h.length());
                dur = dur.plus(Duration.ofMillis(Math.round(n.doubleValue() * HOURS.getDuration().toMillis())));
                // Example: a number with the day symbol, then 3 with the hour symbol, narrows the
                // unit to HOURS.
                if (unit.getDuration().compareTo(HOURS.getDuration()) > 0) {
                    unit = HOURS;
                }
            } else if (rest.startsWith(m)) {
                pp.setIndex(pp.getIndex() + m.length());
                dur = dur.plus(Duration.ofMillis(Math.round(n.doubleValue() * MINUTES.getDuration().toMillis())));
                if (unit.getDuration().compareTo(MINUTES.getDuration()) > 0) {
                    unit = MINUTES;
                }
            } else {
                return Optional.empty();
            }

            parsedPartsCnt++;
        }

        // Empty or blank input parses no parts and yields empty.
        return parsedPartsCnt > 0
                ? Optional.of(new DurationParseResult(dur, unit))
                : Optional.empty();
    }

    /**
     * Cas relativne k ref: volitelne znamenko + nebo -, pak doba ve dnech/hodinach/minutach.
     * Vysledkem je interval delky nejjemnejsi zadane jednotky, zarovnany na tuto jednotku.
     *
     * @return interval nebo null, pokud text nelze nacist
     */
    @Nullable
    public static TimeSpan parseTimeRelative(@Nonnull String s, long ref) {
        checkNotNull(s, "string in parseTimeRelative");
        if (s.isEmpty()) {
            return null;
        }

        // An optional leading sign decides the direction; "+" is just stripped.
        int dir = 1;
        if (s.charAt(0) == '-') {
            s = s.substring(1);
            dir = -1;
        } else if (s.charAt(0) == '+') {
            s = s.substring(1);
        }

        if (s.isEmpty()) {
            return null;
        }
        // DETAIL routes to parseDurationComplex, so the unit is always DAYS, HOURS or MINUTES.
        Optional<DurationParseResult> durRes = parseDuration(s, Formatter.DurationStyle.DETAIL);
        if (durRes.isEmpty()) {
            return null;
        }
        Duration dur = durRes.get().getDuration().multipliedBy(dir);
        TemporalUnit unit = durRes.get().getUnit();

        // Example: ref at 10:47 plus 2 hours gives 12:47, truncated to 12:00, so the span is 12:00
        // to 13:00. A days input truncates to local midnight.
        ZonedDateTime start = ZonedDateTime.ofInstant(Instant.ofEpochMilli(ref), ZoneId.systemDefault())
                .plus(dur)
                .truncatedTo(unit);
        ZonedDateTime end = start.plus(1, unit);

        return TimeSpan.fromStartEnd(start.toInstant().toEpochMilli(), end.toInstant().toEpochMilli());
    }

    /**
     * Tries plain Long.valueOf, then the region's whole-number formats, then its decimal formats;
     * the first one that consumes the whole string wins. Any exception, including a null parse
     * result, just moves on to the next format.
     */
    public static Long parseExcelLong(@Nonnull String s) throws IllegalArgumentException {
        try {
            return Long.valueOf(s);
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            long d = getFormats().getExcelDefaultWholeNumberFormat().parse(s, pos).longValue();
            // A prefix match alone is rejected, so that a later format can try the full string.
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            long d = getFormats().getExcelFormattedWholeNumberFormat().parse(s, pos).longValue();
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            // longValue truncates a decimal result, so 3.7 becomes 3.
            long d = getFormats().getExcelDefaultDecimalNumberFormat().parse(s, pos).longValue();
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            long d = getFormats().getExcelFormattedDecimalNumberFormat().parse(s, pos).longValue();
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        // Reached only when every format has failed.
        throw new IllegalArgumentException();
    }

    /**
     * Decimal formats are tried before whole-number ones, the reverse of parseExcelLong.
     * Double.valueOf also accepts forms such as "1e3" or "NaN" and trims surrounding whitespace.
     */
    public static Double parseExcelDouble(@Nonnull String s) throws IllegalArgumentException {
        try {
            return Double.valueOf(s);
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            double d = getFormats().getExcelDefaultDecimalNumberFormat().parse(s, pos).doubleValue();
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            double d = getFormats().getExcelFormattedDecimalNumberFormat().parse(s, pos).doubleValue();
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            double d = getFormats().getExcelDefaultWholeNumberFormat().parse(s, pos).doubleValue();
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        try {
            ParsePosition pos = new ParsePosition(0);
            double d = getFormats().getExcelFormattedWholeNumberFormat().parse(s, pos).doubleValue();
            if (pos.getIndex() == s.length()) {
                return d;
            }
        } catch (Exception e) {
        }
        throw new IllegalArgumentException();
    }

    /**
     * Adds the length in the system zone, so a one-day Period across a DST change gives a 23- or
     * 25-hour span.
     */
    private static TimeSpan toTimeSpan(LocalDateTime dt, TemporalAmount length) {
        ZonedDateTime start = dt.atZone(ZoneId.systemDefault());
        ZonedDateTime end = start.plus(length);
        return TimeSpan.fromStartEnd(start.toInstant().toEpochMilli(), end.toInstant().toEpochMilli());
    }

    /**
     * Normalises whitespace: it drops leading and trailing whitespace, keeps one whitespace
     * character between tokens and removes whitespace around separators. Example: "  12 . 3 .
     * 2024  14 : 05 " becomes "12.3.2024 14:05".
     */
    @VisibleForTesting
    static String cleanupDatetime(@Nonnull String value) {
        StringBuilder sb = new StringBuilder();
        // State 0 is inside a token, state 1 follows whitespace (one whitespace character is
        // already appended) and state 2 follows a separator. Starting in state 1 drops leading
        // whitespace.
        int state = 1;
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            switch (state) {
                case 0:
                    if (Character.isWhitespace(ch)) {
                        state = 1;
                    } else if (isDatetimeSeparator(ch)) {
                        state = 2;
                    }
                    // The first whitespace character after a token is kept, for now, as a single
                    // gap.
                    sb.append(ch);
                    break;

                case 1:
                    if (isDatetimeSeparator(ch)) {
                        // Replaces the pending gap with the separator; a separator at the very
                        // start is dropped.
                        if (sb.length() != 0) {
                            sb.setLength(sb.length() - 1);
                            state = 2;
                            sb.append(ch);
                        }
                        break;
                    } else if (!Character.isWhitespace(ch)) {
                        state = 0;
                        sb.append(ch);
                    }
                    break;

                case 2:
                    if (!Character.isWhitespace(ch)) {
                        state = 0;
                        sb.append(ch);
                    }
                    break;

                default:
                    throw new IllegalStateException("state " + i);
            }
        }

        // Removes the gap left by trailing whitespace.
        if (state == 1 && sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    private static boolean isDatetimeSeparator(char ch) {
        return ch == '.' || ch == ':' || ch == '/' || ch == '-';
    }

    /**
     * Pairs a region pattern with the span length that a match covers, such as one day or one
     * month.
     */
    public static class DtParser {
        final DateTimeFormatter formatter;
        final TemporalAmount length;

        public DtParser(String pattern, Locale loc, TemporalAmount length) {
            formatter = DateTimeFormatter.ofPattern(pattern, loc);
            this.length = length;
        }

        /**
         * Only day-precise patterns may be followed by a time. Period equality compares years,
         * months and days, so a 24-hour Duration would not match.
         */
        boolean canTimeFollow() {
            return length.equals(Period.ofDays(1));
        }

        @Nullable
        <T> T parseFromStart(String value, ParsePosition pp, TemporalQuery<T> x) {
            // Resetting both indices lets the caller reuse one ParsePosition for many parsers and
            // inputs.
            pp.setIndex(0);
            pp.setErrorIndex(-1);
            // Fields are left unresolved so that missing fields can be filled below; the text
            // after the match is left for the caller.
            TemporalAccessor ta = formatter.parseUnresolved(value, pp);
            if (pp.getErrorIndex() >= 0) {
                return null;
            }

            try {
                return x.queryFrom(ta);
            } catch (DateTimeException e) {
                return null;
            }
        }

        /**
         * Missing year and month come from today and a missing day becomes 1. An impossible date
         * such as 31 February throws DateTimeException, which parseFromStart turns into null.
         */
        private static LocalDate toLocalDate(TemporalAccessor ta) {
            LocalDate now = LocalDate.now(ZoneId.systemDefault());
            int y = ta.isSupported(YEAR) ? ta.get(YEAR) : now.getYear();
            int m = ta.isSupported(MONTH_OF_YEAR) ? ta.get(MONTH_OF_YEAR) : now.getMonthValue();
            int d = ta.isSupported(DAY_OF_MONTH) ? ta.get(DAY_OF_MONTH) : 1;
            return LocalDate.of(y, m, d);
        }

        /**
         * Missing time fields default to zero.
         */
        private static LocalTime toLocalTime(TemporalAccessor ta) {
            int h = ta.isSupported(HOUR_OF_DAY) ? ta.get(HOUR_OF_DAY) : 0;
            int m = ta.isSupported(MINUTE_OF_HOUR) ? ta.get(MINUTE_OF_HOUR) : 0;
            int s = ta.isSupported(SECOND_OF_MINUTE) ? ta.get(SECOND_OF_MINUTE) : 0;
            int n = ta.isSupported(NANO_OF_SECOND) ? ta.get(NANO_OF_SECOND) : 0;
            return LocalTime.of(h, m, s, n);
        }

        LocalDate parseLocalDateFromStart(String value, ParsePosition pp) {
            return parseFromStart(value, pp, DtParser::toLocalDate);
        }

        LocalTime parseLocalTimeFromStart(String value, ParsePosition pp) {
            return parseFromStart(value, pp, DtParser::toLocalTime);
        }
    }

    /**
     * Immutable pair of a parsed duration and the finest unit the text gave, which
     * parseTimeRelative uses to align and size its span.
     */
    public static class DurationParseResult {
        private final Duration duration;
        private final TemporalUnit unit;

        @VisibleForTesting
        DurationParseResult(@Nonnull Duration duration, @Nonnull TemporalUnit unit) {
            this.duration = checkNotNull(duration);
            this.unit = checkNotNull(unit);
        }

        public Duration getDuration() {
            return duration;
        }

        public TemporalUnit getUnit() {
            return unit;
        }

        /**
         * Both fields take part in equality, so equal durations with different units are not
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DurationParseResult)) return false;
            DurationParseResult that = (DurationParseResult) o;
            return duration.equals(that.duration) &&
                    unit.equals(that.unit);
        }

        @Override
        public int hashCode() {
            return Objects.hash(duration, unit);
        }

        @Override
        public String toString() {
            return new StringJoiner(", ", DurationParseResult.class.getSimpleName() + "[", "]")
                    .add("duration=" + duration)
                    .add("unit=" + unit)
                    .toString();
        }
    }

}
