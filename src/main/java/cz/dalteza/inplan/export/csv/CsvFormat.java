package cz.dalteza.inplan.export.csv;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Format of a CSV table export: the CSV syntax, the character encoding and the formatting of values.
 */
public class CsvFormat {

	private final CSVFormat csvFormat;
	private final Charset charset;
	private final CsvFormatter formatter;

	public CsvFormat(@Nonnull CSVFormat csvFormat, @Nonnull Charset charset, @Nonnull CsvFormatter formatter) {
		this.csvFormat = Preconditions.checkNotNull(csvFormat);
		this.charset = Preconditions.checkNotNull(charset);
		this.formatter = Preconditions.checkNotNull(formatter);
	}

	/**
	 * @return a new writer of a CSV table in this format into the given stream; closing the writer closes the stream
	 */
	public CsvTableWriter createWriter(@Nonnull OutputStream target) throws IOException {
		return new CsvTableWriter(new CSVPrinter(new OutputStreamWriter(target, this.charset), this.csvFormat), this.formatter);
	}
}
