package cz.dalteza.inplan.xml;

/**
 * Exception signalising that an XML document could not be read, validated or parsed.
 */
public class InvalidXmlException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidXmlException(String message) {
        super(message);
    }

    public InvalidXmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
