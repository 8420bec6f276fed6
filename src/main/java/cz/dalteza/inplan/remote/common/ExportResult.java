/*
 * Serializable result of an export, holding only the revision number passed at construction.
 */
package cz.dalteza.inplan.remote.common;

import java.io.Serializable;

public class ExportResult implements Serializable {

	private static final long serialVersionUID = 1L;

	long revision;

	public ExportResult(long revision) {
		this.revision = revision;
	}

	public long getRevision() {
		return revision;
	}
}
