package cz.dalteza.inplan.store;

/**
 * An exception thrown during deserialization of a store.
 */
public class StoreSerializationException extends Exception {

	/**
	 * Fixed so that serialized instances keep deserializing across rebuilds. This is a checked
	 * exception, so callers must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new serialization exception with <code>null</code> as its detail message. The cause is not
	 * initialized, and may subsequently be initialized by a call to {@link #initCause}.
	 */
	public StoreSerializationException() {
		super();
	}

	/**
	 * Constructs a new serialization exception with the specified detail message and cause.
	 * 
	 * <p>Note that the detail message associated with <code>cause</code> is <i>not</i> automatically incorporated in
	 * this exception's detail message.
	 * 
	 * @param message the detail message (which is saved for later retrieval by the {@link #getMessage()} method).
	 * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt>
	 *            value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public StoreSerializationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructs a new serialization exception with the specified detail message. The cause is not initialized, and may
	 * subsequently be initialized by a call to {@link #initCause}.
	 * 
	 * @param message the detail message. The detail message is saved for later retrieval by the {@link #getMessage()}
	 *            method.
	 */
	public StoreSerializationException(final String message) {
		super(message);
	}

	/**
	 * Constructs a new serialization exception with the specified cause and a detail message of
	 * <tt>(cause==null ? null : cause.toString())</tt> (which typically contains the class and detail message of
	 * <tt>cause</tt>). This constructor is useful for serialization exceptions that are little more than wrappers for
	 * other throwables.
	 * 
	 * @param cause the cause (which is saved for later retrieval by the {@link #getCause()} method). (A <tt>null</tt>
	 *            value is permitted, and indicates that the cause is nonexistent or unknown.)
	 */
	public StoreSerializationException(final Throwable cause) {
		super(cause);
	}
}
