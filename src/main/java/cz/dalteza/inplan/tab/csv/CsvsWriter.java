/*
 * Writes objects as CSV tables, one table per class, through a CSVPrinter that a subclass opens by
 * name: toDirectory writes files and toMap collects bytes in a map. Each RowsWriter prints a
 * header of the class's public field names when created, then one record per writeRow in the same
 * field order, formatting Long values as date-times and Double values with the settings' number
 * format. close() finishes a table, and for toMap it is what stores the bytes.
 */
package cz.dalteza.inplan.tab.csv;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.tab.TabularWriter;
import cz.dalteza.inplan.util.NameUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVPrinter;

public abstract class CsvsWriter implements TabularWriter {
    private final DecimalFormat numberFormat;
    private final DateFormat dateTimeFormat;

    public CsvsWriter(CsvSettings csvSettings) {
        this.numberFormat = csvSettings.getNumberFormat();
        this.dateTimeFormat = csvSettings.getDateTimeFormat();
    }

    @Override
    public <T> RowsWriter<T> writeTo(Class<T> cls) {
        try {
            // The table name is DATA_OUT_ plus the class name in constant case; an IOException
            // from opening it is rethrown unchecked.
            String csvName = "DATA_OUT_" + NameUtils.toConstantCase(cls.getSimpleName());

            return new CsvRowsWriter<>(cls, openCsv(csvName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    abstract CSVPrinter openCsv(@Nonnull String name) throws IOException;

    private class CsvRowsWriter<T> implements RowsWriter<T> {
        private final Class<T> cls;
        private final CSVPrinter csv;
        private final List<String> record;

        public CsvRowsWriter(Class<T> cls, CSVPrinter csv) {
            this.cls = cls;
            this.csv = csv;
            // One list is reused for every record; writeRecord empties it after each print.
            record = new ArrayList<>(cls.getFields().length);

            writeHeader();
        }

        private void writeHeader() {
            // Header and rows both walk cls.getFields(), so they depend on it returning the public
            // fields in the same order on each call.
            for (Field field : cls.getFields()) {
                record.add(NameUtils.toUnderscoreCase(field.getName()));
            }
            writeRecord();
        }

        @Override
        public void writeRow(T data) {
            for (Field field : cls.getFields()) {
                try {
                    String s = "";
                    Object v = field.get(data);

                    // Every Long value, including primitive long fields because Field.get boxes
                    // them, is treated as a date-time; when GeneralizedRequest.isDateValid rejects
                    // it the cell is left empty instead of printing the number.
                    if(v instanceof Long) {
                        long l = (Long) v;
                        if(GeneralizedRequest.isDateValid(l))
                            s = dateTimeFormat.format(l);
                    } else if(v instanceof Double) {
                        // Doubles go through the settings' number format, so with 4 fraction
                        // digits 12.345678 prints as 12.3457.
                        s = numberFormat.format(((Double) v).doubleValue());
                    } else if (v != null) {
                        s = v.toString();
                    }

                    record.add(s);
                } catch (IllegalAccessException e) {
                    // An unreadable field still adds a cell, so the row keeps the header's column
                    // count.
                    record.add("ERR");
                }
            }
            writeRecord();
        }

        private void writeRecord() {
        try {
            csv.printRecord(record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // Cleared in finally so that a failed print does not leave cells that would be
            // prepended to the next record.
            record.clear();
        }
    }

        @Override
        public void close() {
            try {
                // Closing the printer also closes the writer beneath it, which flushes a file or,
                // for toMap, triggers the store into the map.
                csv.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }


    public static CsvsWriter toDirectory(@Nonnull Path path, @Nonnull
                                                                      CsvSettings csvSettings) {
        Preconditions.checkNotNull(path, "path");

        return new CsvsWriter(csvSettings) {
            @Override
            public CSVPrinter openCsv(@Nonnull String name) throws IOException {
                Preconditions.checkNotNull(name, "name");

                // Files are named after the lower-cased table name plus .csv and are truncated
                // when opened, so writing the same class again replaces the earlier file.
                return new CSVPrinter(
                        Files.newBufferedWriter(
                                path.resolve(name.toLowerCase() + ".csv"), csvSettings.getCharset()),
                        csvSettings.getCsvFormat());
            }
        };
    }

    public static CsvsWriter toMap(@Nonnull Map<String, byte[]> out, CsvSettings csvSettings) {
        Preconditions.checkNotNull(out, "map");

        return new CsvsWriter(csvSettings) {
            @Override
            public CSVPrinter
            openCsv(@Nonnull String name) throws IOException {
                Preconditions.checkNotNull(name);
                // The bytes reach the map only when this stream is closed, keyed by the table name
                // unchanged and replacing any earlier entry of that name.
                ByteArrayOutputStream baos = new ByteArrayOutputStream() {
                    @Override
                    public void close() throws IOException {
                        super.close();
                        out.put(name, this.toByteArray());
                    }
                };
                return new CSVPrinter(
                        new OutputStreamWriter(baos, csvSettings.getCharset()),
                        csvSettings.getCsvFormat());
            }
        };
    }
}
