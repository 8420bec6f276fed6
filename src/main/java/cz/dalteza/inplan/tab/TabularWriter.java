/*
 * Opens a writer for one row type; RowsWriter.close throws no checked exceptions.
 */
package cz.dalteza.inplan.tab;

public interface TabularWriter {

    interface RowsWriter<T> extends AutoCloseable {

        void writeRow(T row);

        @Override
        void close();
    }

    <T> RowsWriter<T> writeTo(Class<T> rowType);
}
