package cz.dalteza.inplan.util.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundle control loading UTF-8 properties bundles from the classpath.
 * <p>
 * No fallback to the JVM's default locale is made: a missing localization falls back to the base bundle.
 */
public class CpControl extends ResourceBundle.Control {

    @Override
    public List<String> getFormats(String baseName) {
        return FORMAT_PROPERTIES;
    }

    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        return null;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        InputStream is = loader.getResourceAsStream(resourceName);
        if (is == null) {
            return null;
        }
        try (Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            return new PropertyResourceBundle(r);
        }
    }
}
