/*
 * Checked exception that takes its negative error code from a Code constant, so that the API can
 * report the code to the caller; any other throwable is reported as GENERIC, which is -1.
 */
package api;

/**
 * DLL API Exception.
 */
class PlantuneDllApiException extends Exception {
	
	private static final long serialVersionUID = -1L;
	
	public static enum Code {
		GENERIC(-1),
		UNKNOWN_DATA_NAME(-2),
		INVALID_DATA(-3),
		PLANNING_INCOMPLETE(-4),
		CANNOT_CANCEL(-5),
		ALREADY_RUNS(-6);
		
		final int errorCode;
		
		private Code(int errorCode) {
			this.errorCode = errorCode;
		}
	}
	
	// DLL error code
	private final int errorCode;
	
	PlantuneDllApiException(String msg, Code code) {
		super(msg);
		
		// Only the int value is stored, so getErrorCode returns the number, not the Code constant.
		errorCode = code.errorCode;
	}
	
	int getErrorCode() {
		return errorCode;
	}
	
}
