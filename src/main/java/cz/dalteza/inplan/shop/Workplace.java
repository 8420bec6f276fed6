/*
 * Describes a production workplace that can be created only through its nested Builder. The
 * builder collects a name, description, capability strings and rebuild types, and build() hands
 * the builder to the private constructor, which validates and copies them. Rebuild types are kept
 * twice: as a name-ordered set for iteration and as a name-keyed map for getRebuildType lookups.
 * Property access is delegated to a per-instance PropertySupport, and the builder can be re-seeded
 * with reset or updateFrom.
 */
package cz.dalteza.inplan.shop;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.property.PropertySupport;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * <p>Pracovní místo ve výrobě.</p>
 */
public class Workplace implements Propertized
	{
	/** Název. */
	private final String name;
	/** Schopnosti. */
	private final Set<String> capabilities;
	/** Typy přestaveb. */
	private final Set<RebuildType> rebuildTypes;
	/** Typy přestaveb podle názvu. */
	private final Map<String, RebuildType> rebuildTypesMap;
	/** Kumulativní pracoviště. */
	private final boolean cumulative;
	/** Popis. */
	private final String description;
	/** Podpora vlastností. */
	private final PropertySupport propertySupport;

	/** Konstruktor z builderu. */
	private Workplace(Builder bob)
		{
		// Validation runs before any field is set: a null name or description throws
		// NullPointerException, while an empty capability set throws IllegalStateException because
		// checkState is used.
		Preconditions.checkNotNull(bob.name, "Workplace name cannot be null.");
		Preconditions.checkNotNull(bob.description, "Workplace description cannot be null.");
		Preconditions.checkState(bob.capabilities.size() > 0, "Workplace must have at least one capability.");
		name = bob.name;
		// Copies the builder's set, so capabilities added to the builder after build() do not
		// reach this workplace.
		capabilities = Sets.newHashSet(bob.capabilities);
		// Ordering comes from RebuildType.nameComparator(), which also decides which entries count
		// as duplicates.
		rebuildTypes = Sets.newTreeSet(RebuildType.nameComparator());
		rebuildTypes.addAll(bob.rebuildTypes);
		rebuildTypesMap = Maps.newHashMap();
		cumulative = bob.cumulative;
		description = bob.description;
		propertySupport = new PropertySupport();

		// Keys by getName(); if two entries share a name, the one iterated later replaces the
		// earlier in the map.
		for (RebuildType rt : bob.rebuildTypes)
			rebuildTypesMap.put(rt.getName(), rt);
		}

	/**
	 * Vrátit jméno.
	 */
	public String getName()
		{
		return name;
		}

	/**
	 * Vrátit název jako ID.
	 */
	@Nonnull
	@Override
	public String getId()
		{
		return name;
		}

	/**
	 * Vrátit schopnosti.
	 */
	public Set<String> getCapabilities()
		{
		return capabilities;
		}

	/**
	 * Má pracoviště danou schopnost.
	 *
	 * @param capability schopnost
	 * @return true, pokud schopnost patří pracovišti
	 */
	public boolean hasCapability(String capability)
		{
		return capabilities.contains(capability);
		}

	/**
	 * Debug.
	 *
	 * @return debug text
	 */
	@Override
	public String toString()
		{
		return "Workplace(name=" + name + ')';
		}

	/** Kumulativní pracoviště. */
	public boolean isCumulative()
		{
		return cumulative;
		}

	/** Popis. */
	@Nonnull
	public String getDescription()
		{
		return description;
		}

	/** Typy rebuildů, co pracoviště dokáže. */
	public Set<RebuildType> getRebuildTypes()
		{
		return rebuildTypes;
		}

	/**
	 * Rebuild time získat přes rebuild type akce.
	 *
	 * @param a akční instance
	 * @return rebuild time
	 * @throws IllegalArgumentException nemá rebuild type dané akce
	 */
	@Deprecated
	public long getRebuildTime(Action a) throws IllegalArgumentException
		{
		// Unlike getRebuildType, which returns null for an unknown type, this fails with
		// IllegalArgumentException.
		String type = a.getRebuildType();
		RebuildType art = getRebuildType(type);
		if (art == null) throw new IllegalArgumentException(
				String.format("Workplace %s does not contain rebuild type %s of action %s of product %s.",
							   getName(), type, a.getName(), a.getProduct().getName()));
		return art.getTime();
		}

	/**
	 * Vrátit typ rebuildu.
	 *
	 * @param name název
	 * @return typ rebuildu nebo null
	 */
	public RebuildType getRebuildType(String name)
		{
		// A null name throws NullPointerException, while an unknown name yields null.
		Preconditions.checkNotNull(name);
		return rebuildTypesMap.get(name);
		}

	/** Nejdelší čas rebuildu. */
	public long getMaxRebuildTime()
		{
		// Starting from Long.MIN_VALUE means a workplace with no rebuild types returns
		// Long.MIN_VALUE; with times 5 and 12 the loop ends at 12.
		long maxRt = Long.MIN_VALUE;
        for (RebuildType rt : rebuildTypes)
			if (rt.getTime() > maxRt)
				maxRt = rt.getTime();
		return maxRt;
		}

	/** Set properties. */
	@Override
	public void setProperties(Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions definitions)
		{
		// Passes the runtime class, which is a subclass's class when Workplace is extended.
		propertySupport.setProperties(getClass(), properties, definitions);
		}

	@Override
	public void resetProperties(@Nonnull Map<PropertyDefinition, Object> properties)
		{
		propertySupport.resetProperties(getClass(), properties);
		}

	@Override
	public void setProperty(@Nonnull PropertyDefinition pd, Object value)
		{
		propertySupport.setProperty(getClass(), pd, value);
		}

	@Override
	public Object getProperty(@Nonnull String name)
		{
		// The name-based lookup is the only property delegate that does not pass the class.
		return propertySupport.getProperty(name);
		}

	@Override
	public Object getProperty(@Nonnull PropertyDefinition def)
		{
		return propertySupport.getProperty(getClass(), def);
		}

	/** Get properties. */
	@Nonnull
	@Override
	public Map<PropertyDefinition, Object> getProperties()
		{
		return propertySupport.getProperties();
		}

	/**
	 * Builder pro pracoviště.
	 */
	public static class Builder
		{
		private String name;
		private boolean cumulative;
		private String description;
		private Set<String> capabilities;
		private Set<RebuildType> rebuildTypes;

		/** Empty. */
		public Builder()
			{
			// Sets the defaults: no name, not cumulative, an empty description and empty sets.
			reset();
			}

		/** Reset. */
		public void reset()
			{
			name = null;
			cumulative = false;
			// The empty-string default lets build() pass the description check unless
			// setDescription(null) was called.
			description = "";
			capabilities = Sets.newHashSet();
			// Uses the same comparator as Workplace, so duplicate detection is consistent between
			// the two.
			rebuildTypes = Sets.newTreeSet(RebuildType.nameComparator());
			}

		/** Převzít hodnoty z pracoviště. */
		public void updateFrom(Workplace workplace)
			{
			this.name = workplace.getName();
			this.cumulative = workplace.isCumulative();
			this.description = workplace.getDescription();
			this.capabilities = Sets.newHashSet(workplace.getCapabilities());
			// Fresh sets are created here, so later additions to the builder do not change the
			// source workplace.
			this.rebuildTypes = Sets.newTreeSet(RebuildType.nameComparator());
			this.rebuildTypes.addAll(workplace.getRebuildTypes());
			}

		/** Vrátit jednoznačný název. */
		public String getName()
			{
			return name;
			}

		/** Nastavit jednoznačný název. */
		public void setName(String name)
			{
			this.name = name;
			}

		/** Kumulativní pracoviště. */
		public boolean isCumulative()
			{
			return cumulative;
			}

		/** Nastavit kumulativní pracoviště. */
		public void setCumulative(boolean cumulative)
			{
			this.cumulative = cumulative;
			}

		/** Vrátit popis. */
		public String getDescription()
			{
			return description;
			}

		/** Nastavit popis. */
		public void setDescription(String description)
			{
			this.description = description;
			}

		/** Vrátit schopnosti. */
		public Set<String> getCapabilities()
			{
			// Read-only views of the live builder sets, so later additions show up through them.
			return Collections.unmodifiableSet(capabilities);
			}

		/** Přidá schopnost. */
		public void addCapability(String cap)
			{
			Preconditions.checkNotNull(cap);
			// A null capability throws NullPointerException and an empty string throws
			// IllegalArgumentException.
			Preconditions.checkArgument(!cap.isEmpty());
			capabilities.add(cap);
			}

		/** Přidá schopnosti. */
		public void addCapabilities(Collection<String> caps)
			{
			Preconditions.checkNotNull(caps);
            for (String cap : caps)
                addCapability(cap);
			}

		/** Vrátit typy přestavby. */
		public Set<RebuildType> getRebuildTypes()
			{
			return Collections.unmodifiableSet(rebuildTypes);
			}

		/** Přidá typ přestavby. */
		public boolean addRebuildType(RebuildType rt)
			{
			Preconditions.checkNotNull(rt);
			// Returns false when the comparator finds an equal type already present; the set then
			// keeps the earlier entry.
			return rebuildTypes.add(rt);
			}

		/** Přidá typy přestavby. */
		public boolean addRebuildTypes(Collection<RebuildType> rebs)
			{
			Preconditions.checkNotNull(rebs);
			// Stays true only if every element was new; a duplicate does not stop the loop, and an
			// empty collection gives true.
			boolean res = true;
            for (RebuildType rt : rebs)
				{
				if (!addRebuildType(rt))
					res = false;
				}
			return res;
			}

		/** Generuje pracoviště. */
		public Workplace build()
			{
			// Because the constructor copies the collections, the builder can be changed and
			// reused after each build() call.
			return new Workplace(this);
			}
		}
	}
