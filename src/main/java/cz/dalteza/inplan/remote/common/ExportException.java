package cz.dalteza.inplan.remote.common;

/**
 * Thrown when a plan cannot be exported to the server.
 */
public class ExportException extends ServerApiException {

	private static final long serialVersionUID = 1L;

	public ExportException() {
		super();
	}

	public ExportException(String message) {
		super(message);
	}

	public ExportException(Throwable cause) {
		super(cause);
	}
}
