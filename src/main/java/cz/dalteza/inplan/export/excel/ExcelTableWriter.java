/*
 * Writes report tables into an Excel workbook, either streaming xlsx (SXSSF) or legacy xls (HSSF),
 * and saves it to an output stream. Callers drive it as a cursor: newSheet starts a sheet, newRow
 * starts a row, and each newXxxCell call appends one cell at the next column. addLink,
 * addDescription and addStatisticsFormula then act on that last cell. Cell styles and colored
 * fonts are cached by type and color strings, so repeated cells reuse the same workbook objects.
 * Column widths are auto-sized once per sheet, at the hundredth row or when the next sheet starts
 * or the writer closes, and closeWriter saves the workbook.
 */
package cz.dalteza.inplan.export.excel;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.export.TableWriter;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.html.CssColorParser;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.IndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

public class ExcelTableWriter extends TableWriter {

	/**
	 * (1 << 16) - 1 = 65535 rows per xls sheet; newRow refuses rows past this count.
	 */
	public static final int XLS_ROW_LIMIT = (1 << 16) - 1;
	/**
	 * 1 << 20 = 1,048,576 rows per xlsx sheet.
	 */
	private static final int XLSX_ROW_LIMIT = 1 << 20;

	/**
	 * Per-sheet cap on hyperlinks; addLink silently skips links beyond it.
	 */
	private static final int HYPERLINK_LIMIT = 65530;
	/**
	 * Cap on comments for the whole writer, since commentCount is never reset by newSheet.
	 */
	private static final int COMMENTS_LIMIT = 10 * 1000;

	/**
	 * Converts millisecond durations to hours, e.g. 5,400,000 ms / 3,600,000 = 1.5.
	 */
	private static final double MS_PER_HOUR = 3600 * 1000;
	/**
	 * 86,400,000 ms per day, the divisor for day durations.
	 */
	private static final double MS_PER_DAY = MS_PER_HOUR * 24;
	/**
	 * Buffer size of the stream opened by the File constructor.
	 */
	private static final int WRITER_BUFFER = 32 * 1024;

	/** Number of rows written on a sheet before the columns are auto-sized and width tracking stops. */
	private static final int WIDTH_TRACK_ROWS = 100;

	/**
	 * Either an SXSSFWorkbook or an HSSFWorkbook; several methods branch or cast on its runtime
	 * type.
	 */
	private final Workbook book;
	/**
	 * True only when this writer opened the stream itself; closeWriter closes output only then.
	 */
	private final boolean shouldClose;
	private final OutputStream output;
	/**
	 * Row cap for the chosen format, checked by newRow.
	 */
	private final int rowLimit;

	/**
	 * Cursor state: the current sheet, row and last created cell, which the link, comment and
	 * formula methods modify.
	 */
	private Sheet sheet;
	/**
	 * Created once per sheet in newSheet; every cell comment on that sheet is created through it.
	 */
	private Drawing<?> drawingPatriarch;
	private Row row;
	private Cell cell;

	/** The number of rows created on the current sheet. See {@link #newRow()}. */
	private int rowNo;

	/** The index of the next cell in the current row. See {@link #newRow()}. */
	private int cellNo;

	/** The maximum cell number used. See {@link #newRow()}. */
	private int maxCellNo;

	/**
	 * True when the current sheet needs no auto-sizing; starting as true makes the first
	 * newSheet's autosizeCells call a no-op.
	 */
	private boolean autosized;
	/**
	 * Links on the current sheet; it keeps counting past the cap so the limit is logged only once.
	 */
	private int linksOnSheet;
	/**
	 * Comments across all sheets.
	 */
	private int commentCount;

	/** Fonts created for (html) color strings. */
	private final Map<String, Font> cellColoredFonts = Maps.newHashMap();
	/**
	 * Shared factory for data formats, hyperlinks, rich text and comment anchors.
	 */
	private final CreationHelper creationHelper;

	/** Maps {@link CellStyleInfo} to created styles for comfortable caching, see {@link #createCachedCellStyle}
	 * and {@link #getCellStyle}. */
	private final Map<CellStyleInfo, CellStyle> cellStylesCache = Maps.newHashMap();

	/**
	 * One font shared by every monospace comment.
	 */
	private final Font monospaceFont;

	public ExcelTableWriter(File outputFile, boolean useXmlFormat) throws FileNotFoundException {
		// A file target gets its own buffered stream, which this writer owns and closes.
		this(new BufferedOutputStream(new FileOutputStream(outputFile),
				WRITER_BUFFER), useXmlFormat, true);
	}

	public ExcelTableWriter(OutputStream output, boolean useXmlFormat) {
		// The caller keeps ownership of a supplied stream; closeWriter only flushes it.
		this(output, useXmlFormat, false);
	}

	/**
	 * Private constructor
	 */
	private ExcelTableWriter(OutputStream output, boolean useXmlFormat,
			boolean shouldClose) {
		this.shouldClose = shouldClose;
		this.output = Preconditions.checkNotNull(output);
		// SXSSF keeps only a window of rows in memory and spills the rest to temporary files,
		// which closeWriter disposes.
		book = useXmlFormat ? new SXSSFWorkbook() : new HSSFWorkbook();
		rowLimit = useXmlFormat ? XLSX_ROW_LIMIT : XLS_ROW_LIMIT;
		log.info("Excel table writer created with workbook: "
				+ book.getClass().getSimpleName());
		creationHelper = book.getCreationHelper();
		// Must follow the creationHelper assignment, since creating styles uses it for data
		// formats.
		initDefaultCellStyles();

		// Sheet stays null until newSheet, so newRow fails its null check if called first.
		sheet = null;
		rowNo = 0;
		cellNo = 0;
		// -1 makes the auto-size loop run zero times while no cell exists.
		maxCellNo = -1;
		row = null;
		cell = null;
		autosized = true;

		monospaceFont = createMonospaceFont();
	}

	private Font createMonospaceFont() {
		Font font = book.createFont();
		font.setFontName("Courier");
		font.setFontHeightInPoints((short) 8);
		return font;
	}

	/**
	 * @return new cell style of given type, which it also adds to {@link #cellStylesCache}
	 */
	private CellStyle createCachedCellStyle(CellStyleInfo.Type type, String bkgColor, String txtColor) {
		CellStyle style = book.createCellStyle();
		// Each type gets its own number format; TEXT falls to the default branch and keeps the
		// general format.
		switch (type) {
		case FLOAT:
			// Shows up to two decimals with grouping, e.g. 1234.567 displays as 1,234.57.
			style.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0.##"));
			break;
		case DATETIME:
			// Day.month.year order, e.g. 5.3.24 13:07:09.
			style.setDataFormat(creationHelper.createDataFormat().getFormat("d.m.yy h:mm:ss"));
			break;
		case DATE:
			style.setDataFormat(creationHelper.createDataFormat().getFormat("d.m.yy"));
			break;
		case TIME:
			style.setDataFormat(creationHelper.createDataFormat().getFormat("h:mm:ss"));
			break;
		case DURATION_HOUR:
			// The quoted suffix is literal text; 1234 displays as 1,234 h while the stored number
			// is unchanged.
			style.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0\" h\""));
			break;
		case NORMOHOUR:
			style.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0\" Nh\""));
			break;
		case DURATION_DAY:
			style.setDataFormat(creationHelper.createDataFormat().getFormat("#,##0\" d\""));
			break;
		case PERCENT:
			// Excel multiplies by 100 for display, so values are fractions: 0.125 shows as 12.50%.
			style.setDataFormat(creationHelper.createDataFormat().getFormat("0.00%"));
			break;
		case HEADER:
			Font headerFont = book.createFont();
			headerFont.setBold(true);
			style.setFont(headerFont);
			style.setLocked(true);
			break;
		case HYPERLINK:
			Font hyperlinkFont = book.createFont();
			hyperlinkFont.setFontHeightInPoints((short) 10);
			hyperlinkFont.setUnderline(Font.U_SINGLE);
			hyperlinkFont.setColor(IndexedColors.BLUE.getIndex());
			style.setFont(hyperlinkFont);
			break;
		case INTEGER:
			style.setDataFormat(creationHelper.createDataFormat().getFormat("0"));
			break;
		default:
			break;
		}

		// Background fills apply only to XSSF styles; for xls the background string is ignored,
		// though it still forms part of the cache key.
		if (!Strings.isNullOrEmpty(bkgColor)) {
			if (style instanceof XSSFCellStyle) {
				java.awt.Color color = CssColorParser.toColor(bkgColor);
				// A color string the parser cannot read leaves the style unfilled.
				if (color != null) {
					style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
					((XSSFCellStyle) style).setFillForegroundColor(new XSSFColor(color, ((SXSSFWorkbook) book)
							.getXSSFWorkbook().getStylesSource().getIndexedColors()));
				}
			}
		}

		if (!Strings.isNullOrEmpty(txtColor)) {
			// The font comes from cellColoredFonts, so styles with equal text colors share one
			// font.
			Font font = getCellFont(txtColor);
			if (font != null) {
				style.setFont(font);
			}
		}

		// The key holds the exact strings, so "red" and "#ff0000" produce separate styles.
		cellStylesCache.put(new CellStyleInfo(type, bkgColor, txtColor), style);

		return style;
	}

	private void initDefaultCellStyles() {
		// Styles with no colors are created up front for every type except TEXT.
		createCachedCellStyle(CellStyleInfo.Type.FLOAT, null, null);
		createCachedCellStyle(CellStyleInfo.Type.DATETIME, null, null);
		createCachedCellStyle(CellStyleInfo.Type.DATE, null, null);
		createCachedCellStyle(CellStyleInfo.Type.TIME, null, null);
		createCachedCellStyle(CellStyleInfo.Type.DURATION_HOUR, null, null);
		createCachedCellStyle(CellStyleInfo.Type.DURATION_DAY, null, null);
		createCachedCellStyle(CellStyleInfo.Type.NORMOHOUR, null, null);
		createCachedCellStyle(CellStyleInfo.Type.PERCENT, null, null);
		createCachedCellStyle(CellStyleInfo.Type.HEADER, null, null);
		createCachedCellStyle(CellStyleInfo.Type.HYPERLINK, null, null);
		createCachedCellStyle(CellStyleInfo.Type.INTEGER, null, null);
	}

	/**
	 * @return new or cached cell style for given type and props
	 */
	private CellStyle getCellStyle(CellStyleInfo.Type type, @Nullable CellProperties props) {
		// Null props means no background or text color.
		String bckgColor = props == null ? null : props.bckgColor;
		String txtColor = props == null ? null : props.txtColor;

		CellStyleInfo styleInfo = new CellStyleInfo(type, bckgColor, txtColor);
		CellStyle style = cellStylesCache.get(styleInfo);
		if (style != null) {
			return style;
		}

		style = createCachedCellStyle(type, bckgColor, txtColor);
		cellStylesCache.put(styleInfo, style);
		return style;
	}

	/**
	 * Cache key for styles; two keys are equal when type and both color strings match, with null
	 * equal to null.
	 */
	private static class CellStyleInfo {

		String bckgColor;
		String txtColor;
		Type type;

		CellStyleInfo(Type type, String bckgColor, String txtColor) {
			this.bckgColor = bckgColor;
			this.txtColor = txtColor;
			this.type = type;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CellStyleInfo)) return false;

			CellStyleInfo that = (CellStyleInfo) o;

			return Objects.equals(bckgColor, that.bckgColor) && Objects.equals(txtColor, that.txtColor)
					&& type == that.type;
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields equals compares, so equal keys land in the same bucket.
			int result = bckgColor != null ? bckgColor.hashCode() : 0;
			result = 31 * result + (txtColor != null ? txtColor.hashCode() : 0);
			result = 31 * result + type.hashCode();
			return result;
		}

		public enum Type {
			TEXT,
			FLOAT,
			DATETIME,
			DATE,
			TIME,
			DURATION_HOUR,
			DURATION_DAY,
			NORMOHOUR,
			PERCENT,
			HEADER,
			HYPERLINK,
			INTEGER
		}
	}

	public static String getSafeSheetName(String tableName) {
		// replaces characters not allowed in sheet names and trims the name to 31 characters
		Pattern pattern = Pattern.compile("[:/\\\\*?\\[\\]]+");
		Matcher matcher = pattern.matcher(tableName);
		String result = matcher.replaceAll("_");
		// Each run of forbidden characters becomes one underscore, e.g. "Q1/Q2??" becomes
		// "Q1_Q2_", then names longer than 31 characters are cut.
		return result.substring(0, Math.min(result.length(), 31));
	}

	@Override
	public void newSheet(String title) {
		// Auto-sizes the previous sheet before its cursor state and maxCellNo are reset.
		autosizeCells();
		rowNo = 0;
		cellNo = 0;
		maxCellNo = -1;
		row = null;
		cell = null;
		autosized = false;
		linksOnSheet = 0;
		// A null title lets POI assign its default sheet name.
		if (title == null) {
			sheet = book.createSheet();
		}
		else {
			sheet = book.createSheet(getSafeSheetName(title));
		}

		// SXSSF flushes rows to disk, so column widths must be tracked while rows are still in
		// memory.
		if (sheet instanceof SXSSFSheet) {
			((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
		}

		drawingPatriarch = sheet.createDrawingPatriarch();
	}

	@Override
	public boolean newRow() {
		Preconditions.checkNotNull(sheet);
		// Past the cap, row becomes null so any further cell call fails in newCell; callers must
		// check the return value. For xls, row indexes 0 to 65534 succeed.
		if (rowNo >= rowLimit) {
			row = null;
			return false;
		}
		// With 100 rows created, widths are fixed from them and tracking stops; later, wider rows
		// do not change widths.
		if (rowNo == WIDTH_TRACK_ROWS) {
			autosizeCells();
		}
		// Post-increment: the new row's index equals the count of rows before it.
		row = sheet.createRow(rowNo++);
		cellNo = 0;
		return true;
	}

	private void newCell(CellStyle style) {
		// Requires a row from a newRow call that returned true.
		Preconditions.checkNotNull(row);
		// The widest column index over all rows of the sheet, used by autosizeCells.
		maxCellNo = Math.max(maxCellNo, cellNo);
		cell = row.createCell(cellNo++);
		if (style != null) {
			cell.setCellStyle(style);
		}
	}

	@Override
	public void newHeaderCell(String title) {
		// A null title still advances one column, leaving an unstyled empty cell.
		if (title == null) {
			newEmptyCell(null);
		}
		else {
			newCell(getCellStyle(CellStyleInfo.Type.HEADER, null));
			cell.setCellValue(title);
		}
	}

	@Override
	public void newStringCell(String value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		}
		else {
			newCell(getCellStyle(CellStyleInfo.Type.TEXT, props));
			// HTML markup is stripped before the text is stored.
			cell.setCellValue(ReportUtilities.stripHtml(value));
		}
	}

	private Font getCellFont(String color) {
		if (Strings.isNullOrEmpty(color)) {
			return null;
		}
		else if (cellColoredFonts.containsKey(color)) {
			return cellColoredFonts.get(color);
		}

		// Unparseable colors return null uncached, so they are parsed again on each call.
		java.awt.Color cellColor = CssColorParser.toColor(color);
		if (cellColor != null) {
			Font font = book.createFont();
			font.setFontHeightInPoints((short) 10);

			// XSSF fonts take the RGB color directly.
			if (book instanceof SXSSFWorkbook) {
				SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) book;
				IndexedColorMap indexedColors = sxssfWorkbook.getXSSFWorkbook().getStylesSource()
						.getIndexedColors();
				((XSSFFont) font).setColor(new XSSFColor(cellColor, indexedColors));
			}
			else {
				// xls fonts use a palette index: an exact palette match first, else the closest
				// palette color.
				HSSFWorkbook hssfWorkbook = (HSSFWorkbook) book;
				HSSFColor hssfColor = hssfWorkbook.getCustomPalette().findColor((byte) cellColor.getRed(),
						(byte) cellColor.getGreen(), (byte) cellColor.getBlue());
				if (hssfColor == null) {
					hssfColor = hssfWorkbook.getCustomPalette().findSimilarColor((byte) cellColor.getRed(),
							(byte) cellColor.getGreen(), (byte) cellColor.getBlue());
				}
				font.setColor(hssfColor.getIndex());
			}
			cellColoredFonts.put(color, font);
			return font;
		}

		return null;
	}

	@Override
	public void newDateCell(Long date, CellProperties props) {
		newDtCell(date, CellStyleInfo.Type.DATE, props);
	}

	@Override
	public void newDatetimeCell(Long date, CellProperties props) {
		newDtCell(date, CellStyleInfo.Type.DATETIME, props);
	}

	@Override
	public void newTimeCell(Long date, CellProperties props) {
		newDtCell(date, CellStyleInfo.Type.TIME, props);
	}

	private void newDtCell(Long date, CellStyleInfo.Type type, CellProperties props) {
		// Null values and values rejected by isDateValid become empty cells that keep the props
		// colors.
		if (date == null || !GeneralizedRequest.isDateValid(date)) {
			newEmptyCell(props);
		}
		else {
			newCell(getCellStyle(type, props));
			// Stored as an Excel date value; the style's format decides whether date, time or both
			// are shown.
			cell.setCellValue(new Date(date));
		}
	}

	@Override
	public void newDurationInDayCell(Long duration, CellProperties props) {
		newDurationCell(duration, CellStyleInfo.Type.DURATION_DAY, props, MS_PER_DAY);
	}

	@Override
	public void newDurationInHourCell(Long duration, CellProperties props) {
		newDurationCell(duration, CellStyleInfo.Type.DURATION_HOUR, props, MS_PER_HOUR);
	}
	
	@Override
	public void newDurationCell(Long duration, CellProperties props) {
		// Durations default to hours.
		newDurationInHourCell(duration, props);
	}

	@Override
	public void newBooleanCell(Boolean value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		}
		else {
			// Booleans are written as the formatter's text symbols in a TEXT cell, not as Excel
			// booleans.
			newStringCell(value ? Formatter.getSymbols().getBooleanTrue() : Formatter.getSymbols().getBooleanFalse(), props);
		}
	}

	private void newDurationCell(Long duration, CellStyleInfo.Type type, CellProperties props, double factor) {
		// Durations pass the same validity check as dates before conversion.
		if (duration == null || !GeneralizedRequest.isDateValid(duration)) {
			newEmptyCell(props);
		}
		else {
			newCell(getCellStyle(type, props));
			// E.g. 172,800,000 ms / MS_PER_DAY = 2.0 shows as "2 d"; fractions stay in the stored
			// value.
			cell.setCellValue(duration / factor);
		}
	}

	@Override
	public void newNhCell(Long value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		}
		else {
			newCell(getCellStyle(CellStyleInfo.Type.NORMOHOUR, props));
			// No validity check here, unlike durations; 5,400,000 ms stores 1.5, displayed without
			// decimals.
			cell.setCellValue(value / MS_PER_HOUR);
		}
	}

	@Override
	public boolean canWriteStatistics() {
		return true;
	}

	@Override
	public void addStatisticsFormula(ColumnStatisticsType type) {
		// A fresh style cloned from the last cell, so the cached style shared by other cells stays
		// unchanged.
		CellStyle cellStyle = book.createCellStyle();
		cellStyle.cloneStyleFrom(cell.getCellStyle());
		// A double top border marks the statistics row.
		cellStyle.setBorderTop(BorderStyle.DOUBLE);
		cell.setCellStyle(cellStyle);

		// NONE adds the border only and keeps the cell's value.
		if (type == ColumnStatisticsType.NONE) {
			return;
		}

		cell.setCellFormula(createCellFormula(type));
	}

	private String createCellFormula(ColumnStatisticsType type) {
		String name;
		switch (type) {
		// NONE is filtered out by addStatisticsFormula before this is reached.
		case NONE -> throw new IllegalStateException();
		case SUM -> name = "SUM";
		case AVG -> name = "AVERAGE";
		case MIN -> name = "MIN";
		case MAX -> name = "MAX";
		default -> throw new IncompatibleClassChangeError();
		}
		String function = name;
		// The statistics row is the last created, at 1-based row rowNo, so the range ends one row
		// above it and starts at row 2 to skip the header. Header, 10 data rows and the total give
		// rowNo 12 and a range 2 to 11.
		String rowTo = String.valueOf(rowNo - 1);
		// The last created cell's column, e.g. cellNo 3 gives "C" and "SUM(C2:C11)".
		String columnName = getExcelGeneratedColumnName(cellNo-1);
		return function + "(" + columnName + "2:" + columnName + rowTo + ")";
	}

	/**
	 * Generates something like 'BC'. Counts from 0=A
	 */
	public static @Nonnull String getExcelGeneratedColumnName(int zeroBasedCellNo) {
		// Bijective base 26: 0 is A, 25 is Z, 26 is AA, and 54 gives (54 / 26) - 1 = 1 (B) then 54
		// % 26 = 2 (C), so "BC"; negatives give "".
		return zeroBasedCellNo < 0 ? ""
				: getExcelGeneratedColumnName((zeroBasedCellNo / 26) - 1)
						+ ((char) ('A' + zeroBasedCellNo % 26));
	}

	@Override
	public void newIntegerCell(Long value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		}
		else {
			newCell(getCellStyle(CellStyleInfo.Type.INTEGER, props));
			// The long is stored as an Excel number and shown with format "0".
			cell.setCellValue(value);
		}
	}

	@Override
	public void newFloatCell(Double value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		}
		else {
			newCell(getCellStyle(CellStyleInfo.Type.FLOAT, props));
			cell.setCellValue(value);
		}
	}

	@Override
	public void newPercentCell(Double value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		}
		else {
			newCell(getCellStyle(CellStyleInfo.Type.PERCENT, props));
			// Expects a fraction, e.g. 0.5 for 50%.
			cell.setCellValue(value);
		}
	}

	@Override
	public void newColorCell(java.awt.Color value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		}
		else if (book instanceof SXSSFWorkbook) {
			SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook) book;
			// A new, uncached style is made for each color cell.
			CellStyle style = sxssfWorkbook.createCellStyle();
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			IndexedColorMap map = sxssfWorkbook.getXSSFWorkbook().getStylesSource().getIndexedColors();
			XSSFColor color = new XSSFColor(value, map);
			((XSSFCellStyle) style).setFillForegroundColor(color);
			newCell(style);
			cell.setCellStyle(style);
		}
		else {
			// For xls the color becomes text from getRGB including alpha, e.g. opaque red gives
			// "#ffff0000".
			newStringCell('#' + Integer.toHexString(value.getRGB()), props);
		}
	}

	@Override
	public boolean addMultipleLinks(@Nonnull List<CellLink> links) {
		// Never attaches several links to one cell; always reports false.
		return false;
	}

	@Override
	public void addLink(@Nonnull String absoluteUrl, @Nullable CellProperties props) {
		// E.g. the 65,531st link arrives with linksOnSheet at 65530, is logged and skipped; later
		// ones are skipped silently because the counter moves on.
		if (linksOnSheet >= HYPERLINK_LIMIT) {
			if (linksOnSheet == HYPERLINK_LIMIT) { // log the first
				log.info(
						"The number of hyperlinks on sheet {} has reached its limit. Some links will be missing.",
						sheet.getSheetName());
			}
			linksOnSheet++;
			return; // the number of hyperlinks per sheet is limited
		}

		try {
			Hyperlink link = creationHelper.createHyperlink(HyperlinkType.URL);
			link.setAddress(absoluteUrl);
			// Applies to the last created cell, whose style then becomes the hyperlink style with
			// the props colors.
			cell.setHyperlink(link);
			linksOnSheet++;
			cell.setCellStyle(getCellStyle(CellStyleInfo.Type.HYPERLINK, props));
		}
		catch (Exception e) {
			addError("Error adding link",
					"Failed add URL:'" + absoluteUrl + "', " + e.getMessage());
		}
	}

	@Override
	public void addDescription(String text, boolean useMonospaceFont) {
		if (Strings.isNullOrEmpty(text)) {
			return;
		}
		else if (commentCount > COMMENTS_LIMIT) {
			return; // the number of comments is limited
		}
		commentCount++;

		text = ReportUtilities.stripHtml(text);

		Comment comment = createComment(text, useMonospaceFont);
		// Attaches to the last created cell, replacing any comment it had.
		cell.setCellComment(comment);
	}

	private @Nonnull Comment createComment(String text, boolean useMonospaceFont) {
		ClientAnchor anchor = createAnchor(text);

		Comment comment = drawingPatriarch.createCellComment(anchor);
		RichTextString str = creationHelper.createRichTextString(text);
		if (useMonospaceFont) {
			str.applyFont(monospaceFont);
		}
		comment.setString(str);
		// Hidden until the cell is hovered rather than always shown.
		comment.setVisible(false);
		comment.setAuthor("");
		// Binds the comment to the current cell's position.
		comment.setRow(cell.getRowIndex());
		comment.setColumn(cell.getColumnIndex());
		return comment;
	}

	private @Nonnull ClientAnchor createAnchor(String text) {
		int lines = countLines(text);

		ClientAnchor anchor = creationHelper.createClientAnchor();
		anchor.setCol1(cell.getColumnIndex());
		// The box spans five columns and one row per text line, e.g. three lines at row 10, column
		// 2 cover columns 2 to 7 and rows 10 to 13.
		anchor.setCol2(cell.getColumnIndex() + 5);
		anchor.setRow1(row.getRowNum());
		anchor.setRow2(row.getRowNum() + lines);
		return anchor;
	}

	private static int countLines(String text) {
		// Newlines plus one, e.g. "a\nb" gives 2 and text with no newline gives 1.
		int lines = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				++lines;
			}
		}
		return lines;
	}

	@Override
	public void newEmptyCell(CellProperties props) {
		// Without props no style is set, so the cell keeps the workbook default.
		newCell(props == null ? null : getCellStyle(CellStyleInfo.Type.TEXT, props));
	}

	private void autosizeCells() {
		// The flag makes repeated calls cheap; the false argument leaves merged cells out of width
		// calculation.
		if (autosized) {
			return;
		}
		for (int i = 0; i <= maxCellNo; ++i) {
			sheet.autoSizeColumn(i, false);
		}
		// Untracking ends width bookkeeping so later SXSSF rows do not pay its cost.
		if (sheet instanceof SXSSFSheet) {
			((SXSSFSheet) sheet).untrackAllColumnsForAutoSizing();
		}
		autosized = true;
	}

	@Override
	public void closeWriter() {
		// cellNo is the cell count of the last row, not the sheet's widest row.
		log.info(String.format("Writing Excel [%d x %d]...", cellNo, rowNo));
		// Sizes the last sheet, which no later newSheet call would handle.
		autosizeCells();
		try {
			book.write(output);
			// Flushing pushes buffered bytes out even when the stream is left open for the caller.
			output.flush();
			if (book instanceof SXSSFWorkbook) { // i.e. for xlsx
				// dispose deletes the SXSSF temporary files; false means some could not be
				// removed.
				if (!((SXSSFWorkbook) book).dispose()) {
					log.warn("Error deleting temporary files.");
				}
			}
			log.info("Done writing Excel.");
		}
		catch (IOException e) {
			// I/O failures are rethrown unchecked; the finally block still closes an owned stream.
			throw new RuntimeException(e);
		}
		finally {
			if (shouldClose) {
				try {
					output.close();
				}
				catch (IOException e) {
					// ignored
				}
			}
		}
	}

}
