package ptqi.model;

import cz.dalteza.inplan.tab.ann.DefaultStringValue;

/**
 * Optional parameters that can be used for test purposes.
 *
 */
public class Parameter
{
	public String	name;

	/**
	 * Defaults to an empty string when only name is given.
	 */
	@DefaultStringValue("")
	public String	value;

}
