package cz.dalteza.inplan.plan;

/**
 * Simple Visitor design pattern implementation for {@link WorkplaceActivity}
 * redirecting with double dispatch to the visitor implementation.
 * 
 * <p>This is not beautiful pattern for subclasses of {@link WorkplaceActivity},
 * but allows safe type-based operations on the list of workplace activities
 * which might have new subclasses added in the future, and therefore the pattern
 * helps to silently callback unimplemented feature so the developer do not
 * forget to provide implementation of the operation.</p>
 */
public interface WorkplaceActivityVisitor {
	
	/**
	 * One overload per subclass. Adding a subclass means adding a method here, and every visitor
	 * then fails to compile until it handles it.
	 */
	void visit(OfflineActivity offline);

	void visit(ActionActivity action);
	
	void visit(CumulativeWorkplaceActivity cwa);
	
	void visit(RebuildActivity rebuild);

	void visit(Bubble bubble);
	
}
