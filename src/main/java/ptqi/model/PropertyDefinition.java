package ptqi.model;

import cz.dalteza.inplan.tab.ann.DefaultBooleanValue;
import cz.dalteza.inplan.tab.ann.DefaultIntValue;
import cz.dalteza.inplan.tab.ann.DefaultStringValue;

/**
 * Property definition, optionally table enumerating possible values.
 * <p>
 * Properties allowed by Re-plan are defined in PropertyDefinition.
 * If PropertyValues are used to add additional properties, new fields in
 * the model package have to be created, with @ExtraField annotation.
 */
public class PropertyDefinition
{
	/**
	 * Class of the (Ge)ActionRequest object, e.g. material, matprodCat, operation
	 */
	public String	propertyName;

	/**
	 * Type of the object, e.g. component, customerRequest, routing
	 */
	public String	effectivity;

	/**
	 * Type of property value that can be NUMBER, TEXT, NATURAL, ENUM
	 */
	public String	type;

	/**
	 * Property label (key) to be presented in result
	 */
	public String	label;

	/**
	 * Defaults to an empty string; propertyOrder defaults to 100 and visible to true when not
	 * given.
	 */
	@DefaultStringValue("")
	public String	description;

	/**
	 * Property presentation order within the object.
	 */
	@DefaultIntValue(100)
	public int		propertyOrder;

	/**
	 * Indication whether property may be presented in result
	 */
	@DefaultBooleanValue(true)
	public boolean	visible;
}
