package cz.dalteza.inplan.shop;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.property.PropertySupport;
import cz.dalteza.inplan.util.Comparators;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import javax.annotation.Nonnull;

public class RebuildType implements Propertized {
	
	public static enum RebuildDivisibility {
		
		/** By rebuild all its materials are blocked, and stay blocked for whole time of rebuild */
		INDIVISIBLE,
		
		/** By rebuild it can block materials (in the way, in which optimizer is capable) */ 
		DIVISIBLE,
		
		/** By rebuild can be simulated like any other action. */
		OFFLINE_TRANSPARENT;
	}

	
	private final String name;
	private final long time;
	private final Bom bom;
	private final PropertySupport propertySupport;
	
	public RebuildType(String name, long time, Bom bom) {
		// The constructor guarantees a non-null name, which the comparators rely on. Time must be
		// strictly positive, so 0 is rejected.
		Preconditions.checkNotNull(name, "RebuildType.name must not be null.");
		Preconditions.checkArgument(time > 0, "RebuildType.time must be positive long.");
		this.name = name;
		this.time = time;
		// A null bom becomes an empty Bom, so getBom never returns null.
		this.bom = bom==null ? new Bom(Collections.<MaterialQuantity>emptyList()) : bom;
		this.propertySupport = new PropertySupport();
	}

	public String getName() {
		return name;
	}

	@Override
	@Nonnull
	public String getId() {
		// The name also serves as the id.
		return name;
	}

	public long getTime() {
		return time;
	}

	public Bom getBom() {
		return bom;
	}
	
	public RebuildDivisibility getDivisibility() {
		// Every instance reports DIVISIBLE unless a subclass overrides this.
		return RebuildDivisibility.DIVISIBLE;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("name", name).toString();
	}
	
	private static Comparator<RebuildType> nameCompartor;
	/**
	 * Created on first use and cached. Null RebuildTypes sort last, and names compare
	 * case-sensitively by String order.
	 */
	public static Comparator<RebuildType> nameComparator() {
		if (nameCompartor == null) {
			nameCompartor = Ordering.from(new Comparator<RebuildType>() {
				@Override
				public int compare(RebuildType rt1, RebuildType rt2) {
					return rt1.getName().compareTo(rt2.getName());
				}
			}).nullsLast();
		}
		return nameCompartor;
	}

	private static Comparator<RebuildType> fullCompartor;
	public static Comparator<RebuildType> fullComparator() {
		if (fullCompartor == null) {
			// Orders by name, then time, then BOM. Only a null RebuildType is handled by
			// nullsLast, since the BOM is never null.
			fullCompartor = Ordering.from(new Comparator<RebuildType>() {
				final Comparator<Bom> bomComparator = Bom.fullComparator(); 
				@Override
				public int compare(RebuildType rt1, RebuildType rt2) {
					int res = rt1.getName().compareTo(rt2.getName());
					if (res == 0) {
						res = Comparators.compare(rt1.getTime(), rt2.getTime());
						if (res == 0) {
							res = bomComparator.compare(rt1.getBom(), rt2.getBom());
						}
					}
					return res;
				}
			}).nullsLast();
		}
		return fullCompartor;
	}

	
	@Override
	public void setProperties(Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions definitions) {
		// Passing getClass() resolves definitions for the runtime class, including subclasses.
		propertySupport.setProperties(getClass(), properties, definitions);
	}

	@Override
	public void resetProperties(@Nonnull Map<PropertyDefinition, Object> properties) {
		propertySupport.resetProperties(getClass(), properties);
	}

	/**
	 * Set property. This allows you to set property that are not yet in the property
	 * map. If such property is not defined, IllegalArgumentException is thrown.
	 *
	 * @param pd Property definition. One of definitions for this class except dynamic.
	 * @param value Property value.
	 * @throws IllegalArgumentException if type of value is not right or if property
	 * is dynamic, or if definition is invalid for this type.
	 */
	@Override
	public void setProperty(@Nonnull PropertyDefinition pd, Object value) {
        propertySupport.setProperty(getClass(), pd, value);
	}

	@Override
	public Object getProperty(@Nonnull String name) {
		return propertySupport.getProperty(name);
	}

	@Override
	public Object getProperty(@Nonnull PropertyDefinition def) {
		return propertySupport.getProperty(getClass(), def);
	}

	@Override
	@Nonnull
	public Map<PropertyDefinition, Object> getProperties() {
		return propertySupport.getProperties();
	}
	
	
}
