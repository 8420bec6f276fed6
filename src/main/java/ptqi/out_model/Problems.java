package ptqi.out_model;

/**
 * One reported problem, whose problem value corresponds to ProblemCat.problem.
 */
public class Problems
{
	/** Typ problemu */
	public String	problem;

	/** Stopien istotnosci problemu: 'ERROR' lub 'WARNING' */
	public String	level;

	/** Wskaznik problemu */
	public int		priority;

	/** Szczegoly problemu */
	public String	details;
}
