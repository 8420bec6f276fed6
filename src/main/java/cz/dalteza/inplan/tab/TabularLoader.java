package cz.dalteza.inplan.tab;

import java.io.IOException;
import java.util.List;

/**
 * Foundational interface for any loader to read records/lines.
 */
public interface TabularLoader {

    /**
     * @throws IOException when there is an error reading the rows
     */
    <T> Iterable<T> load(Class<T> rowType) throws IOException;

    /**
     * @throws IOException when there is an error reading the rows
     */
    <T> List<T> loadList(Class<T> rowType) throws IOException;
}
