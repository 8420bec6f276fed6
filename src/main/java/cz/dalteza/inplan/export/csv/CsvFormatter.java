/*
 * Converts numbers, percentages, dates, times and datetimes to and from CSV cell text, using
 * separators, fraction digits and date patterns fixed once in the constructor. The constructor
 * puts one shared DecimalFormatSymbols into three DecimalFormats. It translates each date-style
 * pattern through toDtf into a lenient DateTimeFormatter. Number parsing requires the whole string
 * to be consumed, while date parsing goes through parse0 and reports partial consumption in a
 * DateParsingResult instead of failing. With zeroDateAsNull, an all-zero rendering of the date or
 * datetime pattern is recognised as a null value before the formatter is tried.
 */
package cz.dalteza.inplan.export.csv;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Utility for storing, formatting and parsing objects in CSV table.
 *
 * <br/>
 * Date and time parsing is always lenient.
 */
public class CsvFormatter {

	private final DecimalFormat numberFormat;
	private final DecimalFormat bigNumberFormat;
	private final DateTimeFormatter dateFormatter;
	private final DateTimeFormatter timeFormatter;
	private final DateTimeFormatter datetimeFormatter;
	private final NumberFormat percentFormat;
	private final String dateFormatStr;
	private final String timeFormatStr;
	private final String datetimeFormatStr;
	private final boolean zeroDateAsNull;
	private final String nullDateStr;
	private final String nullDatetimeStr;

	public CsvFormatter(char decimalSeparator, String thousandsSeparator, int fractionalDigits, String dateFormat, String timeFormat,
			String datetimeFormat, boolean useUnicodeSymbols, boolean zeroDateAsNull) {
		// A null or empty separator turns grouping off in both number formats; of a longer
		// separator only the first character is used.
		boolean thousandsSeparated = !Strings.isNullOrEmpty(thousandsSeparator);
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setDecimalSeparator(decimalSeparator);
		if (thousandsSeparated) {
			symbols.setGroupingSeparator(thousandsSeparator.charAt(0));
		}
		if (!useUnicodeSymbols) {
			symbols.setInfinity("Inf");
			symbols.setNaN("NaN");
		}
		// A negative fractionalDigits means no limit on fraction digits; with 2, the value 3.14159
		// formats as "3.14".
		int maxFd = fractionalDigits < 0 ? Integer.MAX_VALUE : fractionalDigits;

		this.numberFormat = new DecimalFormat();
		this.numberFormat.setDecimalFormatSymbols(symbols);
		this.numberFormat.setMaximumFractionDigits(maxFd);
		this.numberFormat.setGroupingUsed(thousandsSeparated);

		this.bigNumberFormat = new DecimalFormat();
		this.bigNumberFormat.setDecimalFormatSymbols(symbols);
		this.bigNumberFormat.setMaximumFractionDigits(maxFd);
		this.bigNumberFormat.setGroupingUsed(thousandsSeparated);
		// This makes parse return BigDecimal, which parseBigDecimal relies on for its cast;
		// numberFormat instead returns Long or Double.
		this.bigNumberFormat.setParseBigDecimal(true);
		// The quoted '%' is a literal suffix, so no automatic scaling by 100 happens here; at
		// least one fraction digit is kept, so 12 formats as "12.0 %" with '.' as separator.
		this.percentFormat = new DecimalFormat("#.# '%'", symbols);
		this.percentFormat.setMaximumFractionDigits(maxFd);
		this.percentFormat.setMinimumFractionDigits(1);

		this.dateFormatStr = dateFormat;
		this.dateFormatter = createFormatter(dateFormat);
		this.timeFormatStr = timeFormat;
		this.timeFormatter = createFormatter(timeFormat);
		this.datetimeFormatStr = datetimeFormat;
		this.datetimeFormatter = createFormatter(datetimeFormat);
		// For example, the pattern "dd.MM.yyyy" gives "00.00.0000", which parseDate then reports
		// as a null date.
		if (zeroDateAsNull) {
			//every word character of the pattern becomes a zero
			this.nullDateStr = dateFormatStr.replaceAll("\\w", "0");
			this.nullDatetimeStr = datetimeFormatStr.replaceAll("\\w", "0");
		} else {
			this.nullDateStr = null;
			this.nullDatetimeStr = null;
		}
		this.zeroDateAsNull = zeroDateAsNull;
	}

	private static DateTimeFormatter createFormatter(String sdfPattern) {
		DateTimeFormatterBuilder b = new DateTimeFormatterBuilder();
		// Called before appendPattern so that lenient parsing applies to every field of the
		// pattern.
		b.parseLenient();
		b.appendPattern(toDtf(sdfPattern));
		return b.toFormatter();
	}

	/**
	 * Conversion to format supported in {@link DateTimeFormatterBuilder}
	 */
	@VisibleForTesting
	static String toDtf(String sdfPattern) {
		// Rebuilds the quoting while copying. Quoted source text stays quoted, every unquoted
		// non-letter is wrapped in quotes, and adjacent non-letters share one quoted run; for
		// example "dd.MM.yyyy 'at' HH" becomes "dd'.'MM'.'yyyy' at 'HH".
		int n = sdfPattern.length();
		StringBuilder sb = new StringBuilder(n);
		boolean inSrcEsc = false; //source string escape (char literal)
		boolean inTgtEsc = false; //target string escape (char literal)
		char ch;
		for (int i = 0; i < n; i++) {
			ch = sdfPattern.charAt(i);
			if (ch == '\'') {
				// Two quotes in a row are a literal quote in both syntaxes, so they are copied as
				// they are and do not toggle the source escape.
				if (i + 1 < n && sdfPattern.charAt(i + 1) == '\'') { //peek and avoid escape
					i++;
					sb.append("''");
					continue;
				} else {
					inSrcEsc = !inSrcEsc;
				}
			} else {
				//quote source literals and non-letter characters in the target pattern
				if (inSrcEsc) { //in escapement
					if (!inTgtEsc) {
						inTgtEsc = true;
						sb.append('\'');
					}
				} else {
					// Outside source quotes, a non-letter opens a target quote and a letter closes
					// one; otherwise the current quoting state continues.
					if (Character.isLetter(ch) == inTgtEsc) {
						inTgtEsc = !inTgtEsc;
						sb.append('\'');
					}
				}
				sb.append(ch);
			}
		}
		// Closes a run left open at the end, such as a trailing '.'.
		if (inTgtEsc) {
			sb.append('\''); //close
		}
		return sb.toString();
	}

	public String formatNumber(double value) {
		return this.numberFormat.format(value);
	}

	public String formatNumber(float value) {
		return this.numberFormat.format(value); //same as double
	}

	public String formatNumber(BigDecimal value) {
		return this.numberFormat.format(value);
	}

	public String formatPercent(double value) {
		// Scales a fraction to percent, so 0.125 becomes "12.5 %".
		return this.percentFormat.format(value * 100d);
	}

	public String formatDate(LocalDate date) {
		return date.format(this.dateFormatter);
	}

	public String formatDatetime(LocalDateTime dt) {
		return dt.format(this.datetimeFormatter);
	}

	public String formatTime(LocalTime time) {
		return time.format(this.timeFormatter);
	}

	/*
	 * Parsing
	 */
	
	/**
	 * The whole input string must be parsed.
	 * 
	 * @param csvValue value string
	 * @return parsed value
	 * @throws ParseException on parsing error
	 */
	@Nonnull
	public Number parseNumber(String csvValue) throws ParseException {
		if (csvValue.isEmpty()) {
			throw new ParseException("Empty input string", 0);
		}
		ParsePosition pp = new ParsePosition(0);
		Number res = this.numberFormat.parse(csvValue, pp);
		// An index still at 0 means nothing was recognised and res is null, so throwing here keeps
		// the @Nonnull result.
		if (pp.getIndex() == 0) {
			throw new ParseException("Invalid input \"" + csvValue + "\"", pp.getIndex());
		}
		// Trailing text is rejected; for example "12abc" stops at index 2, which becomes the error
		// offset.
		if (pp.getIndex() != csvValue.length()) {
			throw new ParseException("Cannot parse entire input string \"" + csvValue + "\"", pp.getIndex());
		}
		return res;
	}
	
	public BigDecimal parseBigDecimal(String csvValue) throws ParseException {
		if (csvValue.isEmpty()) {
			throw new ParseException("Empty input string", 0);
		}
		ParsePosition pp = new ParsePosition(0);
		BigDecimal res = (BigDecimal)this.bigNumberFormat.parse(csvValue, pp);
		if (pp.getIndex() == 0) {
			throw new ParseException("Invalid input \"" + csvValue + "\"", pp.getIndex());
		}
		if (pp.getIndex() != csvValue.length()) {
			throw new ParseException("Cannot parse entire input string \"" + csvValue + "\"", pp.getIndex());
		}
		return res;
	}
	
	/** 
	 * Simple wrapper to provide extra parsing information. */
	public static class DateParsingResult<T extends Temporal> {
		/**
		 * Null when the input matched the all-zero date text.
		 */
		private final T temporal;
		/**
		 * True when the parser consumed the whole text after the whitespace reduction in parse0.
		 */
		private final boolean wholeTextParsed;
		private final String formatStr;
		private DateParsingResult(T temporal, boolean wholeTextParsed, String formatStr) {
			this.temporal = temporal;
			this.wholeTextParsed = wholeTextParsed;
			this.formatStr = formatStr;
		}
		public T getTemporal() {
			return temporal;
		}
		/** @see ParsePosition#getIndex() */
		public boolean isWholeTextParsed() {
			return wholeTextParsed;
		}
		public String getFormatString() {
			return formatStr;
		}
	}
	
	public DateParsingResult<LocalDate> parseDate(String csvValue) throws ParseException {
		// Uses startsWith, so "00.00.0000 12:00" also yields a null date, with wholeTextParsed
		// false; nullDateStr is read only when zeroDateAsNull is set.
		if (zeroDateAsNull && csvValue.startsWith(nullDateStr)) {
			return new DateParsingResult<>(null, csvValue.length() == nullDateStr.length(), dateFormatStr);
		}
		return parse0(this.dateFormatter, this.dateFormatStr, csvValue, LocalDate::from);
	}
	
	/**
	 * Times have no all-zero shortcut.
	 */
	public DateParsingResult<LocalTime> parseTime(String csvValue) throws ParseException {
		return parse0(this.timeFormatter, this.timeFormatStr, csvValue, LocalTime::from);
	}
	
	public DateParsingResult<LocalDateTime> parseDatetime(String csvValue) throws ParseException {
		if (zeroDateAsNull && csvValue.startsWith(nullDatetimeStr)) {
			return new DateParsingResult<>(null, csvValue.length() == nullDatetimeStr.length(), datetimeFormatStr);
		}
		return parse0(this.datetimeFormatter, this.datetimeFormatStr, csvValue, LocalDateTime::from);
	}
	
	/**
	 * Matches a dot followed by any run of whitespace.
	 */
	private static final Pattern DT_SPACE_REDUCTION = Pattern.compile("([.])\\s+");

	private static <T extends Temporal> DateParsingResult<T> parse0(@Nonnull DateTimeFormatter formatter, String formatStr, @Nonnull String value, Function<TemporalAccessor, T> f)
			throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		try {
			//remove whitespace after dots, e.g. "2. 3." -> "2.3."
			String val = DT_SPACE_REDUCTION.matcher(value).replaceAll("$1");
			// Parsing with a ParsePosition stops at the first unmatched character instead of
			// requiring the full text, so completeness is judged against val, not the original
			// value.
			TemporalAccessor ta = formatter.parse(val, pos);
			return new DateParsingResult<>(f.apply(ta), pos.getIndex() >= val.length(), formatStr);
		} catch (DateTimeParseException | IndexOutOfBoundsException e) {
			throw new ParseException("Unparseable date \"" + value + "\" by format \"" + formatStr + "\"", pos.getErrorIndex());
		}
	}

	public Number parsePercent(String csvValue) throws ParseException {
		// The reverse of formatPercent, so "12.5 %" gives 0.125; unlike parseNumber, trailing text
		// is not checked.
		return this.percentFormat.parse(csvValue).doubleValue() / 100d;
	}
}
