/*
 * Renders tabular report data as a PDF with iText. The constructor opens an A4 document with its
 * fonts, page header and footer; header cells collect column titles, and value cells are formatted
 * to text and buffered in row. The first newRow after header cells builds the table lazily, and
 * each newRow writes the cells buffered since the previous call while tracking the widest text per
 * column. addLink, addDescription and addStatisticsFormula change the last buffered cell, so they
 * must follow that cell and come before the next newRow. newSheet and closeWriter finish the
 * current table, clamp its column widths and queue it, and closeWriter alone writes the title and
 * every queued table.
 */
package cz.dalteza.inplan.export.pdf;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import cz.dalteza.inplan.export.TableWriter;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.html.CssColorParser;

import java.awt.Color;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PdfTableItextWriter extends TableWriter {
	@Nonnull private final String documentTitle;
	private String tableTitle;
	@Nonnull private final String pageOrientation;

	private final List<PdfCell> row = Lists.newArrayList();
	private final List<String> headers = Lists.newArrayList();
	/**
	 * Set by each header cell; it means the table must be rebuilt from headers on the next newRow
	 * or finish.
	 */
	private boolean initNeeded = false;

	private final Document document;
	private PdfWriter pdfWriter;
	private final List<InPdfPTable> tables = Lists.newArrayList();
	/**
	 * Null between a finished sheet and the next table build; a cell added in that gap has no
	 * table to go into.
	 */
	private InPdfPTable table = null;

	private Font cellFont, linkFont, annotationFont;
	private Font headerFont, titleFont, subtitleFont;

	/**
	 * Per-column natural text width in points, zeroed by initTable and only grown by updateWidths.
	 */
	private float[] widths = null;
	/**
	 * Cache keyed by the raw CSS color string, so each distinct color is parsed and its font
	 * created once.
	 */
	private final Map<String, Font> cellColoredFonts = Maps.newHashMap();

	public PdfTableItextWriter(@Nonnull OutputStream target, @Nonnull String documentTitle, @Nullable String pageOrientation, @Nullable String fontSize) {
		Preconditions.checkNotNull(target);

		this.documentTitle = documentTitle;
		// Null or empty means landscape, and any value other than "portrait" gives the rotated A4
		// page.
		this.pageOrientation = Strings.isNullOrEmpty(pageOrientation) ? "landscape" : pageOrientation;
		document = new Document(this.pageOrientation.equals("portrait") ? PageSize.A4 : PageSize.A4.rotate());

		// "small" maps to 7 pt, "big" to 12 pt, and anything else or nothing to 10 pt.
		float cellFontSize;
		if(Strings.isNullOrEmpty(fontSize))
			cellFontSize = 10;
		else {
			switch (fontSize) {
				case "small": cellFontSize = 7; break;
				case "big": cellFontSize = 12; break;
				default: cellFontSize = 10; break;
			}
		}

		try {
			// Identity-H encoding with embedding lets any Unicode text in the bundled font render
			// in the PDF.
			BaseFont font = BaseFont.createFont(getClass().getResource("DejaVuLGCSans.ttf").toString(), "Identity-H", true);
			cellFont = new Font(font, cellFontSize);
			linkFont = new Font(font, cellFontSize, Font.NORMAL, Color.BLUE);
			annotationFont = new Font(font, cellFontSize, Font.UNDERLINE);
			Font headerFooterFont = new Font(font, 9);
			titleFont = new Font(font, 20);

			font = BaseFont.createFont(getClass().getResource("DejaVuLGCSans-Bold.ttf").toString(), "Identity-H", true);
			headerFont = new Font(font, cellFontSize);
			subtitleFont = new Font(font, 12, Font.ITALIC);

			// The writer has to be bound to the document, and the header and footer set, before
			// open() so they apply from the first page.
			pdfWriter = PdfWriter.getInstance(document, target);
			HeaderFooter header = new HeaderFooter(new Phrase(tableTitle, headerFooterFont), false);
			header.setBorder(Rectangle.NO_BORDER);
			header.setAlignment(Element.ALIGN_RIGHT);
			document.setHeader(header);

			// With a phrase before and after, iText puts the page number between them, giving a
			// footer like "-3-".
			HeaderFooter footer = new HeaderFooter(new Phrase("-", headerFooterFont), new Phrase("-", headerFooterFont));
			footer.setBorder(Rectangle.NO_BORDER);
			footer.setAlignment(Element.ALIGN_CENTER);
			document.setFooter(footer);
			document.open();

			document.addTitle(documentTitle);
			document.addAuthor("Example Company");
			document.addCreator("Plantune");
		} catch (Exception e) {
			addError("Error initializing iText PDF exporter", e.getMessage());
		}
	}

	private void initTable() {
		// Sized from the headers collected so far; flushRow indexes it by column.
		widths = new float[headers.size()];

		table = new InPdfPTable(headers.size(), tableTitle);
		// Marks the first row as a header row, so iText repeats it on every page the table spans.
		table.setHeaderRows(1);
		table.setWidthPercentage(100);

		for(String header : headers) {
			PdfPCell c = new PdfPCell(new Paragraph(header, headerFont));
			c.setPadding(4f);
			c.setPaddingBottom(6f);
			table.addCell(c);
		}
	}

	@Override
	public void newSheet(String title) {
		finishActualTable();
		// finishActualTable has already built any pending table and cleared headers, so the next
		// sheet starts only after new header cells.
		initNeeded = false;
		tableTitle = title;
	}

	@Override
	public boolean newRow() {
		if(initNeeded) {
			initTable();
			initNeeded = false;
		}

		// Writes cells buffered since the previous call; on the first row of a table the buffer is
		// still empty.
		flushRow();
		return true;
	}

	private void flushRow() {
		int i = 0;
		for(PdfCell cell : row) {
			addCell(cell);
			// i equals the column index, which stays inside widths because newCell caps the row at
			// the header count.
			updateWidths(i, cell);
			i++;
		}
		row.clear();
	}

	private void updateWidths(int i, PdfCell cell) {
		// The phrase's width in points when laid on a single line.
		float w = ColumnText.getWidth(cell.getPhrase());
		if(w > widths[i])
			widths[i] = w;
	}

	private Font getColorFont(String color) {
		if(Strings.isNullOrEmpty(color))
			return null;

		if (cellColoredFonts.containsKey(color))
			return cellColoredFonts.get(color);

		Color c = CssColorParser.toColor(color);
		if(c != null) {
			// Copies cellFont so face and size match plain cells and only the color differs; for
			// example "red" is parsed once and the font is reused.
			Font newFont = new Font(cellFont);
			newFont.setColor(c);
			cellColoredFonts.put(color, newFont);
			return newFont;
		} else
			return null;
	}

	private void addCell(PdfCell cell) {
		Paragraph par = new Paragraph();
		par.add(cell.getPhrase());
		par.setAlignment(Paragraph.ALIGN_RIGHT);

		// Without properties the cell gets iText defaults: no padding, no top border and no right
		// alignment from PdfCell.
		if (cell.getProps() == null) {
			table.addCell(par);
			return;
		}
		String bgColStr = cell.getProps().bckgColor;
		// An unparseable color yields null, which leaves the cell background unset.
		Color backgroundColor = Strings.isNullOrEmpty(bgColStr) ? null : CssColorParser.toColor(bgColStr);
		Font colorFont = getColorFont(cell.getProps().txtColor);

		// When a text color applies and the cell has a background, each chunk also gets a white
		// background behind its text.
		if(colorFont != null)
			for(Chunk chunk : Iterables.filter(par, Chunk.class)) {
				chunk.setFont(colorFont);
				if(backgroundColor != null)
					chunk.setBackground(Color.WHITE);
			}

		PdfPCell c = new PdfPCell(par);
		if(backgroundColor != null)
			c.setBackgroundColor(backgroundColor);
		// A 2 pt top border sets a statistics row apart from the rows above it.
		if(cell.isTopBorder())
			c.setBorderWidthTop(2);
		if(cell.isAlignRight())
			c.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);

		c.setPadding(4f);
		c.setPaddingBottom(6f);
		table.addCell(c);
	}

	private void newCell(@Nonnull String value, CellProperties props, boolean alignRight) {
		Preconditions.checkNotNull(value);
		// Throws IllegalStateException once a row has as many cells as there are headers.
		Preconditions.checkState(row.size() < headers.size());
		row.add(new PdfCell(value.trim(), cellFont, props, alignRight));
	}

	@Override
	public void newHeaderCell(@Nonnull String title) {
		Preconditions.checkNotNull(title);

		// Titles accumulate until finishActualTable clears them, so a new sheet needs its headers
		// again.
		headers.add(title);
		initNeeded = true;
	}

	@Override
	public void newStringCell(String value, CellProperties props) {
		// Null becomes an empty cell and HTML markup is stripped before display.
		newCell(value == null ? "" : ReportUtilities.stripHtml(value), props, false);
	}

	@Override
	public void newDateCell(Long date, CellProperties props) {
		// A null or invalid timestamp yields an empty cell rather than a formatted date.
		if (date == null || !GeneralizedRequest.isDateValid(date))
			newEmptyCell(props);
		else
			newCell(Formatter.formatMediumDate(date), props, false);
	}

	@Override
	public void newDatetimeCell(Long date, CellProperties props) {
		if (date == null || !GeneralizedRequest.isDateValid(date))
			newEmptyCell(props);
		else
			newCell(Formatter.formatMediumDateTime(date), props, false);
	}

	@Override
	public void newTimeCell(Long date, CellProperties props) {
		if (date == null || !GeneralizedRequest.isDateValid(date))
			newEmptyCell(props);
		else
			newCell(Formatter.formatTime(date), props, false);
	}

	/**
	 * Durations are right-aligned and pass the same validity check as dates.
	 */
	@Override
	public void newDurationInDayCell(Long duration, CellProperties props) {
		if (duration == null || !GeneralizedRequest.isDateValid(duration))
			newEmptyCell(props);
		else
			newCell(Formatter.formatDurationDay(duration), props, true);
	}

	@Override
	public void newDurationInHourCell(Long duration, CellProperties props) {
		if (duration == null || !GeneralizedRequest.isDateValid(duration))
			newEmptyCell(props);
		else
			newCell(Formatter.formatDurationHour(duration), props, true);
	}

	@Override
	public void newDurationCell(Long duration, CellProperties props) {
		if (duration == null || !GeneralizedRequest.isDateValid(duration))
			newEmptyCell(props);
		else
			newCell(Formatter.formatDuration(duration), props, true);
	}

	@Override
	public void newBooleanCell(Boolean value, CellProperties props) {
		if (value == null)
			newEmptyCell(props);
		else
			newCell(value ? Formatter.getSymbols().getBooleanTrue() : Formatter.getSymbols().getBooleanFalse(), props, false);
	}

	@Override
	public boolean canWriteStatistics() {
		return true;
	}

	@Override
	public void addStatisticsFormula(ColumnStatisticsType type) {
		// Only marks the last buffered cell; the statistics type is not used, and with an empty
		// row the get throws IndexOutOfBoundsException.
		row.get(row.size() - 1).setTopBorder(true);
	}

	@Override
	public void newIntegerCell(Long value, CellProperties props) {
		if (value == null)
			newEmptyCell(props);
		else
			newCell(Formatter.formatNumber(value), props, true);
	}

	@Override
	public void newFloatCell(Double value, CellProperties props) {
		if (value == null)
			newEmptyCell(props);
		else
			newCell(Formatter.formatNumber(value), props, true);
	}

	@Override
	public void newPercentCell(Double value, CellProperties props) {
		if (value == null)
			newEmptyCell(props);
		else
			newCell(Formatter.formatPercent(value), props, true);
	}

	@Override
	public void newColorCell(Color value, CellProperties props) {
		// getRGB includes alpha, so opaque red (0xFFFF0000) becomes "#ffff0000".
		if (value == null)
			newEmptyCell(props);
		else
			newCell("#" + Integer.toHexString(value.getRGB()), props, false);
	}

	@Override
	public void newEmptyCell(CellProperties props) {
		newCell("", props, false);
	}

	@Override
	public boolean addMultipleLinks(@Nonnull List<CellLink> links) {
		// Returning false reports that several links per cell are not supported here.
		return false;
	}

	@Override
	public void addLink(@Nonnull String absoluteUrl, @Nullable CellProperties props) {
		try {
			// Restyles the last buffered cell as a link; with no cell buffered the exception is
			// caught and reported.
			Phrase phrase = row.get(row.size() - 1).getPhrase();
			for (Chunk chunk : Iterables.filter(phrase, Chunk.class)) {
				chunk.setFont(linkFont);
				chunk.setAnchor(absoluteUrl);
			}
		} catch (Exception e) {
			addError("Error adding link", "Failed add URL:'" + absoluteUrl + "', " + e.getMessage());
		}
	}

	@Override
	public void addDescription(String text, boolean useMonospaceFont) {
		// Monospace descriptions are dropped entirely.
		if(useMonospaceFont)
			return;
		text = ReportUtilities.stripHtml(Strings.nullToEmpty(text));
		if(text.isEmpty())
			return;

		Phrase phrase = row.get(row.size() - 1).getPhrase();
		// An empty cell may have no chunk, so a non-breaking space is added to carry the
		// annotation.
		Chunk chunk = Iterables.getFirst(Iterables.filter(phrase, Chunk.class), null);
		if(chunk == null) {
			chunk = new Chunk("\u00A0", cellFont);
			phrase.add(chunk);
		}

		// The text goes into a square annotation whose title is the cell's own text.
		PdfAnnotation annotation = PdfAnnotation.createSquareCircle(pdfWriter, null, text, true);
		annotation.setTitle(chunk.getContent());
		chunk.setAnnotation(annotation);
		chunk.setFont(annotationFont);
	}

	private void finishActualTable() {
		// Headers with no rows still produce a table.
		if(initNeeded)
			initTable();
		if(table == null)
			return;
		flushRow();
		// Only the header row exists, so one row of empty cells gives the table a body.
		if(table.size() == 1)
			for(int i = 0; i < table.getNumberOfColumns(); i++)
				table.addCell("");

		// Each column is clamped between one date-sized sample and two (portrait) or three
		// (landscape). Since setWidths takes relative widths scaled to 100% of the page, clamping
		// 30 and 200 into 50..150 gives a 1:3 split.
		float minWidth = (new Chunk("00.00.0000", cellFont)).getWidthPoint();
		float maxWidth = (new Chunk(pageOrientation.equals("portrait") ? "00.00.0000 00.00.0000" : "00.00.0000 00.00.0000 00.00.0000", cellFont)).getWidthPoint();

		for(int i = 0; i < widths.length; i++)
			widths[i] = Math.min(maxWidth, Math.max(widths[i], minWidth));
		try {
			table.setWidths(widths);
		} catch (DocumentException e) {
			addError("Error processing table export with iText", e.getMessage());
		}
		// Queued for closeWriter; clearing headers makes the next sheet start its columns afresh.
		tables.add(table);
		table = null;
		headers.clear();
	}

	@Override
	public void closeWriter() {
		// Flushes the last sheet's pending row and table before anything is written.
		finishActualTable();
		try {
			Paragraph title = new Paragraph(documentTitle, titleFont);
			title.setSpacingAfter(6f);
			document.add(title);
			for (int i = 0; i < tables.size(); i++) {
				InPdfPTable t = tables.get(i);
				// Every table after the first starts on a new page.
				if(i != 0)
					document.newPage();

				// Sheet titles are printed only when there is more than one table.
				if(tables.size() > 1) {
					Paragraph tt = new Paragraph(t.getTitle(), subtitleFont);
					tt.setSpacingAfter(5f);
					document.add(tt);
				}

				document.add(t);
			}
		} catch (DocumentException e) {
			addError("Error processing table export with iText", e.getMessage());
		}
		// Closed even after a DocumentException, so the output stream receives the finished PDF
		// structure.
		document.close();
	}

	@Override
	public void newNhCell(Long value, CellProperties props) {
		if (value == null)
			newEmptyCell(props);
		else
			newCell(Formatter.formatDurationNh(value), props, true);
	}

	/**
	 * Keeps the sheet title with its table, because tableTitle changes with every new sheet.
	 */
	private static class InPdfPTable extends PdfPTable {
		private final String title;

		InPdfPTable(int columns, String title) {
			super(columns);
			this.title = title;
		}

		public String getTitle() {
			return title;
		}
	}
}
