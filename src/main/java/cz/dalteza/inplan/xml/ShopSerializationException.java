/*
 * Checked exception for failures while serializing shop data. Its four constructors pass the
 * message and cause straight through to Exception.
 */
package cz.dalteza.inplan.xml;

/**
 * Exception signalising we couldn't serialize shop data
 */
public class ShopSerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ShopSerializationException() {
        super();
    }

    public ShopSerializationException(String message) {
        super(message);
    }

    public ShopSerializationException(Throwable cause) {
        super(cause);
    }

    public ShopSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
