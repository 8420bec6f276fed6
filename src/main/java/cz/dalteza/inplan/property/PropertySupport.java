package cz.dalteza.inplan.property;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enables planning classes to be extended with additional properties.
 * See the documentation of the {@link Propertized} interface for how to use
 * this class for creating custom properties.
 *
 */
public class PropertySupport {

  /**
   * Defines properties of all instances of a specific planning class.
   */
  private PropertyDefinitions definitions;

  /**
   * Values of all properties of the current instance.
   */
  private Object[] properties;

  /**
   * Creates an instance without any property values.
   */
  public PropertySupport() {
    properties = null;
    definitions = null;
  }

  /**
   * Sets all properties at once. Values are indexed by assigned property position
   * within the given property definitions.
   *
   * @param ownerClass Class of the property owner that this support is working for
   * @param properties Values of the properties
   * @param definitions Definitions of all available properties
   */
  public void setProperties(@Nonnull Class<? extends Propertized> ownerClass, @Nullable Map<PropertyDefinition, String> properties,
      @Nonnull PropertyDefinitions definitions) {
    Preconditions.checkNotNull(definitions);

    if (properties == null && this.definitions != null) {
      // No properties and already having non-null definitions: migrate to the new definitions.
      migrateToNewDefinitions(ownerClass, definitions);
      return;
    }

    this.definitions = definitions;
    this.properties = new Object[definitions.getPropertyDefinitions().size()];
    if (properties == null || properties.isEmpty()) {
      return;
    }
    Preconditions.checkState(ownerClass.equals(definitions.getEffectivity()), "Property definitions of %s cannot be used for %s.", definitions.getEffectivity(),
        ownerClass);

    for (Map.Entry<PropertyDefinition, String> pv : properties.entrySet()) {
      PropertyDefinition propertyDefinition = pv.getKey();
      Object value = propertyDefinition.getType().toValue(pv.getValue());
      Preconditions.checkArgument(ownerClass.isAssignableFrom(propertyDefinition.getEffectivity()), "Cannot apply property for %s to %s.",
          propertyDefinition.getEffectivity(), ownerClass.getName());
      Preconditions.checkArgument(definitions.getEffectivity().isAssignableFrom(propertyDefinition.getEffectivity()), "Cannot apply property for %s to %s.",
          propertyDefinition.getEffectivity(), definitions.getEffectivity().getName());
      Integer position = definitions.getPosition(propertyDefinition);
      this.properties[position] = value;
    }
  }

  /**
   * Migrates to the given definitions. Values of properties that exist in both
   * the current and the new definitions are kept; a new properties array is
   * created for the new definitions.
   *
   * @param ownerClass Class of the property owner that this support is working for
   * @param newDefs New definitions to migrate to
   */
  private void migrateToNewDefinitions(@Nonnull Class<? extends Propertized> ownerClass, @Nonnull PropertyDefinitions newDefs) {
    if (newDefs == definitions) {
      return; // Same definitions that we already have.
    }

    Preconditions.checkState(ownerClass.equals(newDefs.getEffectivity()), "Property definitions of %s cannot be used for %s.",
        newDefs.getEffectivity(), ownerClass);

    Object[] newProps = new Object[newDefs.getPropertyDefinitions().size()];
    for (PropertyDefinition def : newDefs.getPropertyDefinitions()) {
      newProps[newDefs.getPosition(def)] = getProperty(def.getName()); // TODO: What about historic properties?
    }

    properties = newProps;
    definitions = newDefs;
  }

  /**
   * Resets all property values. Unregistered properties are forgotten.
   *
   * @param ownerClass Class of the property owner that this support is working for
   * @param newProperties New values
   */
  public void resetProperties(@Nonnull Class<? extends Propertized> ownerClass, @Nonnull Map<PropertyDefinition, Object> newProperties) {
    Preconditions.checkNotNull(ownerClass);
    Preconditions.checkNotNull(newProperties);

    // Reset everything to null.
    for (int i = 0; i < properties.length; i++) {
      properties[i] = null;
    }
    for (Map.Entry<PropertyDefinition, Object> entry : newProperties.entrySet()) {
      PropertyDefinition pd = entry.getKey();
      checkEffectivity(ownerClass, pd);
      Integer position = definitions.getPosition(pd);
      if (position == null) {
        continue;
      }
      properties[position] = entry.getValue();
    }
  }

  /**
   * Sets value to the given property.
   *
   * @param ownerClass Class of the property owner that this support is working for
   * @param pd Property definition
   * @param value New value of the property
   */
  public void setProperty(@Nonnull Class<? extends Propertized> ownerClass, @Nonnull PropertyDefinition pd, Object value) {
    if (definitions == null) {
      throw new UnsupportedOperationException("Setting a property when setProperties() was not yet called is not supported.");
    }
    Preconditions.checkNotNull(pd, "Property definition is null.");
    checkEffectivity(ownerClass, pd);
    Integer position = definitions.getPosition(pd);
    Preconditions.checkNotNull(position, "The property %s for %s has no assigned position.", pd.getName(), pd.getEffectivity());
    if (value == null) {
      properties[position] = null;
      return;
    }
    Preconditions.checkArgument(pd.getType().getValueClass().isAssignableFrom(value.getClass()),
        "Value %s of type %s cannot be assigned to property %s with type %s.", value.toString(), value.getClass().getCanonicalName(), pd.getName(),
        pd.getType().getValueClass().getCanonicalName());
    properties[position] = value;
  }

  /**
   * Returns current value of the property.
   *
   * @param name Name of the property
   * @return Current property value
   */
  public Object getProperty(@Nonnull String name) {
    if (definitions == null) {
      throw new UnsupportedOperationException("Getting a property value when setProperties() was not yet called is not supported now.");
    }
    Preconditions.checkNotNull(name, "property name cannot be null");
    Integer position = definitions.getPosition(name);

    return position == null ? null : properties[position];
  }

  /**
   * Returns current value of the property.
   *
   * @param ownerClass Class of the property owner that this support is working for
   * @param def Definition of the property
   * @return Current property value
   */
  public Object getProperty(@Nonnull Class<? extends Propertized> ownerClass, @Nonnull PropertyDefinition def) {
    if (definitions == null) {
      throw new UnsupportedOperationException("Getting a property value when setProperties() was not yet called is not supported now.");
    }
    checkEffectivity(ownerClass, def);
    Integer position = definitions.getPosition(def);
    return position == null ? null : properties[position];
  }

  /**
   * Returns explicitly assigned properties. Does not return properties with
   * {@code null} values.
   *
   * @return All explicitly assigned properties
   */
  @Nonnull
  public Map<PropertyDefinition, Object> getProperties() {
    if (definitions == null) {
      throw new UnsupportedOperationException("Getting a property value when setProperties() was not yet called is not supported now.");
    }

    Map<PropertyDefinition, Object> props = Maps.newHashMap();
    for (PropertyDefinition pd : definitions.getPropertyDefinitions()) {
      Object value = properties[definitions.getPosition(pd)];
      if (value != null) {
        props.put(pd, value);
      }
    }
    return props;
  }

  /**
   * Checks whether the definition is valid for the given class.
   *
   * @param owner Class of the planning object
   * @param pd Property definition
   */
  private static void checkEffectivity(@Nonnull Class<? extends Propertized> owner, @Nonnull PropertyDefinition pd) {
    Preconditions.checkArgument(owner.isAssignableFrom(pd.getEffectivity()), "Cannot use property definition %s with effectivity %s on %s", pd.getName(),
        pd.getEffectivity().getSimpleName(), owner.getSimpleName());
  }

}
