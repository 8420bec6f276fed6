/*
 * JAXB binding for a regional-settings XML document whose root holds a list of regions, each
 * describing how one region formats and parses dates, times and numbers. A Region carries
 * date/number patterns keyed by type, optional separator overrides, a first day of week, d3
 * patterns, display symbols, and date/time parse patterns with a step duration. Region also
 * derives two cached values outside the XML: a Locale resolved from its baseLocale attribute, and
 * DecimalFormatSymbols built from that locale plus the separator overrides.
 * getDecimalFormatSymbols always resolves the locale first, and createDecimalFormat combines those
 * symbols with the grouping flag from the configuration.
 */
package cz.dalteza.inplan.util.regionalsettings;

import com.google.common.base.Strings;

import cz.dalteza.inplan.util.Localizer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root of the document; FIELD access means JAXB reads and writes the annotated private fields
 * directly, so no setters are needed for unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "region"
})
@XmlRootElement(name = "regions", namespace = "http://dalteza.cz/schema/regional-settings")
public class XmlRegionalSettings {

    // Used only by getLocale, to report a baseLocale that the JVM does not list as available.
    private static final Logger log = LoggerFactory.getLogger(XmlRegionalSettings.class);

    // One entry per region element, in document order; the schema marks at least one as required.
    @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
    private List<Region> region;

    /**
     * Gets the value of the region property. This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
     * This is why there is no set method for the region property.
     */
    public List<Region> getRegion() {
        // The field stays null on an instance built without any region elements, so the getter
        // creates the list to spare callers a null check.
        if (region == null) {
            region = new ArrayList<>();
        }
        return region;
    }

    // Settings for one region; propOrder fixes the order in which the child elements are written
    // back out.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "formatPattern",
        "decimalFormatSymbolsCfg",
        "firstDayOfWeek",
        "d3",
        "symbols",
        "dateParser",
        "timeParser"
    })
    @XmlRootElement(name = "region", namespace = "http://dalteza.cz/schema/regional-settings")
    public static class Region {

        // Patterns keyed by FormatType; getFormatPattern scans this list, so its order decides
        // which entry wins when a type repeats.
        @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
        private List<FormatPattern> formatPattern;
        // Raw separator overrides from the decimalFormatSymbols element; applied on top of the
        // locale defaults in getDecimalFormatSymbols.
        @XmlElement(name = "decimalFormatSymbols", namespace = "http://dalteza.cz/schema/regional-settings", required = true)
        private DecimalFormatSymbolsCfg decimalFormatSymbolsCfg;
        // Not required in the schema, so it is null when the element is absent and
        // getFirstDayOfWeek then returns null.
        @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings")
        private FirstDayOfWeek firstDayOfWeek;
        @XmlElement(name = "d3", namespace = "http://dalteza.cz/schema/regional-settings", required = true)
        private D3 d3;
        @XmlElement(name = "symbols", namespace = "http://dalteza.cz/schema/regional-settings", required = true)
        private Symbols symbols;
        @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
        private DateParser dateParser;
        @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
        private TimeParser timeParser;

        @XmlAttribute(name = "id", required = true)
        private String id;
        // Source string for getLocale; parsed through Localizer.Language.localeFromString the
        // first time the locale is needed.
        @XmlAttribute(name = "baseLocale", required = true)
        private String baseLocale;

        // Transient cache filled by getLocale; JAXB neither reads nor writes it.
        @XmlTransient
        private Locale locale;
        // Transient cache filled by getDecimalFormatSymbols, so the overrides are applied once and
        // every later formatter shares the result.
        @XmlTransient
        private DecimalFormatSymbols decimalFormatSymbols;

        // Returns the first pattern whose type matches by identity, so a duplicate type later in
        // the list is ignored; a type with no entry throws IllegalStateException instead of
        // returning null.
        public String getFormatPattern(FormatPattern.FormatType type) {
            return formatPattern.stream()
                .filter(f -> f.getType() == type)
                .findFirst()
                .map(FormatPattern::getFormatPattern)
                .orElseThrow(IllegalStateException::new);
        }

        public String getId() {
            return id;
        }

        public D3 getD3() {
            return d3;
        }

        public Symbols getSymbols() {
            return symbols;
        }

        public DateParser getDateParser() {
            return dateParser;
        }

        public TimeParser getTimeParser() {
            return timeParser;
        }

        private DecimalFormatSymbols getDecimalFormatSymbols() {
            // Built lazily on first use and kept afterwards, so changing decimalFormatSymbolsCfg
            // after that call has no effect on the cached symbols.
            if (decimalFormatSymbols == null) {
                Locale locale = getLocale();
                // Calling getLocale here also fills the locale cache, so the locale check and its
                // log message happen at most once per region.
                decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
                // only the first character of each configured separator is used
                if (decimalFormatSymbolsCfg != null) {
                    // A null or empty separator string keeps the locale's own separator; a value
                    // of "," sets the decimal separator to ','.
                    if (!Strings.isNullOrEmpty(decimalFormatSymbolsCfg.getDecimalSeparator())) {
                        decimalFormatSymbols.setDecimalSeparator(decimalFormatSymbolsCfg.getDecimalSeparator().charAt(0));
                    }
                    if (!Strings.isNullOrEmpty(decimalFormatSymbolsCfg.getGroupingSeparator())) {
                        decimalFormatSymbols.setGroupingSeparator(decimalFormatSymbolsCfg.getGroupingSeparator().charAt(0));
                    }
                }
            }
            return decimalFormatSymbols;
        }

        public char getDecimalSeparator() {
            return getDecimalFormatSymbols().getDecimalSeparator();
        }

        // Grouping is switched on by the presence of a configured grouping separator, not by the
        // locale; an empty groupingSeparator element therefore turns grouping off even for locales
        // that normally group.
        public boolean useGrouping() {
            return !Strings.isNullOrEmpty(decimalFormatSymbolsCfg.getGroupingSeparator());
        }

        public FirstDayOfWeek getFirstDayOfWeek() {
            return firstDayOfWeek;
        }

        @Nonnull
        public Locale getLocale() {
            // Resolved once and cached; later calls return the same Locale object.
            if (locale == null) {
                locale = Localizer.Language.localeFromString(baseLocale);
                // Looks for an exact equals match among the JVM's available locales; the check
                // only logs, and the locale from baseLocale is cached and returned whether or not
                // it matched.
                if (Arrays.stream(Locale.getAvailableLocales())
                    .filter(existingLocale -> locale.equals(existingLocale))
                    .findFirst()
                    .isEmpty()
                ) {
                    log.error("Region baeLocale='{}' does not exist. Default '{}' locale will be used.", baseLocale, Locale.getDefault());
                }
            }
            return locale;
        }

        // Builds a new DecimalFormat per call from the cached symbols. For example, with pattern
        // "#,##0.00", decimalSeparator "," and groupingSeparator " ", the value 1234.5 formats as
        // "1 234,50"; with no grouping separator configured it formats as "1234,50".
        public DecimalFormat createDecimalFormat(String pattern) {
            DecimalFormatSymbols decimalFormatSymbols = getDecimalFormatSymbols();
            DecimalFormat decimalFormat = new DecimalFormat(pattern, decimalFormatSymbols);
            // Overrides whatever grouping the pattern itself requests, so the configuration rather
            // than the pattern decides whether grouping separators appear.
            decimalFormat.setGroupingUsed(useGrouping());
            return decimalFormat;
        }

        // One pattern element: the element text is the pattern and the type attribute says which
        // FormatType it serves.
        public static class FormatPattern {

            @XmlValue
            private String formatPattern;

            @XmlAttribute(name = "type")
            private FormatType type;

            public FormatPattern() {
                // XML
            }

            public FormatPattern(String formatPattern, FormatType type) {
                this.formatPattern = formatPattern;
                this.type = type;
            }

            public String getFormatPattern() {
                return formatPattern;
            }

            public FormatType getType() {
                return type;
            }

            /**
             * Each constant maps to the lowercase camel-case literal given in its XmlEnumValue;
             * JAXB uses those literals when reading and writing the type attribute.
             */
            public enum FormatType {
                @XmlEnumValue("shortDate") SHORT_DATE,
                @XmlEnumValue("mediumDate") MEDIUM_DATE,
                @XmlEnumValue("longDate") LONG_DATE,
                @XmlEnumValue("shortDateTime") SHORT_DATETIME,
                @XmlEnumValue("mediumDateTime") MEDIUM_DATETIME,
                @XmlEnumValue("longDateTime") LONG_DATETIME,
                @XmlEnumValue("time") TIME,
                @XmlEnumValue("fileDate") FILE_DATE,
                @XmlEnumValue("number") NUMBER,
                @XmlEnumValue("percent") PERCENT,
                @XmlEnumValue("numberDuration") NUMBER_DURATION;
            }

        }

        // Ordered list of patterns for parsing date input, each paired with the step it
        // represents.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "parsePattern"
        })
        @XmlRootElement(name = "dateParser", namespace = "http://dalteza.cz/schema/regional-settings")
        public static class DateParser {

            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private List<ParsePattern> parsePattern;

            /**
             * Gets the value of the parsePattern property. This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
             * This is why there is no set method for the parsePattern property.
             */
            public List<ParsePattern> getParsePattern() {
                if (parsePattern == null) {
                    parsePattern = new ArrayList<>();
                }
                return parsePattern;
            }

            // A date parse pattern as element text, with a duration attribute naming the span that
            // one parsed value covers.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "pattern"
            })
            public static class ParsePattern {

                @XmlValue
                private String pattern;

                @XmlAttribute(name = "duration")
                private DateDuration duration;

                public ParsePattern() {
                    // XML
                }

                public ParsePattern(String pattern, DateDuration duration) {
                    this.pattern = pattern;
                    this.duration = duration;
                }

                public String getPattern() {
                    return pattern;
                }

                // Translates the attribute into a java.time Period: oneDay gives one day and
                // oneMonth gives one calendar month, so LocalDate plus that Period moves from
                // January 31 to the last day of February. Switching on a null duration, as when
                // the attribute is absent, throws NullPointerException.
                public java.time.Period getDuration() {
                    Period period;
                    switch (duration) {
                    case ONE_DAY:
                        period = Period.ofDays(1);
                        break;
                    case ONE_MONTH:
                        period = Period.ofMonths(1);
                        break;
                    // Reached only by a DateDuration constant without its own case; both current
                    // constants are handled above, so a new constant needs a case here.
                    default:
                        throw new IncompatibleClassChangeError();
                    }
                    return period;
                }

                // XML literals for the duration attribute of a date parse pattern; value() returns
                // the literal.
                public enum DateDuration {
                    @XmlEnumValue("oneDay") ONE_DAY("oneDay"),
                    @XmlEnumValue("oneMonth") ONE_MONTH("oneMonth");

                    private final String value;

                    DateDuration(String v) {
                        value = v;
                    }

                    public String value() {
                        return value;
                    }

                    /**
                     * Linear, case-sensitive search over the constants, so "oneDay" matches while
                     * "OneDay" throws IllegalArgumentException carrying the rejected string.
                     */
                    public static DateDuration fromValue(String v) {
                        for (DateDuration c: DateDuration.values()) {
                            if (c.value.equals(v)) {
                                return c;
                            }
                        }
                        throw new IllegalArgumentException(v);
                    }
                }
            }
        }

        // Same structure as DateParser, but its patterns map to a time Duration instead of a
        // Period.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "parsePattern"
        })
        @XmlRootElement(name = "timeParser", namespace = "http://dalteza.cz/schema/regional-settings")
        public static class TimeParser {

            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private List<ParsePattern> parsePattern;

            /**
             * Gets the value of the parsePattern property. This accessor method returns a reference to the live list,
             * not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object.
             * This is why there is no set method for the parsePattern property.
             */
            public List<ParsePattern> getParsePattern() {
                if (parsePattern == null) {
                    parsePattern = new ArrayList<>();
                }
                return parsePattern;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "pattern"
            })
            public static class ParsePattern {

                @XmlValue
                private String pattern;

                @XmlAttribute(name = "duration")
                private TimeDuration duration;

                public ParsePattern() {
                }

                public ParsePattern(String pattern, TimeDuration duration) {
                    this.pattern = pattern;
                    this.duration = duration;
                }

                public String getPattern() {
                    return pattern;
                }

                // Maps the attribute to a fixed Duration; unset yields Duration.ZERO rather than
                // null, which is why the result can be marked Nonnull. The default branch is
                // reached only by a constant without its own case.
                @Nonnull
                public java.time.Duration getDuration() {
                    Duration duration;
                    switch (this.duration) {
                    case UNSET:
                        duration = Duration.ZERO;
                        break;
                    case ONE_HOUR:
                        duration = Duration.ofHours(1L);
                        break;
                    case ONE_MINUTE:
                        duration = Duration.ofMinutes(1L);
                        break;
                    case ONE_SECOND:
                        duration = Duration.ofSeconds(1L);
                        break;
                    default:
                        throw new IncompatibleClassChangeError();
                    }
                    return duration;
                }

                // XML literals for the duration attribute of a time parse pattern; fromValue
                // matches them exactly and throws IllegalArgumentException on anything else.
                @XmlType(name = "TimeDuration", namespace = "http://dalteza.cz/schema/regional-settings")
                public enum TimeDuration {
                    @XmlEnumValue("unset") UNSET("unset"),
                    @XmlEnumValue("oneSecond") ONE_SECOND("oneSecond"),
                    @XmlEnumValue("oneMinute") ONE_MINUTE("oneMinute"),
                    @XmlEnumValue("oneHour") ONE_HOUR("oneHour");

                    private final String value;

                    TimeDuration(String v) {
                        value = v;
                    }

                    public String value() {
                        return value;
                    }

                    public static TimeDuration fromValue(String v) {
                        for (TimeDuration c: TimeDuration.values()) {
                            if (c.value.equals(v)) {
                                return c;
                            }
                        }
                        throw new IllegalArgumentException(v);
                    }
                }
            }
        }

        /**
         * This bean helps to map between java.text.DecimalFormatSymbols and format XML definition.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "decimalSeparator",
            "groupingSeparator"
        })
        @XmlRootElement(name = "format", namespace = "http://dalteza.cz/schema/regional-settings")
        public static class DecimalFormatSymbolsCfg {

            // Only the first character is used when the symbols are built; null or empty means the
            // locale default, and for groupingSeparator it also disables grouping.
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings")
            private String decimalSeparator;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings")
            private String groupingSeparator;

            public String getDecimalSeparator() {
                return decimalSeparator;
            }

            public String getGroupingSeparator() {
                return groupingSeparator;
            }

        }

        // Only sunday and monday are accepted; fromValue throws IllegalArgumentException for any
        // other literal, including different letter case.
        @XmlType(name = "FirstDayOfWeek", namespace = "http://dalteza.cz/schema/regional-settings")
        public enum FirstDayOfWeek {
            @XmlEnumValue("sunday") SUNDAY("sunday"),
            @XmlEnumValue("monday") MONDAY("monday");
            private final String value;

            FirstDayOfWeek(String v) {
                value = v;
            }

            public String value() {
                return value;
            }

            public static FirstDayOfWeek fromValue(String v) {
                for (FirstDayOfWeek c: FirstDayOfWeek.values()) {
                    if (c.value.equals(v)) {
                        return c;
                    }
                }
                throw new IllegalArgumentException(v);
            }

        }

        // Holds the patterns read from the d3 element, one per D3PatternType.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "formatPattern"
        })
        @XmlRootElement(name = "d3", namespace = "http://dalteza.cz/schema/regional-settings")
        public static class D3 {

            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private List<FormatPattern> formatPattern;

            /**
             * Utility method which returns format pattern for given type.
             */
            public FormatPattern getFormatPattern(@Nonnull FormatPattern.D3PatternType type) {
                // Returns the whole FormatPattern object rather than its text; type.equals
                // tolerates an entry whose type attribute is missing, and a type with no entry
                // throws IllegalStateException.
                return formatPattern.stream()
                    .filter((pattern) -> type.equals(pattern.getType()))
                    .findFirst()
                    .orElseThrow(IllegalStateException::new);
            }

            // A d3 pattern as element text, tagged by a type attribute naming a time unit.
            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "", propOrder = {
                "pattern"
            })
            public static class FormatPattern {

                @XmlValue
                private String pattern;

                @XmlAttribute(name = "type")
                private D3PatternType type;

                public FormatPattern() {
                }

                public FormatPattern(String pattern, D3PatternType type) {
                    this.pattern = pattern;
                    this.type = type;
                }

                /**
                 * Gets the value of the pattern property.
                 */
                public String getPattern() {
                    return pattern;
                }

                /**
                 * Gets the value of the type property.
                 */
                public D3PatternType getType() {
                    return type;
                }

                // Time units from millisecond up to year, each bound to its lowercase literal;
                // fromValue performs the exact reverse lookup.
                public enum D3PatternType {
                    @XmlEnumValue("millisecond") MILLISECOND("millisecond"),
                    @XmlEnumValue("second") SECOND("second"),
                    @XmlEnumValue("minute") MINUTE("minute"),
                    @XmlEnumValue("hour") HOUR("hour"),
                    @XmlEnumValue("day") DAY("day"),
                    @XmlEnumValue("week") WEEK("week"),
                    @XmlEnumValue("month") MONTH("month"),
                    @XmlEnumValue("year") YEAR("year");

                    private final String value;

                    D3PatternType(String v) {
                        value = v;
                    }

                    public String value() {
                        return value;
                    }

                    public static D3PatternType fromValue(String v) {
                        for (D3PatternType c: D3PatternType.values()) {
                            if (c.value.equals(v)) {
                                return c;
                            }
                        }
                        throw new IllegalArgumentException(v);
                    }
                }
            }
        }

        // Plain text values read verbatim from the symbols element; every child is required, and
        // the getters return the strings unchanged, with no fallback when one is missing.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "undefined",
            "notANumber",
            "booleanTrue",
            "booleanFalse",
            "days",
            "hours",
            "minutes",
            "minutesShort",
            "seconds",
            "normoHour",
            "quantity"
        })
        @XmlRootElement(name = "symbols", namespace = "http://dalteza.cz/schema/regional-settings")
        public static class Symbols {

            // Each field keeps its element's text content exactly as written in the XML, including
            // any surrounding whitespace.
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String undefined;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String notANumber;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String booleanTrue;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String booleanFalse;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String days;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String hours;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String minutes;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String minutesShort;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String seconds;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String normoHour;
            @XmlElement(namespace = "http://dalteza.cz/schema/regional-settings", required = true)
            private String quantity;

            public String getUndefined() {
                return undefined;
            }

            public String getNotANumber() {
                return notANumber;
            }

            public String getBooleanTrue() {
                return booleanTrue;
            }

            public String getBooleanFalse() {
                return booleanFalse;
            }

            public String getDays() {
                return days;
            }

            public String getHours() {
                return hours;
            }

            public String getMinutes() {
                return minutes;
            }

            public String getMinutesShort() {
                return minutesShort;
            }

            public String getSeconds() {
                return seconds;
            }

            public String getNormoHour() {
                return normoHour;
            }

            public String getQuantity() {
                return quantity;
            }

        }

    }

}
