/*
 * Checked base exception for the server API, passing the four standard Exception constructors
 * through unchanged.
 */
package cz.dalteza.inplan.remote.common;

public class ServerApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerApiException() {
		super();
	}

	public ServerApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServerApiException(String message) {
		super(message);
	}

	public ServerApiException(Throwable cause) {
		super(cause);
	}
}
