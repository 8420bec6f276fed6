/*
 * Turns one configured region into ready-made formatting objects. The constructor reads date,
 * time, number, percent and duration patterns from the region and builds `DateTimeFormatter` and
 * `DecimalFormat` instances bound to the region locale. It also serializes two JSON strings of
 * localized month, day and pattern data for client-side date libraries, so callers get prepared
 * text instead of building it themselves. Everything except the user-pattern cache is computed
 * once in the constructor and then only returned by getters.
 */
package cz.dalteza.inplan.util.regionalsettings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/** 
 * Settings for {@link cz.dalteza.inplan.util.Formatter Formatter class}. These settings are initialized from region configuration
 * and are used when formatting text, html, etc.
 */
public class FormatterRegionSettings {
    /**
     * One static mapper serializes both JSON strings; Jackson writes each record component under
     * its component name, so renaming a component changes a JSON key.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final DateTimeFormatter shortDateFormat;
    private final DateTimeFormatter mediumDateFormat;
    private final DateTimeFormatter longDateFormat;
    private final DateTimeFormatter shortDatetimeFormat;
    private final DateTimeFormatter mediumDatetimeFormat;
    private final DateTimeFormatter longDatetimeFormat;
    private final DateTimeFormatter timeFormat;
    private final DateTimeFormatter fileDateFormat;   
    private final DecimalFormat numberFormat;
    private final DecimalFormat percentFormat;
    private final DecimalFormat numberDurationFormat;
    private final XmlRegionalSettings.Region.Symbols symbols;
    /**
     * Lazily filled cache for getUserDatetimeFormat, keyed by the exact pattern text; unlike every
     * other field it changes after construction.
     */
    private final Map<String, DateTimeFormatter> userDateFormat = new HashMap<>();
    /**
     * The three pattern fields keep the raw configured Java pattern text for callers that need the
     * pattern itself rather than a formatter.
     */
    private final String mediumDateFormatPattern;
    private final String shortDatetimeFormatPattern;
    private final String longDateTimeFormatPattern;    
    private final char decimalSeparator;
    
    
    /**
     * Both JSON strings are serialized once here in the constructor, so later reads of them never
     * touch the mapper.
     */
    private final String d3I18nJSON;
    private final String duDatePickerI18nJSON;
  
    public FormatterRegionSettings(@Nonnull XmlRegionalSettings.Region region) {
        shortDateFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.SHORT_DATE), region.getLocale());
        mediumDateFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.MEDIUM_DATE), region.getLocale());
        longDateFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.LONG_DATE), region.getLocale());
        shortDatetimeFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.SHORT_DATETIME), region.getLocale());
        mediumDatetimeFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.MEDIUM_DATETIME), region.getLocale());
        longDatetimeFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.LONG_DATETIME), region.getLocale());
        timeFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.TIME), region.getLocale());
        fileDateFormat = DateTimeFormatter.ofPattern(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.FILE_DATE), region.getLocale());
        // The number, percent and duration formats all come from region.createDecimalFormat, so
        // any region-specific setup it applies reaches all three.
        numberFormat = region.createDecimalFormat(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.NUMBER));
        percentFormat = createPercentFormat(region);
        numberDurationFormat = region.createDecimalFormat(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.NUMBER_DURATION));
        symbols = region.getSymbols();
        // These two instance methods run before the remaining final fields are assigned; that is
        // fine only because they read nothing but the region argument and the static mapper.
        d3I18nJSON = createD3I18nJSON(region);
        duDatePickerI18nJSON = createDuDatePickerI18nJSON(region);
        mediumDateFormatPattern = region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.MEDIUM_DATE);
        shortDatetimeFormatPattern = region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.SHORT_DATETIME);
        longDateTimeFormatPattern = region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.LONG_DATETIME);
        decimalSeparator = region.getDecimalSeparator();
    }

    @Nonnull
    private static DecimalFormat createPercentFormat(XmlRegionalSettings.Region region) {
        String pattern = region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.PERCENT);
        DecimalFormat f = region.createDecimalFormat(pattern);
        // converts decimal value to percent value (e.g. 0,9615 to 96%)
        f.setMultiplier(100);
        // With the multiplier of 100 and a pattern keeping no fraction digits, 0.125 becomes 12.5
        // and rounds to 13; `DecimalFormat`'s default HALF_EVEN would give 12.
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f;
    }    

    public DateTimeFormatter getShortDateFormat() {
        return shortDateFormat;
    }

    public DateTimeFormatter getMediumDateFormat() {
        return mediumDateFormat;
    }
    
    public DateTimeFormatter getLongDateFormat() {
        return longDateFormat;
    }    

    public DateTimeFormatter getMediumDatetimeFormat() {
        return mediumDatetimeFormat;
    }

    public String getMediumDateFormatPattern() {
        return mediumDateFormatPattern;
    }

    public DateTimeFormatter getShortDatetimeFormat() {
        return shortDatetimeFormat;
    }

    public String getShortDatetimeFormatPattern() {
        return shortDatetimeFormatPattern;
    }

    public DateTimeFormatter getLongDatetimeFormat() {
        return longDatetimeFormat;
    }

    public String getLongDateTimeFormatPattern() {
        return longDateTimeFormatPattern;
    }
    
    public DateTimeFormatter getTimeFormat() {
        return timeFormat;
    }        

    public DateTimeFormatter getFileDateFormat() {
        return fileDateFormat;
    }    
    
    public DecimalFormat getNumberFormat() {
        return numberFormat;
    }

    public DecimalFormat getPercentFormat() {
        return percentFormat;
    }

    public DecimalFormat getNumberDurationFormat() {
        return numberDurationFormat;
    }    
    
    public XmlRegionalSettings.Region.Symbols getSymbols() {
        return symbols;
    }

    @Nonnull
    public DateTimeFormatter getUserDatetimeFormat(String pattern) {
        // On a miss the formatter is built from the pattern and stored, so each distinct pattern
        // is parsed only once. It is built without the region locale, so `DateTimeFormatter` uses
        // the JVM default locale for names. An invalid pattern makes ofPattern throw before
        // anything is stored.
        DateTimeFormatter format = userDateFormat.get(pattern);
        if (format == null) {
            format = DateTimeFormatter.ofPattern(pattern);
            userDateFormat.put(pattern, format);
        }
        return format;
    }    

    @Nonnull
    public String getDuDatePickerI18nJSON() {
        return duDatePickerI18nJSON;
    }

    @Nonnull
    public String createDuDatePickerI18nJSON(XmlRegionalSettings.Region region) {
        var locale = region.getLocale();

        // Sunday-first full and short day names go in, and the short names fill both shortDays and
        // shorterDays. firstDay is 1 when the region starts weeks on Monday and 7 for any other
        // setting.
        var duDatePickerI18n = new DuDatePickerI18n(
                getMonths(locale),
                getShortMonths(locale),
                getDays(locale),
                getShortDays(locale),
                getShortDays(locale),
                region.getFirstDayOfWeek() == XmlRegionalSettings.Region.FirstDayOfWeek.MONDAY ? 1 : 7
        );

        try {
            // A serialization failure is rethrown unchecked, so the constructor fails rather than
            // producing a partial object.
            return objectMapper.writeValueAsString(duDatePickerI18n);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }    

    public char getDecimalSeparator() {
        return decimalSeparator;
    }

    /**
     * Component order matches the constructor call above.
     */
    private record DuDatePickerI18n(List<String> months, List<String> shortMonths, List<String> days, List<String> shortDays, List<String> shorterDays, int firstDay) {
    }

    public String getD3I18nJSON() {
        return d3I18nJSON;
    }

    private String createD3I18nJSON(@Nonnull XmlRegionalSettings.Region region) {
        XmlRegionalSettings.Region.D3 d3 = region.getD3();
        Locale locale = region.getLocale();

        // The three general patterns and the eight D3 unit patterns are converted from Java to
        // strftime syntax, outside quoted text. For example "dd.MM.yyyy" turns into "%d.%m.%Y":
        // dd, MM and yyyy first become placeholders and are then replaced by their strftime
        // symbols. Quote marks are dropped, and a doubled quote stays as one apostrophe.
        D3I18n d3I18n = new D3I18n(
                StrftimePatternConverter.javaToStrftime(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.LONG_DATETIME)),
                StrftimePatternConverter.javaToStrftime(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.SHORT_DATE)),
                StrftimePatternConverter.javaToStrftime(region.getFormatPattern(XmlRegionalSettings.Region.FormatPattern.FormatType.TIME)),
                getPeriods(locale),
                getDays(locale),
                getShortDays(locale),
                getMonths(locale),
                getShortMonths(locale),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.MILLISECOND).getPattern()),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.SECOND).getPattern()),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.MINUTE).getPattern()),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.HOUR).getPattern()),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.DAY).getPattern()),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.WEEK).getPattern()),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.MONTH).getPattern()),
                StrftimePatternConverter.javaToStrftime(d3.getFormatPattern(XmlRegionalSettings.Region.D3.FormatPattern.D3PatternType.YEAR).getPattern())
        );

        try {
            return objectMapper.writeValueAsString(d3I18n);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Twelve abbreviated month names in calendar order, January first, as `TextStyle.SHORT` gives
     * them for the locale.
     */
    private List<String> getShortMonths(Locale locale) {
        return List.of(
                Month.JANUARY.getDisplayName(TextStyle.SHORT, locale),
                Month.FEBRUARY.getDisplayName(TextStyle.SHORT, locale),
                Month.MARCH.getDisplayName(TextStyle.SHORT, locale),
                Month.APRIL.getDisplayName(TextStyle.SHORT, locale),
                Month.MAY.getDisplayName(TextStyle.SHORT, locale),
                Month.JUNE.getDisplayName(TextStyle.SHORT, locale),
                Month.JULY.getDisplayName(TextStyle.SHORT, locale),
                Month.AUGUST.getDisplayName(TextStyle.SHORT, locale),
                Month.SEPTEMBER.getDisplayName(TextStyle.SHORT, locale),
                Month.OCTOBER.getDisplayName(TextStyle.SHORT, locale),
                Month.NOVEMBER.getDisplayName(TextStyle.SHORT, locale),
                Month.DECEMBER.getDisplayName(TextStyle.SHORT, locale));
    }

    /**
     * FULL_STANDALONE gives the nominative month name, the form used when the month stands alone
     * rather than inside a date.
     */
    private List<String> getMonths(Locale locale) {
        return List.of(
                Month.JANUARY.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.FEBRUARY.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.MARCH.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.APRIL.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.MAY.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.JUNE.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.JULY.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.AUGUST.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.SEPTEMBER.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.OCTOBER.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.NOVEMBER.getDisplayName(TextStyle.FULL_STANDALONE, locale),
                Month.DECEMBER.getDisplayName(TextStyle.FULL_STANDALONE, locale));
    }

    /**
     * Seven abbreviated day names starting with Sunday, so index 0 is Sunday and index 6 is
     * Saturday.
     */
    private List<String> getShortDays(Locale locale) {
        return List.of(
                DayOfWeek.SUNDAY.getDisplayName(TextStyle.SHORT, locale),
                DayOfWeek.MONDAY.getDisplayName(TextStyle.SHORT, locale),
                DayOfWeek.TUESDAY.getDisplayName(TextStyle.SHORT, locale),
                DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.SHORT, locale),
                DayOfWeek.THURSDAY.getDisplayName(TextStyle.SHORT, locale),
                DayOfWeek.FRIDAY.getDisplayName(TextStyle.SHORT, locale),
                DayOfWeek.SATURDAY.getDisplayName(TextStyle.SHORT, locale));
    }

    /**
     * Full day names in the same Sunday-first order as getShortDays, using FULL rather than the
     * standalone form used for months.
     */
    private List<String> getDays(Locale locale) {
        return List.of(
                DayOfWeek.SUNDAY.getDisplayName(TextStyle.FULL, locale),
                DayOfWeek.MONDAY.getDisplayName(TextStyle.FULL, locale),
                DayOfWeek.TUESDAY.getDisplayName(TextStyle.FULL, locale),
                DayOfWeek.WEDNESDAY.getDisplayName(TextStyle.FULL, locale),
                DayOfWeek.THURSDAY.getDisplayName(TextStyle.FULL, locale),
                DayOfWeek.FRIDAY.getDisplayName(TextStyle.FULL, locale),
                DayOfWeek.SATURDAY.getDisplayName(TextStyle.FULL, locale));
    }

    private List<String> getPeriods(Locale locale) {
        // `DateFormatSymbols` returns the locale's AM marker at index 0 and PM at index 1; only
        // those two are copied into the list.
        String[] amPmStrings = new DateFormatSymbols(locale).getAmPmStrings();
        return List.of(amPmStrings[0], amPmStrings[1]);
    }

    /**
     * Public record whose component names become the JSON keys of the D3 string.
     */
    public record D3I18n(
            String dateTime,
            String date,
            String time,
            List<String> periods,
            List<String> days,
            List<String> shortDays,
            List<String> months,
            List<String> shortMonths,
            String formatMillisecond,
            String formatSecond,
            String formatMinute,
            String formatHour,
            String formatDay,
            String formatWeek,
            String formatMonth,
            String formatYear
    ) {
    }

}
