/*
 * Unchecked exception for planning failures; its message comes from the wrapped cause whenever one
 * is set, and its static helper returns an existing instance unchanged or wraps any other
 * exception.
 */
package cz.dalteza.inplan.planning.algorithms;

public class InternalPlanningException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InternalPlanningException() {
		super();
	}

	public InternalPlanningException(String message) {
		super(message);
	}

	public InternalPlanningException(Throwable cause) {
		super(cause);
	}

	public InternalPlanningException(String message, Throwable cause) {
		super(message, cause);
	}

	@Override
	public String getMessage() {
		// An explicit message is hidden whenever a cause is present.
		return getCause() == null ? super.getMessage() : getCause().getMessage();
	}

	public static InternalPlanningException chainPlanningException(Exception e) {
		if (e instanceof InternalPlanningException) {
			return (InternalPlanningException)e;
		} else {
			return new InternalPlanningException(e);
		}
	}

}
