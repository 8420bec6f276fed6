package ptqi.out_model;

/**
 * Slownik typow problemow
 *
 */
public class ProblemCat
{
	/** Identifikator problemu */
	public String	problem;

	/** Tresc problemu */
	public String	description;
}
