/*
 * Loads tables from CSV sources chosen by class: each class maps to a source name, a subclass
 * opens a Reader for that name, and the shared CsvLoader turns the text into objects.
 * fromDirectory reads files from one directory and fromMap reads byte arrays keyed by name. Errors
 * of a source are logged only on the first load of its class.
 */
package cz.dalteza.inplan.tab.csv;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.tab.TabularLoader;
import cz.dalteza.inplan.util.NameUtils;
import cz.dalteza.inplan.util.errlog.ErrorLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CsvsLoader  implements TabularLoader {
    private static final Logger log = LoggerFactory.getLogger(CsvsLoader.class);

    final CsvLoader l;
    private final Set<Class<?>> loadedClasses;

    private CsvsLoader(CsvSettings csvSettings, ErrorLog errorLog) {
        this.l = new CsvLoader(csvSettings, errorLog);

        // make sure to only log first occurrence of reading in an input CSV
        loadedClasses = Sets.newIdentityHashSet();
    }

    @Override
    public <T> Iterable<T> load(Class<T> cls) throws IOException {
        Reader rd = openReader(cls);
        // add returns false for a class loaded before, so repeated loads do not repeat the same
        // error entries; classes are compared by identity. The reader is opened first, so a
        // failing open leaves the class unmarked.
        boolean logErrors = loadedClasses.add(cls);

        // Singleton reuse is off here, so each row gets its own object, which loadList needs when
        // it collects them into a list.
        return l.load(rd, getSourceName(cls), cls, false, logErrors);
    }

    @Override
    public <T> List<T> loadList(Class<T> cls) throws IOException {
        return Lists.newArrayList(load(cls));
    }

    protected abstract <T> Reader openReader(Class<T> cls) throws IOException;

    protected abstract String getSourceName(Class<?> cls);

    public static CsvsLoader fromDirectory(@Nonnull Path dir, @Nonnull ErrorLog errorLog,
                                           CsvSettings csvSettings) throws IOException {
        Preconditions.checkNotNull(dir, "dir");
        // match exact lower case file name
        Map<String, Path> lcNames;

        // The directory is listed once, here, so files added later are not seen; two names that
        // differ only in letter case make toMap throw IllegalStateException.
        try (Stream<Path> files = Files.list(dir) ) {
            lcNames = files.collect(
                            Collectors.toMap(
                                    p -> p.getFileName().toString().toLowerCase(),
                                    p -> p));
        }

        return new CsvsLoader(csvSettings, errorLog) {
            @Override
            protected <T> Reader openReader(Class<T> cls) throws IOException {
                Path p = lcNames.get(getSourceName(cls));
                if(p != null) {
                    log.info("Loading CSV from " + p);
                    return Files.newBufferedReader(p, csvSettings.getCharset());
                } else {
                    // just fake empty input
                    log.warn("Faking empty source for " + getSourceName(cls));
                    // An empty reader has no header row, so the loader yields no objects for this
                    // class.
                    return new StringReader("");
                }
            }

            @Override
            protected String getSourceName(Class<?> cls) {
                // The lookup in openReader uses this name unchanged against lower-cased file
                // names, so only a lower-case result can match.
                return "data_src_" + NameUtils.toUnderscoreCase(cls.getSimpleName()) + ".csv";
            }
        };
    }

    public static CsvsLoader fromMap(Map<String, byte[]> map, @Nonnull ErrorLog errorLog,
                                     CsvSettings csvSettings) {
        Preconditions.checkNotNull(map);

        return new CsvsLoader(csvSettings, errorLog) {
            @Override
            protected <T> Reader openReader(Class<T> cls) throws IOException {
                String srcName = getSourceName(cls);
                // Unlike fromDirectory, a missing entry is an error rather than an empty table.
                byte[] data = map.get(srcName);
                if(data == null) {
                    throw new IllegalStateException("Cannot find " + srcName);
                }

                return new InputStreamReader(new ByteArrayInputStream(data), csvSettings.getCharset());
            }

            @Override
            protected String getSourceName(Class<?> cls) {
                return "DATA_SRC_" + NameUtils.toConstantCase(cls.getSimpleName());
            }
        };
    }
}
