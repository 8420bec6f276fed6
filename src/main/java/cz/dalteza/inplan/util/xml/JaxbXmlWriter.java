/*
 * Writes an object bound by JAXB to a file as tab-indented XML that is validated against an XSD
 * schema. The constructor parses the schema and builds the JAXBContext once, and both are kept in
 * final fields. Each call to write creates its own Marshaller and writes through an
 * AtomicFileOutput. Every failure during writing is turned into a checked Exception with a
 * message.
 */
package cz.dalteza.inplan.util.xml;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.util.io.AtomicFileOutput;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import javax.annotation.Nonnull;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class JaxbXmlWriter<T> {
  private final Schema   schema;

  private final JAXBContext jaxbContext;

  /**
   * Creates a writer.
   *
   * @param typeParameterClass
   *          class expected to store
   * @param schemeUrl
   *          url representing schema for class
   */
  public JaxbXmlWriter(@Nonnull Class<T> typeParameterClass, @Nonnull URL schemeUrl) {
    // Passes an empty subclass array, so the context is built from typeParameterClass alone.
    this(schemeUrl, typeParameterClass);
  }

  /**
   * Creates a writer.
   *
   * @param schemaUrl
   *          url representing schema for class
   * @param typeParameterClass
   *          class expected to store
   * @param typeParameterSubclasses
   *          subclasses of typeParameterClass
   */
  @SafeVarargs
  public JaxbXmlWriter(@Nonnull URL schemaUrl, @Nonnull Class<T> typeParameterClass,
      Class<? extends T>... typeParameterSubclasses) {
    Preconditions.checkNotNull(typeParameterClass);
    Preconditions.checkNotNull(schemaUrl);

    try {
      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      this.schema = sf.newSchema(schemaUrl);

      // With subclasses given, only they are passed to JAXBContext.newInstance, and
      // typeParameterClass is used just for the null check.
      if (typeParameterSubclasses.length == 0) {
        this.jaxbContext = JAXBContext.newInstance(typeParameterClass);
      } else {
        this.jaxbContext = JAXBContext.newInstance(typeParameterSubclasses);
      }
    } catch (SAXException e) {
      // Both failures become an unchecked IllegalStateException, so a bad schema URL or an
      // unbindable class fails when the writer is built, not on the first write.
      throw new IllegalStateException("Cannot parse XSD schema " + schemaUrl, e);
    } catch (JAXBException e) {
      throw new IllegalStateException("Cannot initialize JAXB context", e);
    }
  }

  public void write(@Nonnull Path path, @Nonnull T data) throws Exception {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(data);

    try {
      try (AtomicFileOutput output = new AtomicFileOutput(path)) {
        // A new Marshaller is made on every call because JAXB marshallers are not thread-safe,
        // while the shared JAXBContext is.
        Marshaller jaxbMarshaller = this.jaxbContext.createMarshaller();
        // With a schema set, marshal validates the object as it writes and throws a JAXBException
        // for data the schema rejects.
        jaxbMarshaller.setSchema(this.schema);
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        // This property is specific to the JAXB reference implementation; a provider that rejects
        // it throws a PropertyException, which is reported as a write error.
        jaxbMarshaller.setProperty("com.sun.xml.bind.indentString", "\t");
        jaxbMarshaller.marshal(data, output.getOutputStream());

        // Reached only when marshal returns normally, so a failed marshal leaves the output
        // unmarked when the try-with-resources closes it.
        output.markOk();
      }
    } catch (JAXBException e) {
      throw new Exception("Unable to write XML configuration file: " + e, e);
    } catch (IOException e) {
      throw new Exception("Cannot create XML configuration file [" + path + "]: " + e, e);
    }
  }
}
