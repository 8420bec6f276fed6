/*
 * Row linking a named definition to an output, quantity and alternative.
 */
package ptqi.model;

/**
 * Product material definitions.
 *
 */
public class FictionProducts
{
	public String		fpName;

	public String		fpOutput;

	public double		qty;

	public String		fpAlternative;
}
