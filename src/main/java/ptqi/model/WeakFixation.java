/*
 * Fixation entry for an order, with optional operation number, workplace name and ordering index.
 */
package ptqi.model;

import cz.dalteza.inplan.tab.ann.DefaultStringValue;

import javax.annotation.Nullable;

public class WeakFixation
{
	public String	orderName;

	@Nullable
	public Integer	operationNo;

	@DefaultStringValue("")
	public String	workplaceName;

	public int		fixationOrder;
}
