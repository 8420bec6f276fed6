package cz.dalteza.inplan.util.regionalsettings;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.StringParser;
import cz.dalteza.inplan.util.xml.JaxbXmlReader;

import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionalSettings {
    private static final Logger log = LoggerFactory.getLogger(RegionalSettings.class);
    private final URL scheme;
    private final Path cfgFile;

    /**
     * If the configured file cannot be read, it falls back to the bundled defaults, so Formatter
     * and StringParser are always given regions.
     */
    public static void initializeFromFile(@Nonnull Path cfgFilePath) {
        var regionalSettings = new RegionalSettings(cfgFilePath);
        regionalSettings.read().ifPresentOrElse(
            RegionalSettings::setRegions,
            () -> {
                log.error("Regional settings XML not loaded, using legacy settings");
                setRegions(regionalSettings.createLegacyRegions());
            }
        );
    }

    /**
     * Formatter and StringParser receive the same instance.
     */
    private static void setRegions(@Nonnull XmlRegionalSettings regions) {
        Preconditions.checkNotNull(regions);
        Formatter.setRegions(regions);
        StringParser.setRegions(regions);
    }    

    public record RegionExample(@Nonnull String name, @Nonnull String value) {
    }    

    /**
     * Creates controller working with file with regional settings
     */
    public RegionalSettings(@Nonnull Path cfgFile) {
        Preconditions.checkNotNull(cfgFile);
        this.cfgFile = cfgFile;
        // Resolved relative to this class's package; a missing schema fails construction at once.
        scheme = getClass().getResource("regional-settings.xsd");
        Preconditions.checkNotNull(scheme);
    }

    /**
     * Creates controller for working with internal XML with regional settings
     */
    public RegionalSettings() {
        // read() passes this null path on to the reader.
        this.cfgFile = null;
        scheme = getClass().getResource("regional-settings.xsd");
        Preconditions.checkNotNull(scheme);
    }    

    /**
     * Reads regional settings
     * @return region config if settings could be read, empty optional otherwise
     */
    public Optional<XmlRegionalSettings> read() {
        final JaxbXmlReader<XmlRegionalSettings> reader = new JaxbXmlReader<>(XmlRegionalSettings.class, scheme);
        var oRegions = reader.read(cfgFile);
        if(oRegions.isEmpty()) {
            log.error("Failed to read regional settings file: {}", reader.getLastError());
        }
        return oRegions;
    }

    /**
     * Creates legacy regions from the bundled default regional settings. This is to support
     * regional settings on systems without configured regional settings file
     *
     * @return regions read from the bundled default settings
     */
    public XmlRegionalSettings createLegacyRegions() {
        final JaxbXmlReader<XmlRegionalSettings> reader = new JaxbXmlReader<>(XmlRegionalSettings.class, scheme);
        var oRegions = reader.read(Objects.requireNonNull(getClass().getResource("default_regional_settings.xml")));
        // There is no further fallback: if the bundled defaults fail to load, get() throws
        // NoSuchElementException.
        return oRegions.get();
    }    
}
