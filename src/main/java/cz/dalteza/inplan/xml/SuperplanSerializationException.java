/*
 * Checked exception for failures while serialising superplan data. Its four constructors pass the
 * message and cause straight through to Exception without adding anything.
 */
package cz.dalteza.inplan.xml;

/**
 * Exception signalising we couldn't serialise superplan data
 */
public class SuperplanSerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SuperplanSerializationException() {
        super();
    }

    public SuperplanSerializationException(String message) {
        super(message);
    }

    public SuperplanSerializationException(Throwable cause) {
        super(cause);
    }

    public SuperplanSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
