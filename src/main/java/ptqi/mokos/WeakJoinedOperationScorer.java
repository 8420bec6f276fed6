/*
 * Operation scorer registered under a fixed score name that gives 1 to operations whose action's
 * joined property is WEAK and Integer.MAX_VALUE to every other operation.
 */
package ptqi.mokos;

import cz.dalteza.inplan.planning.mokos.AbstractOperationScorer;
import cz.dalteza.inplan.planning.mokos.Operation;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;

/**
 * Scores operations whose action is "weak joined" with 1, all other operations with Integer.MAX_VALUE.
 */
public class WeakJoinedOperationScorer extends AbstractOperationScorer<Integer>
{
	public static final String WEAK_JOINED_OPERATION_SCORE = "WEAK_JOINED_OPERATION_SCORE";


	public WeakJoinedOperationScorer()
	{
		super(WEAK_JOINED_OPERATION_SCORE);
	}


	@Override
	protected Integer getOperationScore(Operation op)
	{
		GeneralizedActionRequest gar = op.getGar();

		// Calling equals on the literal avoids a null dereference; a null or differently cased
		// value scores MAX_VALUE.
		if ("WEAK".equals(gar.getAction().getProperty("joined")))
		{
			return 1;
		}
		else
		{
			return Integer.MAX_VALUE;
		}
	}

}
