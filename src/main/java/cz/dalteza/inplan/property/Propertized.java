/*
 * Contract for identifiable entities that hold property values keyed by PropertyDefinition,
 * readable by definition or by name and replaceable one at a time or as a whole map.
 */
package cz.dalteza.inplan.property;

import cz.dalteza.inplan.util.Identifiable;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All entities containing properties have to implement this interface.
 */
public interface Propertized extends Identifiable {

    void setProperties(@Nullable Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions definitions);

    void setProperty(@Nonnull PropertyDefinition propertyDefinition, @Nullable Object value);

    void resetProperties(@Nonnull Map<PropertyDefinition, Object> properties);

    @Nullable
    Object getProperty(@Nonnull String name);

    @Nullable
    Object getProperty(@Nonnull PropertyDefinition propertyDefinition);

    @Nonnull
    Map<PropertyDefinition, Object> getProperties();
}
