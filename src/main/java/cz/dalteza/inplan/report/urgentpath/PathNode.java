/*
 * Base of urgent-path nodes: a start time plus visitor dispatch.
 */
package cz.dalteza.inplan.report.urgentpath;

public abstract class PathNode {

	public abstract long getStart();

	public abstract void accept(UrgentPathVisitor visitor);

}
