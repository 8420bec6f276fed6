/*
 * Holds the delimiter, record separator, quote character and decimal precision of one CSV dialect,
 * and builds fresh format objects from them on each call, so every loader or writer owns its own
 * instances. dllSettings and stdSettings are the two prepared dialects, and
 * withMaxFractionalDigits copies one with another precision. Text is always UTF-8.
 */
package cz.dalteza.inplan.tab.csv;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import org.apache.commons.csv.CSVFormat;

public class CsvSettings {
    private final char separatorChar;
    private final String recordSeparator;
    private final Character quoteChar;
    private final int maxFractionalDigits;

    private CsvSettings(char separatorChar, String recordSeparator,
                        Character quoteChar,
                        int maxFractionalDigits) {
        this.separatorChar = separatorChar;
        this.recordSeparator = recordSeparator;
        this.quoteChar = quoteChar;
        this.maxFractionalDigits = maxFractionalDigits;
    }

    public Charset getCharset() {
        return StandardCharsets.UTF_8;
    }

    /**
     * The pattern #.# drops a zero fraction and the digit limit caps the rest: with 4 digits, 2.0
     * prints as 2 and 3.14159 as 3.1416. Symbols other than the decimal point come from the
     * default locale.
     */
    public DecimalFormat getNumberFormat() {
        char decimalSeparator = '.'; // MUST use decimal point for CSVs

        DecimalFormat numFormat = new DecimalFormat("#.#");
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        symbols.setDecimalSeparator(decimalSeparator);
        numFormat.setDecimalFormatSymbols(symbols);
        numFormat.setMaximumFractionDigits(maxFractionalDigits);

        return numFormat;
    }


    public DateFormat getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * newFormat sets only the delimiter, so no header handling is configured and the header row
     * reaches CsvLoader as an ordinary record; the record separator is used when printing.
     */
    CSVFormat getCsvFormat() {
        return CSVFormat.newFormat(separatorChar)
                .withRecordSeparator(recordSeparator)
                .withQuote(quoteChar);
    }

    public CsvSettings withMaxFractionalDigits(int maxFractionalDigits) {
        return new CsvSettings(separatorChar, recordSeparator, quoteChar,
                maxFractionalDigits);
    }

    public static CsvSettings dllSettings() {
        // A null quote character turns quoting off.
        return new CsvSettings('|', "\r\n", null, 4);

    }
    public static CsvSettings stdSettings() {
        return new CsvSettings(',', "\n", '"', 4);
    }

}
