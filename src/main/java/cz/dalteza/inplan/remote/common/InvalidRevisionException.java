/*
 * Export failure that stores an expected and a received revision number next to its message, for
 * callers to report or compare.
 */
package cz.dalteza.inplan.remote.common;

public class InvalidRevisionException extends ExportException {

	private static final long serialVersionUID = 1L;

	private long expectedRevision;
	private long receivedRevision;

	public InvalidRevisionException(long expectedRevision, long receivedRevision, String message) {
		super(message);
		this.expectedRevision = expectedRevision;
		this.receivedRevision = receivedRevision;
	}

	public long getExpectedRevision() {
		return expectedRevision;
	}

	public long getReceivedRevision() {
		return receivedRevision;
	}
}
