/*
 * Reads the superplan version from the namespace URI of an XML document's root element. For older
 * versions it builds a chain of XSLT converters that upgrades the document one major version per
 * step, up to the current major version 5. The namespace is read with a streaming reader that
 * stops at the root tag. The source is then reset so later steps can read it again from the start.
 * Both public methods begin with that parsed version.
 */
package cz.dalteza.inplan.xml;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.util.Comparators;

import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helper class for determining current superplan version from XML and for
 * XML superplan conversions.
 *
 */
public final class SuperplanVersionSupport {

    public static final int CURRENT_SUPERPLAN_VERSION_MAJOR = 5;

    public static final int CURRENT_SUPERPLAN_VERSION_MINOR = 0;

    public static final String SUPERPLAN_VERSION_PREFIX = "http://www.dalteza.cz/inplan/plan/";

    public static final String SUPERPLAN_VERSION_SUFFIX = ".x";

    /**
     * This is the prefix followed by "5.x", the namespace that current documents use.
     */
    public static final String CURRENT_SUPERPLAN_VERSION_FQ = SUPERPLAN_VERSION_PREFIX
            + CURRENT_SUPERPLAN_VERSION_MAJOR + SUPERPLAN_VERSION_SUFFIX;

    /**
     * This evaluates to "5.0".
     */
    public static final String CURRENT_SUPERPLAN_VERSION = CURRENT_SUPERPLAN_VERSION_MAJOR
            + "." + CURRENT_SUPERPLAN_VERSION_MINOR;

    /**
     * Namespace with no version segment. Documents using it, or having no namespace at all, count
     * as version 0.
     */
    public static final String VERSION_0_NAMESPACE = "http://www.dalteza.cz/inplan/plan";

    private SuperplanVersionSupport() {
    }

    /**
     * Creates a converter to convert from version to the current one
     *
     * @param fromVersion lowest version to start converting from
     */
    private static SuperplanConverterChain getConverterChain(int fromVersion) {
        // versions at or above the current one cannot be converted
        if (fromVersion >= 5) {
            return null;
        }

        // Example: fromVersion 3 gives two converters, 3 to 4 and 4 to 5, which run in that order.
        List<SuperplanConverter> converters = Lists.newArrayList();

        // convert all XSLTs from this version to the current one
        for (int i = fromVersion; i < CURRENT_SUPERPLAN_VERSION_MAJOR; ++i) {
            converters.add(new XsltSuperplanConverter(i));
        }

        return new SuperplanConverterChain(converters);
    }

    private static String parseSourceNamespace(XmlSource source) throws XMLStreamException {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // only the root element is needed, never resolve external entities
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = source.getReader(xmlInputFactory);
        // nextTag skips the prolog and whitespace up to the first start tag, so getNamespaceURI
        // reports the root element's namespace.
        reader.nextTag();
        String namespace = reader.getNamespaceURI();

        // Resetting clears the single-read flag and rewinds the underlying input, so the whole
        // document can be read again afterwards.
        source.reset();

        return namespace;
    }

    private static int parseSourceNamespaceVersion(XmlSource source)
            throws XMLStreamException, InvalidXmlException {

        String namespace = parseSourceNamespace(source);

        if (namespace == null || namespace.trim().isEmpty() || namespace.equals(VERSION_0_NAMESPACE)) {
            return 0;
        }

        String versionString = namespace;
        // Example: the prefix followed by "3.x" becomes "3" after both replacements. Any namespace
        // not built from the prefix and suffix leaves other text, which fails integer parsing
        // below.
        versionString = versionString.replace(SUPERPLAN_VERSION_PREFIX, "");
        versionString = versionString.replace(SUPERPLAN_VERSION_SUFFIX, "");

        int version = 0;
        try {
            version = Integer.valueOf(versionString);
        } catch (NumberFormatException e) {
            throw new InvalidXmlException("'" + versionString
                    + "' found instead of plan version.");
        }

        return version;
    }

    public static int isCompareWithCurrentVersion(XmlSource source) throws XMLStreamException,
            InvalidXmlException {
        int sourceVersion = parseSourceNamespaceVersion(source);
        return Comparators.compare(sourceVersion, CURRENT_SUPERPLAN_VERSION_MAJOR);
    }

    public static XmlSource convertToCurrent(XmlSource source) throws XMLStreamException,
            ConversionException, InvalidXmlException {

        int sourceVersion = parseSourceNamespaceVersion(source);
        // Versions 5 and above give a null chain, so a document already at the current version
        // also ends in ConversionException. isCompareWithCurrentVersion lets callers detect that
        // case first.
        SuperplanConverterChain converterChain = getConverterChain(sourceVersion);

        // current version is not supported
        if (converterChain == null) {
            throw new ConversionException();
        }

        return converterChain.convert(source);
    }
}
