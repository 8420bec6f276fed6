/*
 * Wraps one XML input (file, stream, URL, reader, string or byte array) behind a common interface.
 * It hands the input out once, as a dom4j Document, a StAX stream reader, or a javax.xml.transform
 * Source. A shared alreadyRead flag makes any second read throw IllegalStateException until reset
 * is called, and closeSource is only allowed after a read. Each nested subclass does the actual
 * reading, rewinding and closing for its kind of input, and how far reset can truly rewind depends
 * on that kind.
 */
package cz.dalteza.inplan.xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstracts away source of XML content reading.
 *
 * Clients operating with a XML source don't create it directly. Instead they ask caller for that
 * based on the type they already have - e.g. operating with XML from file is initialised with
 * {@link File} type.
 *
 * Reading is guaranteed to happen only once. After that {@link IllegalStateException} is thrown.
 */
public abstract class XmlSource {

    private static Logger log = LoggerFactory.getLogger(XmlSource.class);

    /**
     * Each of the three read methods sets this before delegating, so a read that then throws still
     * counts. Only reset clears it.
     */
    private boolean alreadyRead = false;

    protected abstract Document readImpl(SAXReader reader) throws DocumentException, IOException;

    protected abstract XMLStreamReader getReaderImpl(XMLInputFactory inputFactory)
            throws XMLStreamException;

    protected abstract void resetImpl() throws XMLStreamException;

    protected abstract void closeImpl();

    protected abstract Source getJavaxSourceImpl();

    public Document read(SAXReader reader) throws DocumentException, IOException {
        if (alreadyRead) {
            throw new IllegalStateException();
        }

        alreadyRead = true;
        return readImpl(reader);
    }

    public XMLStreamReader getReader(XMLInputFactory inputFactory) throws XMLStreamException {
        if (alreadyRead) {
            throw new IllegalStateException();
        }

        alreadyRead = true;
        return getReaderImpl(inputFactory);
    }

    public Source getJavaxSource() {
        if (alreadyRead) {
            throw new IllegalStateException();
        }

        alreadyRead = true;
        return getJavaxSourceImpl();
    }

    /**
     * The flag is cleared before resetImpl runs, so the source accepts a new read even if
     * rewinding throws.
     */
    public void reset() throws XMLStreamException {
        alreadyRead = false;
        resetImpl();
    }

    /**
     * Closing requires a prior read, so calling it on a fresh or just-reset source throws
     * IllegalStateException.
     */
    public void closeSource() {
        if (!alreadyRead) {
            throw new IllegalStateException();
        }

        closeImpl();
    }

    public static XmlSource create(File file) {
        return new FileXmlSource(file);
    }

    public static XmlSource create(InputStream inputStream) {
        return new IsXmlSource(inputStream);
    }

    public static XmlSource create(URL url) {
        return new UrlXmlSource(url);
    }

    public static XmlSource create(Reader reader) {
        return new ReaderXmlSource(reader);
    }

    /**
     * A StringReader supports reset without an explicit mark, returning to the start of the
     * string, so string-built sources can be rewound fully.
     */
    public static XmlSource create(String xmlContent) {
        return new ReaderXmlSource(new StringReader(xmlContent));
    }

    /**
     * Byte arrays go through the buffered stream wrapper, whose mark allows rewinding.
     */
    public static XmlSource create(byte[] xmlContent) {
        return new IsXmlSource(new ByteArrayInputStream(xmlContent));
    }

//------------------------------------------------------------------------------------------------

    private static final class FileXmlSource extends XmlSource {

        private final File file;
        /**
         * The stream is opened only when a StAX reader is requested. dom4j and StreamSource reads
         * open the file themselves.
         */
        private FileInputStream fileInputStream;

        public FileXmlSource(File file) {
            this.file = file;
        }

        @Override
        public Document readImpl(SAXReader reader) throws DocumentException, IOException {
            // A missing or unreadable file fails with FileNotFoundException before dom4j is asked
            // to parse.
            if (!file.canRead()) {
                throw new FileNotFoundException("Cannot read file " + file.getAbsolutePath());
            }

            return reader.read(file);
        }

        @Override
        protected XMLStreamReader getReaderImpl(XMLInputFactory inputFactory)
                throws XMLStreamException {
            try {
                // The stream is kept in a field so closeImpl and resetImpl can reach it. The
                // absolute path is passed as the system id.
                fileInputStream = new FileInputStream(file);
                return inputFactory.createXMLStreamReader(
                        file.getAbsolutePath(), fileInputStream);
            } catch (FileNotFoundException e) {
                throw new XMLStreamException("Cannot read file " + file.getAbsolutePath());
            }
        }

        @Override
        public String toString() {
            return file.toString();
        }

        @Override
        protected void closeImpl() {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                log.error("Failed to close file " + file.toString(), e);
            }
        }

        @Override
        protected void resetImpl() throws XMLStreamException {
            try {
                // Reset closes the current stream and opens a new one at the start of the file. It
                // relies on getReaderImpl having opened the stream first, as parseSourceNamespace
                // does.
                fileInputStream.close();
                fileInputStream = new FileInputStream(file);
            } catch (IOException e) {
                throw new XMLStreamException(e);
            }
        }

        @Override
        public Source getJavaxSourceImpl() {
            return new StreamSource(file);
        }
    }

//------------------------------------------------------------------------------------------------

    private static final class IsXmlSource extends XmlSource {

        private final InputStream inputStream;

        public IsXmlSource(InputStream inputStream) {
            // Buffer size and mark limit are both 256 KiB. reset can only rewind if no more than
            // that many bytes were read since the mark. That covers a peek at the root element,
            // but not a full read of a larger document.
            this.inputStream = new BufferedInputStream(inputStream, 256 * 1024);
            this.inputStream.mark(256 * 1024);
        }

        @Override
        public Document readImpl(SAXReader reader) throws DocumentException {
            return reader.read(inputStream);
        }

        @Override
        public String toString() {
            return inputStream.toString();
        }

        @Override
        protected XMLStreamReader getReaderImpl(XMLInputFactory inputFactory)
                throws XMLStreamException {
            return inputFactory.createXMLStreamReader(inputStream);
        }

        @Override
        protected void closeImpl() {
            try {
                inputStream.close();
            } catch (IOException e) {
                log.error("Failed to close input stream.", e);
            }
        }

        @Override
        protected void resetImpl() throws XMLStreamException {
            try {
                // Rewinds to the mark set in the constructor. If reading went past the mark limit,
                // the IOException is wrapped as XMLStreamException.
                inputStream.reset();
            } catch (IOException e) {
                throw new XMLStreamException(e);
            }
        }

        @Override
        public Source getJavaxSourceImpl() {
            return new StreamSource(inputStream);
        }
    }

//------------------------------------------------------------------------------------------------

    private static final class UrlXmlSource extends XmlSource {

        private final URL url;
        /**
         * The stream is opened only for StAX reads. dom4j and StreamSource reads open the URL on
         * their own.
         */
        private InputStream urlStream;

        public UrlXmlSource(URL url) {
            this.url = url;
        }

        @Override
        public Document readImpl(SAXReader reader) throws DocumentException {
            return reader.read(url);
        }

        @Override
        public String toString() {
            return url.toString();
        }

        @Override
        protected XMLStreamReader getReaderImpl(XMLInputFactory inputFactory)
                throws XMLStreamException {

            try {
                urlStream = url.openStream();
                return inputFactory.createXMLStreamReader(urlStream);
            } catch (IOException e) {
                throw new XMLStreamException(e);
            }
        }

        @Override
        protected void closeImpl() {
            try {
                if (urlStream != null) {
                    urlStream.close();
                }
            } catch (IOException e) {
                log.error("Failed to close input stream for URL " + url.toString(), e);
            }
        }

        @Override
        protected void resetImpl() throws XMLStreamException {
            try {
                // Reset reopens the URL, so the content is fetched again rather than rewound. Like
                // the file case, it needs a prior stream read.
                urlStream.close();
                urlStream = url.openStream();
            } catch (IOException e) {
                throw new XMLStreamException(e);
            }
        }

        @Override
        public Source getJavaxSourceImpl() {
            try {
                // The URL goes in as a system id so the transformer opens it itself. A URL that is
                // not a valid URI becomes an unchecked IllegalStateException.
                return new StreamSource(url.toURI().toString());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
    }

//------------------------------------------------------------------------------------------------

    private static final class ReaderXmlSource extends XmlSource {

        private Reader reader;

        public ReaderXmlSource(Reader reader) {
            this.reader = reader;
        }

        @Override
        protected void closeImpl() {
            try {
                reader.close();
            } catch (IOException e) {
                log.error("Failed to close reader.", e);
            }
        }

        @Override
        protected XMLStreamReader getReaderImpl(XMLInputFactory inputFactory)
                throws XMLStreamException {
            return inputFactory.createXMLStreamReader(reader);
        }

        @Override
        protected Document readImpl(SAXReader saxReader) throws DocumentException {
            return saxReader.read(reader);
        }

        @Override
        public String toString() {
            return reader.toString();
        }

        @Override
        protected void resetImpl() throws XMLStreamException {
            try {
                // A Reader that does not support reset throws IOException here, which surfaces as
                // an XMLStreamException.
                reader.reset();
            } catch (IOException e) {
                throw new XMLStreamException(e);
            }
        }

        @Override
        public Source getJavaxSourceImpl() {
            return new StreamSource(reader);
        }
    }
}
