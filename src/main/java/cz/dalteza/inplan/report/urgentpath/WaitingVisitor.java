/*
 * Callback with one visit method for each of the five waiting kinds.
 */
package cz.dalteza.inplan.report.urgentpath;

public interface WaitingVisitor {

	void visit(CapacityWaiting waiting);
	
	void visit(AuthorizationWaiting waiting);

	void visit(ToolWaiting waiting);
	
	void visit(MaterialWaiting waiting);
	
	void visit(ReleaseDateWaiting waiting);
	
}
