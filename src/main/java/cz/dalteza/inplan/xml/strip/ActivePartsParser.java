package cz.dalteza.inplan.xml.strip;

import com.google.common.collect.Sets;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class for parsing the stage XML - an XML of the processing plan - and collecting all used materials/products.
 *
 */
class ActivePartsParser {

    private final XMLReader reader;
    private final ShopConfiguration conf;
    private final Set<Material> usedMatprods;

    public ActivePartsParser(ShopConfiguration conf) {
        this.conf = conf;
        // Identity set, so materials are told apart by reference and not by their equals().
        this.usedMatprods = Sets.newIdentityHashSet();

        // init the parser
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser parser;
        try {
            // do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser = spf.newSAXParser();
            this.reader = parser.getXMLReader();
        } catch (Exception e) {
            // Any failure while configuring the parser is rethrown unchecked, so a parser either
            // has a working reader or is never constructed.
            throw new IllegalStateException("Cannot initialize the SAX parser.", e);
        }

        // The handler writes straight into usedMatprods of this instance, so one instance must not
        // parse two streams at the same time.
        reader.setContentHandler(new ActivePartsHandler());
    }

    public void parse(InputStream inputStream) throws IOException, SAXException {
        // Only the materials of the last parsed stream are kept. A set returned earlier by
        // getUsedMatprods() is a view and changes with this.
        usedMatprods.clear();
        reader.parse(new InputSource(inputStream));
    }

    public Set<Material> getUsedMatprods() {
        return Collections.unmodifiableSet(usedMatprods);
    }

    /**
     * Collects all used material attributes of CustomerRequests and product attributes of GeneralizedOrderRequests.
     */
    private class ActivePartsHandler extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Stays -1 for other elements or when the attribute is missing, and then nothing is
            // collected.
            int index = -1;
            if ("gor".equals(qName)) {
                index = attributes.getIndex("product");
            } else if ("request".equals(qName)) {
                index = attributes.getIndex("material");
            }

            // DO NOT collect used materials in CRC, BOM, etc.
            // Unused materials there are shoved out by createStrippedConfiguration(),
            // and unused products are ignored anyway during superplan load because there are no CRs/ARs for them.

            if (index >= 0) {
                Material m = conf.getMatprod(attributes.getValue(index));
                // Names not present in the configuration are skipped silently.
                if (m != null) {
                    Product.collectMpRec(m, usedMatprods);
                }
            }
        }
    }

}
