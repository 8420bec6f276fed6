/*
 * Reads CSV text into objects of a given class, one object per data row, with the first row naming
 * the columns. load() builds the field setters and the parser, and each iterator() call on the
 * returned Iterable creates a LoadingIterator. That iterator reads the header, maps every setter
 * to a header column, and then loads one object ahead so hasNext() is a null check. Rows first
 * pass through AligningIterator, which merges records split by line breaks inside a cell. Rows
 * with unparsable cells are skipped and, when enabled, reported to the ErrorLog when the next
 * object is handed out or the input ends.
 */
package cz.dalteza.inplan.tab.csv;

import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.tab.PropertySetter;
import cz.dalteza.inplan.tab.PropertySetters;
import cz.dalteza.inplan.util.ExceptionCatchingIterator;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.NameUtils;
import cz.dalteza.inplan.util.errlog.ErrorLog;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class CsvLoader {
    private final CSVFormat format;
    private final DateFormat dateTimeFormat;
    private final DateFormat dateFormat;

    private final DecimalFormat numFormat;

    private final ErrorLog errorLog;

    /**
     * The formats come from CsvSettings getters, which build new instances on each call, so this
     * loader holds its own date and number format objects.
     */
    public CsvLoader(CsvSettings csvSettings, @Nonnull ErrorLog errorLog) {
        this.errorLog = errorLog;
        numFormat = csvSettings.getNumberFormat();
        dateTimeFormat = csvSettings.getDateTimeFormat();
        dateFormat = csvSettings.getDateFormat();
        format = csvSettings.getCsvFormat();
    }

    /**
     * One failed cell: colNo indexes the setter list and colNames, recordNo is the data row number
     * with the header excluded, and rawRecord is the whole row printed as a list.
     */
    private static class RecordLoadingError {
        private final int colNo;
        private final long recordNo;
        private final long lineNo;
        private final String message;
        private final String rawRecord;

        RecordLoadingError(int colNo, long recordNo, long lineNo, String message, String rawRecord) {
            this.colNo = colNo;
            this.recordNo = recordNo;
            this.lineNo = lineNo;
            this.message = message;
            this.rawRecord = rawRecord;
        }
    }

    /**
     * Iterator that ensures that all CSV records have same number of columns as the first record
     * by appending multiline records to the last column
     */
    private static class AligningIterator extends AbstractIterator<CSVRecord> {
        private final Iterator<CSVRecord> source;
        /**
         * Column count of the first record, which is the header; -1 until that record has been
         * read.
         */
        private int colCnt = -1;
        /**
         * CSVRecord's constructor is not public, so it is opened by reflection to build merged
         * records; if it cannot be found, construction fails with a RuntimeException.
         */
        private final Constructor<CSVRecord> csvRecordConstructor;

        AligningIterator(Iterator<CSVRecord> source) {
            this.source = source;

            try {
                csvRecordConstructor = CSVRecord.class.getDeclaredConstructor(
                        CSVParser.class, String[].class, String.class, long.class, long.class);
                csvRecordConstructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected CSVRecord computeNext() {
            if( source.hasNext() ) {
                CSVRecord next = source.next();

                int size = next.size();
                if( colCnt < 0 ) {
                    colCnt = size;
                }
                // Records at least as wide as the header pass through untouched, so extra cells
                // are kept rather than trimmed.
                if( size >= colCnt ) {
                    return next;
                } else {
                    // A short record is taken as a row broken by a line break inside a cell:
                    // following records are merged into it until colCnt cells are filled or input
                    // ends, and any cells still unfilled stay null.
                    String[] res = new String[colCnt];

                    // save these for CSVRecord as those are not accessible
                    long recNo = next.getRecordNumber();
                    long charPos = next.getCharacterPosition();

                    int j;

                    // copy what's available
                    for(j = 0; j < size && j < colCnt; j ++ ) {
                        res[j] = next.get(j);
                    }

                    // Each continuation first steps j back to the last filled cell, joins its
                    // first value to it with a newline, then fills the following cells. Example
                    // with 3 header columns, records [a, b] then [c, d]: j=2, step back to j=1,
                    // res[1]="b\nc", j=2, res[2]="d", j=3, giving [a, "b\nc", d].
                    while(source.hasNext() && j < colCnt ) {
                        j --;
                        next = source.next();
                        res[j] += "\n";

                        int i;
                        if( next.size() > 0 ) {
                            res[j] += next.get(0);
                            i = 1;
                            j ++;
                        } else {
                            i = 0;
                        }

                        for( ; i < next.size() && j < colCnt; j++, i++) {
                            res[j] = next.get(i);
                        }
                    }

                    try {
                        // The merged record carries the record number and character position of
                        // its first physical record, with no parser and no comment.
                        return csvRecordConstructor.newInstance(null, res, null, recNo, charPos);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return endOfData();
        }
    }

    private class LoadingIterator<T> implements Iterator<T> {
        private final CSVParser parser;
        private final String sourceName;
        /**
         * When set, one instance is refilled across rows instead of a new one per row; see
         * loadNext and next().
         */
        private final boolean singleton;
        private final boolean logErrors;

        private final int fieldCnt;
        private final Class<T> cls;
        private final List<PropertySetter<String>> propertySetters;
        private final Iterator<CSVRecord> recordIterator;

        private final int[] fieldMap; // maps Fields to column ordinals
        private final String[] colNames; // maps Fields to column names

        private final List<RecordLoadingError> recordErrors;

        /** Next object to return or null*/
        T next = null;
        /**
         * The object returned by the latest next() call; it is swapped with next, so in singleton
         * mode only two instances alternate.
         */
        T obj = null;

        /**
         * Consumes the header record. Each setter's field name is converted with
         * NameUtils.toConstantCase and matched case-insensitively against the header cells, first
         * match wins; extra columns are ignored, and a field with no column aborts with
         * IllegalStateException naming the source, column and field.
         */
        private void initFieldMap() {
            CSVRecord record = recordIterator.next();

            for(int i = 0; i < fieldCnt; i ++ ) {
                String colName = NameUtils.toConstantCase(propertySetters.get(i).getFieldName());
                boolean mapped = false;

                for(int j = 0; j < record.size(); j ++) {
                    if (colName.equalsIgnoreCase(record.get(j))) {
                        fieldMap[i] = j;
                        colNames[i] = colName;

                        mapped = true;
                        break;
                    }
                }
                if(!mapped)
                    throw new IllegalStateException(String.format(
                            "Cannot find column %s:%s required to map field %s.%s.",
                            sourceName, colName, cls.getSimpleName(),
                            propertySetters.get(i).getFieldName()));
            }
        }

        LoadingIterator(Class<T> cls, List<PropertySetter<String>> propertySetters,
                        CSVParser parser, String sourceName,
                        boolean singleton, boolean logErrors) {
            this.cls = cls;
            this.propertySetters = propertySetters;
            this.fieldCnt = propertySetters.size();
            this.parser = parser;
            this.sourceName = sourceName;
            this.singleton = singleton;
            this.logErrors = logErrors;

            fieldMap = new int[fieldCnt];
            colNames = new String[fieldCnt];
            recordErrors = Lists.newArrayListWithCapacity(fieldCnt);

            // Failures from the underlying iterator are routed to this handler, which records one
            // fatal entry with the parser's current record and line numbers when logging is on.
            recordIterator = new ExceptionCatchingIterator<CSVRecord>(
                    new AligningIterator(parser.iterator()),
                    e -> {
                        if (logErrors) {
                            errorLog.add(5, "csv.fatal",
                                    "table", sourceName,

                                    "record_no", parser.getRecordNumber(),
                                    "line_no", parser.getCurrentLineNumber(),
                                    "message", "invalid CSV data encountered, parsing stopped"
                            );
                        }
                        return null;
                    });

            Preconditions.checkState(!parser.isClosed(), "parser must be open");

            // With empty input there is no header, fieldMap stays all zeros and loadNext below
            // finds no rows, so the iterator is empty.
            if (recordIterator.hasNext()) // first row is header
                initFieldMap();

            // Load the first object now; if there is none, the errors of any skipped rows are
            // flushed here because next() will not be called.
            loadNext();
            if(next == null)
                logErrors();
        }

        private void loadNext()  {
            // Both callers flush with logErrors() before loading, so each batch of errors belongs
            // to the rows skipped on the way to one object.
            Preconditions.checkState(recordErrors.isEmpty(), "record errors must be empty");

            boolean valid;
            do {
                // End of input: the parser is closed, and since load() shares one parser among all
                // iterators of its Iterable, later iterators meet a closed parser.
                if( !recordIterator.hasNext() || parser.isClosed() ) {
                    next = null;
                    try {
                        parser.close();
                    } catch (IOException e) {
                        // silently fail close
                    }
                    return;
                }
                CSVRecord record = recordIterator.next();

                // instantiate object, use existing one if single record
                if( next == null || !singleton ) {
                    //noinspection NestedTryStatement
                    try {
                        // Reached when next is null or singleton is off. In singleton mode next is
                        // non-null when retrying after a bad row, or after next() swapped in the
                        // previously returned object, which is then refilled. New instances need a
                        // public no-argument constructor.
                        next = cls.getConstructor().newInstance();
                    } catch (InstantiationException | IllegalAccessException
                            | InvocationTargetException | NoSuchMethodException e) {
                        throw new IllegalStateException(
                                "Cannot instantiate " + cls.getSimpleName(), e);
                    }
                }

                // fill object properties, a row with any failing field is skipped
                valid = true;
                // Every setter is tried even after one fails, so a bad row yields one error per
                // failing cell. Cells are read at the column index found in the header.
                for(int i = 0; i < fieldCnt; i ++ ) {
                    try {
                        propertySetters.get(i).parse(record.get(fieldMap[i]), next);

                    } catch (Exception e) {
                        String errKey = propertySetters.get(i).getCustomError();

                        // With a custom error key the message is the localized text, a space, then
                        // the exception message; without one it is only the exception message.
                        String msg = (errKey != null ? Localizer.getString(errKey) + " " : "")
                                + e.getMessage();

                        if( logErrors ) {
                            // The record number is lowered by one so the header is not counted and
                            // the first data row reports 1.
                            recordErrors.add(
                                    new RecordLoadingError(
                                            i,
                                            record.getRecordNumber() - 1,
                                            parser.getCurrentLineNumber(),
                                            msg,
                                            Lists.newArrayList(record.iterator()).toString())
                            );
                        }

                        valid = false;
                    }
                }
            } while (!valid);
        }

        /**
         * Writes every collected error at level 5 under csv.error, naming the column by its header
         * name, then empties the list so no error is logged twice.
         */
        private void logErrors() {
            if( !recordErrors.isEmpty() ) {
                for(RecordLoadingError rerr: recordErrors) {
                    errorLog.add(5, "csv.error",
                            "table", sourceName,
                            "col", colNames[rerr.colNo],
                            "record_no", rerr.recordNo,
                            "line_no", rerr.lineNo,
                            "message", rerr.message +  " - " + rerr.rawRecord);
                }

                recordErrors.clear();
            }
        }

        @Override
        public boolean hasNext() {
            // next is loaded ahead by the constructor and by each next() call, so no reading
            // happens here.
            return next != null;
        }

        @Override
        public T next() {
            // Errors gathered while loading the object about to be returned, including those of
            // rows skipped before it, are flushed first.
            logErrors();

            // swap objects
            T tmp = next;
            // The swap keeps the caller's object in obj while loadNext fills the other slot; in
            // singleton mode the object returned by the call before this one is the one
            // overwritten.
            next = obj;
            obj = tmp;

            loadNext();
            if(next == null)
                logErrors();

            return obj;
        }
    }

    /**
     * Setters are built once per call from cls. The parser is created here but the header is only
     * read by the first iterator() call; the first full iteration closes the parser, so only one
     * pass over the Iterable yields data.
     */
    public <T> Iterable<T> load(Reader reader, String sourceName,
                                Class<T> cls, boolean singleton, boolean logErrors) throws IOException {
        List<PropertySetter<String>> propertySetters = PropertySetters.createFor(cls,
                new CsvPropertySetterFactory(dateFormat, dateTimeFormat, numFormat));

        final CSVParser parser = new CSVParser(reader, format);

        return () -> new LoadingIterator<>(cls, propertySetters, parser,
                sourceName, singleton, logErrors);

    }
}
