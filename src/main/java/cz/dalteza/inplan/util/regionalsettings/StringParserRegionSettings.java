/*
 * Builds, from one region, the number formats and the lists of date and time parsers used when
 * parsing text. Four Excel-oriented decimal formats come from fixed patterns, not from the region
 * configuration, and rely on region.createDecimalFormat for the region-specific parts. The date
 * and time parser lists are built from the region's configured parse patterns. Everything is built
 * once in the constructor and only returned by getters.
 */
package cz.dalteza.inplan.util.regionalsettings;

import cz.dalteza.inplan.util.StringParser;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * Settings for {@link StringParser StringParser class}. These settings are initialized from region configuration
 * and are used when parsing text, date, etc.
 */
public class StringParserRegionSettings {
    private final DecimalFormat excelDefaultDecimalNumberFormat;
    private final DecimalFormat excelDefaultWholeNumberFormat;
    private final DecimalFormat excelFormattedDecimalNumberFormat;
    private final DecimalFormat excelFormattedWholeNumberFormat;
    private final List<StringParser.DtParser> fuzzyDateParsers;
    private final List<StringParser.DtParser> fuzzyTimeParsers;    
    
    public StringParserRegionSettings(XmlRegionalSettings.Region region) {
        // The "default" pair has no grouping separator, while the "formatted" pair adds grouping.
        // Both decimal patterns allow up to ten fraction digits; the whole-number patterns allow
        // none.
        excelDefaultDecimalNumberFormat =  region.createDecimalFormat("#.##########");
        excelDefaultWholeNumberFormat = region.createDecimalFormat("#");
        // The 0 before the decimal point forces at least one integer digit, which "#.##########"
        // does not.
        excelFormattedDecimalNumberFormat = region.createDecimalFormat("#,##0.##########");
        excelFormattedWholeNumberFormat = region.createDecimalFormat("#,###");
        fuzzyDateParsers = createDateParsers(region);
        fuzzyTimeParsers = createTimeParsers(region);                
    }
    
    private List<StringParser.DtParser> createDateParsers(XmlRegionalSettings.Region region) {
        Locale locale = region.getLocale();
        // One `DtParser` per configured parse pattern, kept in configuration order and all sharing
        // the region locale. Stream.toList returns an unmodifiable list.
        return region.getDateParser().getParsePattern().stream()
                .map(parsePattern -> new StringParser.DtParser(parsePattern.getPattern(), locale, parsePattern.getDuration()))
                .toList();
    }
    
    private List<StringParser.DtParser> createTimeParsers(XmlRegionalSettings.Region region) {
        Locale locale = region.getLocale();
        // Same mapping as createDateParsers, but it reads the region's time parser entries.
        return region.getTimeParser().getParsePattern().stream()
                .map(parsePattern -> new StringParser.DtParser(parsePattern.getPattern(), locale, parsePattern.getDuration()))
                .toList();
    }
    
    public DecimalFormat getExcelDefaultDecimalNumberFormat() { return excelDefaultDecimalNumberFormat; }
    public DecimalFormat getExcelDefaultWholeNumberFormat() { return excelDefaultWholeNumberFormat; }
    public DecimalFormat getExcelFormattedDecimalNumberFormat() { return excelFormattedDecimalNumberFormat; }
    public DecimalFormat getExcelFormattedWholeNumberFormat() { return excelFormattedWholeNumberFormat; }
    public List<StringParser.DtParser> getFuzzyDateParsers() { return fuzzyDateParsers; }
    public List<StringParser.DtParser> getFuzzyTimeParsers() { return fuzzyTimeParsers; }    
}
