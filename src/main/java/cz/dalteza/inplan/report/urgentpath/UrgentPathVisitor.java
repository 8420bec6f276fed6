/*
 * Callback with one visit method for each kind of urgent path node.
 */
package cz.dalteza.inplan.report.urgentpath;

public interface UrgentPathVisitor {

	void visit(SrPathNode node);

	void visit(SaPathNode node);

	void visit(GarPathNode node);
	
}
