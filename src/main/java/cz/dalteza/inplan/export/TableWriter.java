package cz.dalteza.inplan.export;

import java.awt.Color;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of table report writers (CSV, Excel, PDF).
 * <p>
 * A table is written sheet by sheet, row by row and cell by cell: {@link #newSheet(String)},
 * then {@link #newRow()} followed by the cells of the row. Links, descriptions and statistics
 * formulas apply to the last written cell. Date, time and duration values are in milliseconds.
 * </p>
 */
public abstract class TableWriter {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Optional visual properties of a cell, colors are CSS color strings.
	 */
	public static class CellProperties {
		public final String bckgColor;
		public final String txtColor;

		public CellProperties(@Nullable String bckgColor, @Nullable String txtColor) {
			this.bckgColor = bckgColor;
			this.txtColor = txtColor;
		}
	}

	/**
	 * One of several links of a cell, see {@link TableWriter#addMultipleLinks(List)}.
	 *
	 * @param label text of the link
	 * @param absoluteUrl target of the link
	 */
	public record CellLink(String label, String absoluteUrl) {
	}

	/**
	 * Statistics computed over a column, see {@link TableWriter#addStatisticsFormula(ColumnStatisticsType)}.
	 */
	public enum ColumnStatisticsType {
		NONE,
		SUM,
		AVG,
		MIN,
		MAX
	}

	/**
	 * Starts a new sheet (table).
	 * @param title title of the sheet, may be null
	 */
	public abstract void newSheet(String title);

	/**
	 * Starts a new row on the current sheet.
	 * @return false if the row cannot be written (e.g. the row limit was reached)
	 */
	public abstract boolean newRow();

	public abstract void newHeaderCell(String title);

	public abstract void newStringCell(String value, CellProperties props);

	public abstract void newDateCell(Long date, CellProperties props);

	public abstract void newDatetimeCell(Long date, CellProperties props);

	public abstract void newTimeCell(Long date, CellProperties props);

	public abstract void newDurationInDayCell(Long duration, CellProperties props);

	public abstract void newDurationInHourCell(Long duration, CellProperties props);

	public abstract void newDurationCell(Long duration, CellProperties props);

	/** Normohours cell, the value is a duration in milliseconds. */
	public abstract void newNhCell(Long value, CellProperties props);

	public abstract void newBooleanCell(Boolean value, CellProperties props);

	public abstract void newIntegerCell(Long value, CellProperties props);

	public abstract void newFloatCell(Double value, CellProperties props);

	/** @param value ratio, 1 means 100 % */
	public abstract void newPercentCell(Double value, CellProperties props);

	public abstract void newColorCell(Color value, CellProperties props);

	public abstract void newEmptyCell(CellProperties props);

	/**
	 * @return true if the writer supports {@link #addStatisticsFormula(ColumnStatisticsType)}
	 */
	public abstract boolean canWriteStatistics();

	/**
	 * Turns the last written cell into a statistics cell of the column above it.
	 */
	public abstract void addStatisticsFormula(ColumnStatisticsType type);

	/**
	 * Adds several links to the last written cell.
	 * @return false if the writer does not support multiple links
	 */
	public abstract boolean addMultipleLinks(@Nonnull List<CellLink> links);

	/**
	 * Adds a link to the last written cell.
	 */
	public abstract void addLink(@Nonnull String absoluteUrl, @Nullable CellProperties props);

	/**
	 * Adds a description (note) to the last written cell.
	 */
	public abstract void addDescription(String text, boolean useMonospaceFont);

	/**
	 * Finishes the output and closes it.
	 */
	public abstract void closeWriter() throws IOException;

	/**
	 * Reports an error met while writing; writing continues.
	 * @param title short description of the error
	 * @param message details
	 */
	protected void addError(String title, String message) {
		log.error("{}: {}", title, message);
	}
}
