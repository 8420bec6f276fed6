/*
 * Runs a list of converters in list order, passing each one's output XmlSource to the next. The
 * chain's version span is the first converter's from-version and the last converter's to-version.
 * Callers must order the list from the lowest to the highest version.
 */
package cz.dalteza.inplan.xml;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converter which chains more different converters.
 *
 * The conversion is executed in steps converting from
 * lower version to highest one.
 */
public class SuperplanConverterChain implements SuperplanConverter {

    private static final Logger log = LoggerFactory.getLogger(SuperplanConverterChain.class);

    private final List<SuperplanConverter> converters;

    public SuperplanConverterChain(List<SuperplanConverter> converters) {
        this.converters = converters;
    }

    @Override
    public XmlSource convert(XmlSource source) throws ConversionException {
        XmlSource dest = source;
        // With an empty list the loop is skipped and the input source is returned unchanged.
        for (SuperplanConverter converter : converters) {
            log.info("Converting superplan from " + converter.getFromVersion() + " to "
                    + converter.getToVersion());

            dest = converter.convert(dest);
        }
        return dest;
    }

    @Override
    public int getFromVersion() {
        // An empty list makes this and getToVersion throw IndexOutOfBoundsException.
        return converters.get(0).getFromVersion();
    }

    @Override
    public int getToVersion() {
        return converters.get(converters.size() - 1).getToVersion();
    }
}
