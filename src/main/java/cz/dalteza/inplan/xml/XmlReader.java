package cz.dalteza.inplan.xml;

import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads XML documents from {@link XmlSource}s into dom4j documents.
 */
public final class XmlReader {

    private XmlReader() {
    }

    /**
     * Reads the document, validating it against the XSD schema at {@code schema}; any validation error
     * fails the reading.
     */
    public static Document readWithExternalXsdValidation(XmlSource source, URL schema)
            throws SAXException, ParserConfigurationException, IOException, DocumentException {
        Schema xsd = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setSchema(xsd);

        SAXReader reader = new SAXReader(factory.newSAXParser().getXMLReader());
        reader.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException exception) {
            }

            @Override
            public void error(SAXParseException exception) throws SAXException {
                throw exception;
            }

            @Override
            public void fatalError(SAXParseException exception) throws SAXException {
                throw exception;
            }
        });
        return source.read(reader);
    }

    /**
     * Reads the document without any validation.
     */
    public static Document readWithoutValidation(XmlSource source) throws DocumentException, IOException {
        return source.read(new SAXReader());
    }
}
