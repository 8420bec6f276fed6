package cz.dalteza.inplan.xml;

/**
 * Exception signalising that a superplan XML could not be converted to the current version.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionException() {
        super();
    }

    public ConversionException(Throwable cause) {
        super(cause);
    }
}
