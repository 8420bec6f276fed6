/*
 * Assigns each property definition of one Propertized class a dense position, counting from 0 in
 * insertion order, so values can be kept in an indexed collection and found by definition or by
 * name. splitPropertyDefinitions groups a mixed collection by effectivity and builds one instance
 * per class. It can also add empty instances for the other entity classes it lists.
 */
package cz.dalteza.inplan.property;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This helper class provides methods for property definition batch handling and defining locations of individual
 * property in values collection.
 */
public class PropertyDefinitions {

    private Class<? extends Propertized> effectivity;

    private Map<PropertyDefinition, Integer> propertyLocations;

    private Map<String, Integer> namedPropertyLocations;

    public static Map<Class<? extends Propertized>, PropertyDefinitions> splitPropertyDefinitions(
            Collection<PropertyDefinition> propdefs,
            boolean addEmptyDefinitions) {

        // The linked multimap keeps classes in first-seen order and definitions in input order,
        // and drops a repeat of an equal definition under the same class.
        Multimap<Class<? extends Propertized>, PropertyDefinition> splittedPropdefs =
                LinkedHashMultimap.create();

        for (PropertyDefinition pd : propdefs) {
            splittedPropdefs.put(pd.getEffectivity(), pd);
        }

        Map<Class<? extends Propertized>, PropertyDefinitions> propertyDefinitions = Maps.newLinkedHashMap();

        // Starts as the full list of entity classes; each class that has definitions is removed
        // below, so only classes with none remain for the empty instances.
        Set<Class<? extends Propertized>> addedEffectivities = Sets.newHashSet();
        addedEffectivities.add(Material.class);
        addedEffectivities.add(Product.class);
        addedEffectivities.add(Workplace.class);
        addedEffectivities.add(Workplace.class);
        addedEffectivities.add(GeneralizedOrderRequest.class);
        addedEffectivities.add(GeneralizedActionRequest.class);
        addedEffectivities.add(SupplyRequest.class);
        addedEffectivities.add(CustomerRequest.class);
        addedEffectivities.add(RebuildType.class);
        addedEffectivities.add(Action.class);
        addedEffectivities.add(CumulativeAction.class);

        for (Class<? extends Propertized> effectivity : splittedPropdefs.keySet()) {
            addedEffectivities.remove(effectivity);
            propertyDefinitions.put(effectivity,
                    new PropertyDefinitions(splittedPropdefs.get(effectivity), effectivity));
        }

        if (addEmptyDefinitions) {
            for (Class<? extends Propertized> effectivity : addedEffectivities) {
                // These empty entries come after the ones with definitions, in the hash set's
                // unspecified order.
                propertyDefinitions.put(effectivity, new PropertyDefinitions(effectivity));
            }
        }

        return propertyDefinitions;
    }

    /**
     * Empty instances share immutable empty maps, so both position lookups return null.
     */
    private PropertyDefinitions(Class<? extends Propertized> effectivity) {
        this.effectivity = effectivity;
        this.propertyLocations = Collections.emptyMap();
        this.namedPropertyLocations = Collections.emptyMap();
    }

    public PropertyDefinitions(Collection<PropertyDefinition> propdefs, Class<? extends Propertized> effectivity) {
        this.effectivity = effectivity;
        this.propertyLocations = Maps.newLinkedHashMap();
        this.namedPropertyLocations = Maps.newLinkedHashMap();

        for (PropertyDefinition pd : propdefs) {
            // Every definition must belong to the given class, otherwise checkState throws
            // IllegalStateException.
            Preconditions.checkState(effectivity.equals(pd.getEffectivity()), "The property definition does not correspond to the effectivity.");

            // Definitions equal by name are skipped, so both maps receive the same entries and a
            // name's position always equals its definition's position; for example, a, b, a gives
            // a=0 and b=1.
            if (!propertyLocations.containsKey(pd)) {
                propertyLocations.put(pd, propertyLocations.size());
                namedPropertyLocations.put(pd.getName(), namedPropertyLocations.size());
            }
        }
    }

    public Collection<PropertyDefinition> getPropertyDefinitions() {
        return this.propertyLocations.keySet();
    }

    /**
     * Returns null for a definition not in this set.
     */
    public Integer getPosition(PropertyDefinition propdef) {
        return this.propertyLocations.get(propdef);
    }

    public Integer getPosition(String name) {
        return this.namedPropertyLocations.get(name);
    }

    public Class<? extends Propertized> getEffectivity() {
        return this.effectivity;
    }

}
