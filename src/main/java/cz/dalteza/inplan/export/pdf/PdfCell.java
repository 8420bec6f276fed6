/*
 * Value object for one buffered PDF table cell: the text phrase built in its font, the caller's
 * cell properties, and two flags read later when the cell is laid out.
 */
package cz.dalteza.inplan.export.pdf;

import com.lowagie.text.Font;
import com.lowagie.text.Phrase;

import cz.dalteza.inplan.export.TableWriter;

class PdfCell {
	private final TableWriter.CellProperties props;
	private final Phrase phrase;
	/**
	 * Set only after construction, so a statistics row can get a thick top border once its cell
	 * has been buffered.
	 */
	private boolean topBorder = false;
	private boolean alignRight;

	PdfCell(String string, Font font, TableWriter.CellProperties props, boolean alignRight) {
		phrase = new Phrase(string, font);
		this.props = props;
		this.alignRight = alignRight;
	}

	public void setTopBorder(boolean topBorder) {
		this.topBorder = topBorder;
	}

	public TableWriter.CellProperties getProps() {
		return props;
	}

	public Phrase getPhrase() {
		return phrase;
	}

	public boolean isTopBorder() {
		return topBorder;
	}

	public boolean isAlignRight() {
		return alignRight;
	}
}
