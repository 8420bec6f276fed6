package ptqi.model;

/**
 * Definition of the property values of an object,
 * optionally same properties that are transferred as fields in raw objects may be used.
 * <p>
 * Properties allowed by Re-plan are defined in PropertyDefinition.
 * If PropertyValues are used to add additional properties, new fields in
 * the model package have to be created, with @ExtraField annotation.
 */
public class PropertyValues
{
	/**
	 * Matches a PropertyDefinition.propertyName; propertyValue stays a String whatever type is
	 * defined there.
	 */
	public String	propertyName;

	/**
	 * Type of the object, e.g. component, customerRequest, routing
	 *
	 * @see PropertyDefinition
	 */
	public String	effectivity;

	/**
	 * Name of the object, e.g. name of a material or name of a product-alternative pair
	 */
	public String	targetName;

	/**
	 * Value of property. Specific value of property. Correct type of the parameter is
	 * defined in the PropertyDefinition.
	 */
	public String	propertyValue;
}
