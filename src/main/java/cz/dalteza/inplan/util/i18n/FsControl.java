package cz.dalteza.inplan.util.i18n;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundle control loading UTF-8 properties bundles from a directory of the file system, with no fallback
 * to the JVM's default locale as {@link CpControl}.
 */
public class FsControl extends CpControl {

    private final File dir;

    public FsControl(File dir) {
        this.dir = dir;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        File f = new File(dir, toBundleName(baseName, locale) + ".properties");
        if (!f.isFile()) {
            return null;
        }
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(r);
        }
    }

    @Override
    public boolean needsReload(String baseName, Locale locale, String format, ClassLoader loader, ResourceBundle bundle,
                               long loadTime) {
        File f = new File(dir, toBundleName(baseName, locale) + ".properties");
        return f.lastModified() > loadTime;
    }
}
