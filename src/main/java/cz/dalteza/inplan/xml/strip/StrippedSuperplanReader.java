/*
 * Everything here is static and runs in a fixed order: load the full configuration, scan the plan
 * with ActivePartsParser, write and reload the reduced configuration, then load the plan. The plan
 * ByteSource is opened twice, once for the SAX scan and once for the real load, so it must be
 * readable more than once. The configuration source is opened only once; the reduced configuration
 * comes from an intermediate buffer that is discarded before the plan is loaded.
 */
package cz.dalteza.inplan.xml.strip;

import com.google.common.io.ByteSource;
import com.google.common.io.FileBackedOutputStream;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.xml.InvalidXmlException;
import cz.dalteza.inplan.xml.RobustSuperplanLoadResult;
import cz.dalteza.inplan.xml.ShopSerializer;
import cz.dalteza.inplan.xml.SuperplanSerializationException;
import cz.dalteza.inplan.xml.SuperplanSerializer;
import cz.dalteza.inplan.xml.XmlSource;

import java.io.IOException;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.xml.sax.SAXException;

/**
 * Loads a superplan together with a shop configuration stripped down to the materials and products
 * used by the plan:
 * First the full shop configuration is loaded and the plan is scanned for the used materials/products.
 * Then a stripped shop configuration is written to a temporary stream and loaded again,
 * and finally the plan is loaded against the stripped configuration.
 *
 */
public class StrippedSuperplanReader {

    /**
     * Failure to open the configuration becomes an InvalidXmlException. Failure to reopen the plan
     * becomes a SuperplanSerializationException, as do the scan errors raised by loadUsedMatprods.
     */
    public static Superplan loadFromXml(ByteSource confXml, ByteSource planXml) throws InvalidXmlException, SuperplanSerializationException {
        ShopConfiguration fullConf;
        try {
            fullConf = ShopSerializer.loadFromXml(confXml.openStream());
        } catch (IOException e) {
            throw new InvalidXmlException("Cannot open shop configuration XML.", e);
        }

        Set<Material> usedMatprods = loadUsedMatprods(planXml, fullConf);

        ShopConfiguration strippedConf = createStrippedConfiguration(fullConf, usedMatprods);
        // Clearing these locals means this method no longer holds the full configuration or the
        // used set while the plan is loaded.
        usedMatprods = null;
        fullConf = null;

        RobustSuperplanLoadResult result;
        try {
            // The plan is read again here from a fresh stream, this time against the stripped
            // configuration.
            result = SuperplanSerializer.robustLoadFromXml(XmlSource.create(planXml.openStream()), strippedConf, true);
        } catch (IOException e) {
            throw new SuperplanSerializationException("Cannot open plan XML for the 2nd time.", e);
        }

        return result.getSuperplan();
    }

    /**
     * Builds a new parser bound to the full configuration and runs it over the plan. The result is
     * the parser's unmodifiable view of its identity set. An IOException raised while opening or
     * during parsing is reported with the same "Cannot open" message.
     */
    private static Set<Material> loadUsedMatprods(ByteSource planXml, ShopConfiguration fullConf) throws SuperplanSerializationException {
        ActivePartsParser app;
        try {
            app = new ActivePartsParser(fullConf);
            app.parse(planXml.openStream());
            return app.getUsedMatprods();
        } catch (IOException e) {
            throw new SuperplanSerializationException("Cannot open superplan XML.", e);
        } catch (SAXException e) {
            throw new SuperplanSerializationException("Cannot parse superplan XML.", e);
        }
    }

    /**
     * The writer gets the used set, and its output is loaded back as a fresh ShopConfiguration.
     * The return expression runs before the finally block, so the configuration is fully loaded
     * before the buffer is reset. Any IOException from reset is swallowed, so cleanup never masks
     * the result or the original exception.
     */
    private static ShopConfiguration createStrippedConfiguration(ShopConfiguration fullConf, Set<Material> usedMatprods) throws InvalidXmlException {
        ShopSerializer.ShopConfWriter scw = new ShopSerializer.ShopConfWriter(fullConf, usedMatprods);

        // The threshold is 16 * 1024 * 1024 = 16,777,216 bytes; output up to that size stays in
        // memory and larger output goes to a temporary file, which reset removes.
        FileBackedOutputStream fbos = new FileBackedOutputStream(16*1024*1024); // 16 MB
        try {
            scw.writeConfiguration(fbos);
            return ShopSerializer.loadFromXml(fbos.asByteSource().openStream());
        } catch (XMLStreamException e) {
            throw new InvalidXmlException("Cannot read temporary conf.", e);
        } catch (IOException e) {
            throw new InvalidXmlException("Cannot write temporary conf file.", e);
        } finally {
            try {
                fbos.reset();
            } catch (IOException ignored) {

            }
        }
    }

}
