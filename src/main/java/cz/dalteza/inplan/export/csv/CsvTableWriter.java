/*
 * Writes a single-sheet table as CSV, buffering the cells of the current row and handing them to a
 * CSVPrinter as one record. newSheet must be called once before newRow. Each newRow or flush
 * writes the buffered row, if any, and starts an empty one, and closeWriter writes the last row
 * and closes the printer. Typed cell methods turn values into text, with dates, numbers and
 * percents going through the shared CsvFormatter, and missing or invalid values become empty
 * cells. Descriptions and links are not separate cells but are appended to the text of the last
 * cell.
 */
package cz.dalteza.inplan.export.csv;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.export.TableWriter;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Formatter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.csv.CSVPrinter;

/**
 * CSV table report writer main class.
 */
public class CsvTableWriter extends TableWriter {
	
	public static CsvTableWriter createWriter(File target, CsvFormat format) throws IOException {
		return format.createWriter(new FileOutputStream(target));
	}
	
	public static CsvTableWriter createWriter(OutputStream target, CsvFormat format) throws IOException {
		return format.createWriter(target);
	}

	private final CsvFormatter formatter;
	protected final CSVPrinter writer;
	/**
	 * Cells of the row being built; cleared after each flush, so it holds at most one row.
	 */
	protected final List<String> currentRow;
	/**
	 * Set once by newSheet; newRow requires it.
	 */
	private boolean firstSheetOpened;
	
	CsvTableWriter(CSVPrinter writer, CsvFormatter formatter) {
		this.writer = writer;
		this.formatter = formatter;
		this.currentRow = Lists.newArrayListWithCapacity(20);
		this.firstSheetOpened = false;
	}

	@Override
	public void newSheet(String title) {
		// A second call fails with IllegalStateException.
		Preconditions.checkState(!this.firstSheetOpened, "CSV does not support more than one sheet.");
		this.firstSheetOpened = true;
	}
	
	@Override
	public boolean newRow() {
		Preconditions.checkState(this.firstSheetOpened);
		try {
			// Starting a row means writing out the previous one; an IOException is rethrown
			// unchecked.
			flush();
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public void newRow(String... values) {
		// Because newRow flushes first, the given values land in a fresh row.
		newRow();
		for (String value : values) {
			newCell(value);
		}
	}
	
	public void newCell(String value) {
		// Null is stored as an empty string, so every call still adds a cell and the columns stay
		// aligned.
		if (value == null) {
			this.currentRow.add("");
		} else {
			this.currentRow.add(value);
		}
	}

	@Override
	public void newHeaderCell(String title) {
		newCell(title);
	}

	@Override
	public void newStringCell(String value, CellProperties props) {
		newCell(value == null ? null : ReportUtilities.stripHtml(value));
	}

	@Override
	public void newDateCell(Long date, CellProperties props) {
		// Values rejected by isDateValid are written as empty cells, the same as null.
		if (date == null || !GeneralizedRequest.isDateValid(date)) {
			newEmptyCell(props);
			return;
		}
		// Epoch milliseconds are read in the JVM default time zone, so the written date depends on
		// that zone.
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneId.systemDefault());
		newCell(this.formatter.formatDate(ldt.toLocalDate()));
	}

	@Override
	public void newDatetimeCell(Long date, CellProperties props) {
		if (date == null || !GeneralizedRequest.isDateValid(date)) {
			newEmptyCell(props);
			return;
		}
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneId.systemDefault());
		newCell(this.formatter.formatDatetime(ldt));
	}

	@Override
	public void newTimeCell(Long date, CellProperties props) {
		if (date == null || !GeneralizedRequest.isDateValid(date)) {
			newEmptyCell(props);
			return;
		}
		LocalDateTime ldt = LocalDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneId.systemDefault());
		newCell(this.formatter.formatTime(ldt.toLocalTime()));
	}
	
	@Override
	public void newDurationInDayCell(Long duration, CellProperties props) {
		// Durations are checked with the same validity test as dates.
		if (duration == null || !GeneralizedRequest.isDateValid(duration)) {
			newEmptyCell(props);
			return;
		}
		newCell(Formatter.formatDurationDay(duration));
	}
	
	@Override
	public void newDurationInHourCell(Long duration, CellProperties props) {
		if (duration == null || !GeneralizedRequest.isDateValid(duration)) {
			newEmptyCell(props);
			return;
		}
		newCell(Formatter.formatDurationHour(duration));
	}
	
	@Override
	public void newDurationCell(Long duration, CellProperties props) {
		if (duration == null || !GeneralizedRequest.isDateValid(duration)) {
			newEmptyCell(props);
			return;
		}
		newCell(Formatter.formatDuration(duration));
	}

	@Override
	public void newBooleanCell(Boolean value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		} else {
			newCell(value ? Formatter.getSymbols().getBooleanTrue() : Formatter.getSymbols().getBooleanFalse());
		}
	}

	@Override
	public boolean canWriteStatistics() {
		return false;
	}

	@Override
	public void addStatisticsFormula(ColumnStatisticsType type) {
		throw new IllegalStateException("Cannot export statistics to CSV");
	}

	@Override
	public void newIntegerCell(Long value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		} else {
			// Formatted as a double, so the same grouping and decimal settings as float cells
			// apply.
			newCell(this.formatter.formatNumber((double) value.longValue()));
		}
	}

	@Override
	public void newFloatCell(Double value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		} else {
			newCell(this.formatter.formatNumber(value.doubleValue()));
		}
	}

	@Override
	public void newPercentCell(Double value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		} else {
			newCell(this.formatter.formatPercent(value.doubleValue()));
		}
	}

	@Override
	public void newColorCell(Color value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		} else {
			// getRGB includes alpha in the top byte, so opaque red prints as "#ffff0000".
			newCell("#" + Integer.toHexString(value.getRGB())); //simplest possible representation
		}
	}

	@Override
	public void newEmptyCell(CellProperties props) {
		newCell(null);
	}

	@Override
	public void closeWriter() throws IOException {
		flush();
		// Flushing first writes the last buffered row before the printer is closed.
		this.writer.close();
	}

	@Override
	public void newNhCell(Long value, CellProperties props) {
		if (value == null) {
			newEmptyCell(props);
		} else {
			newCell(Formatter.formatDurationNh(value.longValue()));
		}
	}

	@Override
	public boolean addMultipleLinks(@Nonnull List<CellLink> links) {
		return false; //unsupported
	}
	
	@Override
	public void addLink(@Nonnull String absoluteUrl, @Nullable CellProperties props) {
		try {
			// The URL becomes text appended to the previous cell; failures, such as an empty row,
			// are reported through addError.
			addDescription(absoluteUrl, false);
		} catch (Exception e) {
			addError("Error adding link", "Failed to add URL:'" + absoluteUrl + "', " + e.getMessage());
		}
	}

	@Override
	public void addDescription(String text, boolean useMonospaceFont) {
		if (useMonospaceFont) {
			return; //unsupported
		}
		text = ReportUtilities.stripHtml(Strings.nullToEmpty(text));
		// Requires at least one cell in the current row; that cell is taken out, edited and added
		// back. For example, "Order 12" with text "see notes" becomes "Order 12 (see notes)".
		int i = this.currentRow.size() - 1;
		String s = this.currentRow.get(i);
		this.currentRow.remove(i);
		// An empty last cell is replaced by the text instead of getting empty parentheses.
		if (Strings.isNullOrEmpty(s)) {
			s = text;
		} else if (!text.isEmpty()) {
			s += " (" + text + ")";
		}
		newCell(s);
	}
	
	//other
	
	public void flush() throws IOException {
		// An empty buffer writes no record, so repeated newRow calls do not produce blank lines.
		if (!this.currentRow.isEmpty()) {
			this.writer.printRecord(this.currentRow);
		}
		this.writer.flush();
		// Cleared only after a successful print, so a failed write leaves the row buffered.
		this.currentRow.clear();
	}
}
