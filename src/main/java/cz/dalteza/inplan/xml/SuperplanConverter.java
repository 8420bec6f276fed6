package cz.dalteza.inplan.xml;

public interface SuperplanConverter {

    /**
     * Version (namespace version) which this converter converts from
     */
    public int getFromVersion();

    /**
     * Version (namespace version) which this converter converts to
     */
    public int getToVersion();

    /**
     * Returns a source holding the content converted from getFromVersion to getToVersion.
     */
    public XmlSource convert(XmlSource source) throws ConversionException;
}
