/*
 * Import failure whose localized message falls back to a generic localized text when no usable
 * message was given.
 */
package cz.dalteza.inplan.remote.common;

import cz.dalteza.inplan.util.Localizer;

public class ImportException extends ServerApiException {

	private static final long serialVersionUID = 1L;

	/**
	 * Displayed in the GUI with {@link Exception#getLocalizedMessage() getLocalizedMessage()}
	 */
	private final String localizedMessage;

	public ImportException() {
		this.localizedMessage = null;
	}

	public ImportException(String message) {
		super(message);
		this.localizedMessage = message;
	}

	public ImportException(Throwable cause) {
		super(cause);
		this.localizedMessage = null;
	}

	public ImportException(String message, Throwable cause) {
		super(message, cause);
		this.localizedMessage = message;
	}

	@Override
	public String getLocalizedMessage() {
		// A null, empty or whitespace-only message returns the text under the localizer key, and
		// so do the no-arg and cause-only constructors. Otherwise the constructor message is
		// returned unchanged.
		if ((this.localizedMessage == null) || this.localizedMessage.trim().equals("")) {
			return Localizer.getString("menu.import.failure.message");
		} else {
			return getMessage();   // return the message passed in constructor
		}
	}
}
