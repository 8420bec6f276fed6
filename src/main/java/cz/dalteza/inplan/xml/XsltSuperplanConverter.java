/*
 * Upgrades a superplan document by exactly one major version by running a bundled XSLT stylesheet
 * over it. The input is parsed with a namespace-aware SAX reader that turns off external entities
 * and external DTD loading. The result is transformed into an in-memory string and returned as a
 * new string-backed XmlSource, so each converter in a chain reads the previous step's output. The
 * input source is closed only after a successful transformation.
 */
package cz.dalteza.inplan.xml;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.XMLReader;

/**
 * Superplan converter which invokes XSLT transformation
 */
public class XsltSuperplanConverter implements SuperplanConverter {

    private final int fromVersion;
    private final int toVersion;

    /** XSLT path specified as resource path */
    private final String xsltPath;

    public XsltSuperplanConverter(int fromVersion) {
        this.fromVersion = fromVersion;
        this.toVersion = fromVersion + 1;
        // Example: fromVersion 3 gives toVersion 4 and stylesheet plan-3.x.xslt, resolved relative
        // to this class's package on the classpath.
        this.xsltPath = "plan-" + fromVersion + ".x.xslt";
    }

    @Override
    public XmlSource convert(XmlSource source) throws ConversionException {
        StringReader resultReader = null;

        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // Namespace awareness matters here because the document's version is carried by its
            // root element's namespace URI.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // getJavaxSource marks the input as read, which lets closeSource be called below.
            Source xmlSource = new SAXSource(xmlReader,
                    SAXSource.sourceToInputSource(source.getJavaxSource()));
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            StreamSource xslt = new StreamSource(
                    XsltSuperplanConverter.class.getResourceAsStream(xsltPath));

            StringWriter resultWriter = new StringWriter();
            Result result = new StreamResult(resultWriter);

            Transformer transformer = transformerFactory.newTransformer(xslt);

            transformer.transform(xmlSource, result);

            // pass result into a new source again for future XSLT conversions
            resultReader = new StringReader(resultWriter.toString());
        } catch (Exception e) {
            // Any failure, such as a parse or transformation error, is wrapped here, and
            // closeSource below is then not reached.
            throw new ConversionException(e);
        }

        // close input source as we've connected it to this conversion step only
        // subsequent conversions should connect to context-bound one
        source.closeSource();

        return XmlSource.create(resultReader);
    }

    @Override
    public int getFromVersion() {
        return fromVersion;
    }

    @Override
    public int getToVersion() {
        return toVersion;
    }
}
