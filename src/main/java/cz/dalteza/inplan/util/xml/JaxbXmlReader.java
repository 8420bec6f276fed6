package cz.dalteza.inplan.util.xml;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The class does not throw exceptions when possible. The last error
 * is available from {@link #getLastError()} alongside
 * empty {@link Optional} result.
 *
 * @param <T>
 *          type of the loaded root element
 */
public class JaxbXmlReader<T> {
  /**
   * Failures are logged at debug level only, so callers see the detail only through getLastError.
   */
  private static final Logger log = LoggerFactory.getLogger(JaxbXmlReader.class);

  private String lastError;

  private final Class<T> typeParameterClass;
  private final Schema schema;
  private final JAXBContext jaxbContext;

  /**
   * Creates a reader.
   *
   * @param typeParameterClass
   *          class expected to load
   * @param schemeUrl
   *          url representing schema for class
   */
  public JaxbXmlReader(@Nonnull Class<T> typeParameterClass, @Nonnull URL schemeUrl) {
    // Delegates with no subclasses, so the JAXB context is built from typeParameterClass alone.
    this(schemeUrl, typeParameterClass);
  }

  /**
   * Creates a reader.
   *
   * @param typeParameterClass
   *          class expected to load
   * @param schemaUrl
   *          url representing schema for class
   * @param typeParameterSubclasses
   *          subclasses of typeParameterClass
   */
  @SafeVarargs
  public JaxbXmlReader(@Nonnull URL schemaUrl, @Nonnull Class<T> typeParameterClass,
      Class<? extends T>... typeParameterSubclasses) {
    Preconditions.checkNotNull(schemaUrl);
    Preconditions.checkNotNull(typeParameterClass);

    this.typeParameterClass = typeParameterClass;

    try {
      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      // A schema that cannot be compiled fails construction with IllegalStateException, so every
      // read can rely on a valid schema.
      schema = sf.newSchema(schemaUrl);

      // When subclasses are given, the context is built from them only and typeParameterClass is
      // not passed to it; the class is then used only for the cast in read.
      if (typeParameterSubclasses.length == 0) {
        jaxbContext = JAXBContext.newInstance(typeParameterClass);
      } else {
        jaxbContext = JAXBContext.newInstance(typeParameterSubclasses);
      }
    } catch (SAXException e) {
      throw new IllegalStateException("Cannot parse XSD schema " + schemaUrl, e);
    } catch (JAXBException e) {
      throw new IllegalStateException("Cannot initialize JAXB context", e);
    }
  }

  /**
   * Reads a file of expected content. Does not throw exceptions when possible;
   * see {@link Optional#get()} and {@link #getLastError()}.
   *
   * @param path
   *          input file
   * @return deserialized instance.
   */
  public Optional<T> read(@Nonnull Path path) {
    Preconditions.checkNotNull(path);

    try {
      // A Path goes through its URL, so files and URLs share one reading and error-reporting path.
      return read(path.toUri().toURL());
    } catch (MalformedURLException e) {
      reportError("Error reading xml file.", e);
      return Optional.empty();
    }
  }

  /**
   * Reads a stream of expected content. Does not throw exceptions when possible;
   * see {@link Optional#get()} and {@link #getLastError()}.
   *
   * @param url
   *          input url
   * @return deserialized instance.
   */
  public Optional<T> read(@Nonnull URL url) {
    Preconditions.checkNotNull(url);

    try (InputStream input = url.openStream()) {
      // Only the last path segment names the input in error messages. ofNullable is needed because
      // the stream form returns null on failure.
      return Optional.ofNullable(read(input, FilenameUtils.getName(url.getPath())));
    } catch (IOException e) {
      reportError("Error reading xml file", e);
      return Optional.empty();
    }
  }

  /**
   * Reads a stream of expected content. Does not throw exceptions when
   * possible; see {@link Optional#get()} and {@link #getLastError()}.
   *
   * @param input
   *          input stream
   * @param fileName
   *          some name for error reporting
   * @return deserialized instance.
   */
  @SuppressWarnings("unchecked")
  public T read(@Nonnull InputStream input, @Nonnull String fileName) {
    Preconditions.checkNotNull(input);

    try {
      // A new Unmarshaller is made per call because Unmarshaller is not thread-safe, while
      // JAXBContext is.
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      // With the schema set, a document that does not validate fails in unmarshal as a
      // JAXBException, like malformed XML.
      jaxbUnmarshaller.setSchema(schema);

      Object unm = jaxbUnmarshaller.unmarshal(input);
      // A root of another bound type throws ClassCastException here, which is not caught.
      return typeParameterClass.cast(unm);
    } catch (JAXBException e) {
      // Validation and syntax errors arrive as a linked SAXParseException; line and column are
      // added so the message points into the file.
      if (e.getLinkedException() instanceof SAXParseException) {
        SAXParseException le = (SAXParseException) e.getLinkedException();
        
        reportError(String.format("'%s' - Parsing error on line %s column %s: %s",
                             fileName, le.getLineNumber(), le.getColumnNumber(), le.getMessage()),
                 le);
      } else {
        reportError(String.format("Unable to parse '%s'", fileName), e);
      }

      // Null means failure; the reason is in getLastError.
      return null;
    }
  }

  private void reportError(@Nonnull String msg, @Nonnull Throwable e) {
    // Each error overwrites the previous one, and a successful read leaves it unchanged, so the
    // value may come from an earlier call.
    this.lastError = msg + ": " + e.getMessage();

    log.debug(lastError, e);
  }

  /**
   * Gets the last error report. Null if no error has been reported.
   */
  public String getLastError() {
    return lastError;
  }
}
