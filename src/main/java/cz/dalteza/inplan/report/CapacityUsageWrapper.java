/*
 * Accumulates capacity supply and consumption over time for the capability usage report, keyed
 * both by capability name and by the capability island that holds it. The addCapacity overloads
 * record positive events for a workplace on one capability's or one island's event container.
 * takeCapacity records the matching negative event on both the capability and its island, and also
 * logs which order requests used which island and capabilities, and how much. Event containers are
 * created lazily on first access, and the getters then read this shared state back for the report.
 */
package cz.dalteza.inplan.report;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.util.EventContainer;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CapacityUsageWrapper {
	private final ShopConfiguration conf;
	private final Map<String, EventContainer> capabilityEvents;
	private final Map<CapabilityIsland, EventContainer> islandEvents;
	/**
	 * Order requests that took capacity on each island; only takeCapacity fills this.
	 */
	private final Map<CapabilityIsland, Set<GeneralizedOrderRequest>> islandGors;
	/**
	 * Every capability each order request took capacity of, across all islands; getGorCapabilities
	 * narrows it to one island.
	 */
	private final Map<GeneralizedOrderRequest, Set<String>> gorCapability;
	/**
	 * Per-island log of (order, capability, amount) entries, one appended per take; repeated
	 * entries are kept and summed when read.
	 */
	private final Map<CapabilityIsland, List<Triple<GeneralizedOrderRequest, String, Double>>> takenCapacity;

	public CapacityUsageWrapper(final ShopConfiguration configuration) {
		conf = configuration;
		capabilityEvents = new HashMap<>();
		islandEvents = new HashMap<>();
		islandGors = new HashMap<>();
		gorCapability = new HashMap<>();
		takenCapacity = new HashMap<>();
	}

	/**
	 * Union of the capabilities of all configured islands, collected into a new set and returned
	 * read-only.
	 */
	public Set<String> getAllCapabilities() {
		final Set<String> res = Sets.newHashSet();
		for (final CapabilityIsland island : conf.getIslands()) {
			res.addAll(island.getCapabilities());
		}
		return Collections.unmodifiableSet(res);
	}

	public Set<CapabilityIsland> getIslands() {
		return ImmutableSet.copyOf(conf.getIslands());
	}

	public CapabilityIsland getIslandOf(final String capability) {
		return conf.getIsland(capability);
	}

	/**
	 * Returns an empty set if no capacity was ever taken on the island; otherwise a read-only view
	 * of the live set, so later takes show through it.
	 */
	public Set<GeneralizedOrderRequest> getIslandGors(final CapabilityIsland island) {
		if (!islandGors.containsKey(island)) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(islandGors.get(island));
	}

	/**
	 * Intersects the order's recorded capabilities with the island's own, so capabilities taken on
	 * other islands drop out: an order that took A and B, on an island with B and C, yields {B}.
	 */
	public Set<String> getGorCapabilities(final CapabilityIsland island, final GeneralizedOrderRequest gor) {
		if (!gorCapability.containsKey(gor)) {
			return Collections.emptySet();
		}
		final Set<String> result = new HashSet<>(gorCapability.get(gor));
		result.retainAll(island.getCapabilities());
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Each logged amount is rounded on its own in getGorTakenCapacityOf before summing, so two
	 * takes of 0.4 add up to 0, not 1.
	 */
	public long getGorCapacityUsed(final CapabilityIsland island, final GeneralizedOrderRequest gor) {
		long sum = 0L;
		for (final String capability : getGorCapabilities(island, gor)) {
			sum += getGorTakenCapacityOf(island, gor, capability);
		}
		return sum;
	}

	private void addGorTakenCapacity(final CapabilityIsland island, final GeneralizedOrderRequest gor,
			final String capability, final double capacity) {
		if (!takenCapacity.containsKey(island)) {
			takenCapacity.put(island, new ArrayList<>());
		}
		takenCapacity.get(island).add(new Triple<>(gor, capability, capacity));
	}

	/**
	 * Linear scan of the island's log, matching on both order and capability.
	 */
	private long getGorTakenCapacityOf(final CapabilityIsland island, final GeneralizedOrderRequest gor,
			final String capability) {
		if (!takenCapacity.containsKey(island)) {
			return 0L;
		}
		long sum = 0L;
		for (final Triple<GeneralizedOrderRequest, String, Double> entry : takenCapacity.get(island)) {
			if (entry.getFirst().equals(gor) && entry.getSecond().equals(capability)) {
				sum += Math.round(entry.getThird().doubleValue());
			}
		}
		return sum;
	}

	/**
	 * Creates the container on first request so callers never get null; as a side effect, asking
	 * about an unused island leaves an empty container in the map.
	 */
	public EventContainer getIslandEvents(final CapabilityIsland island) {
		if (!islandEvents.containsKey(island)) {
			islandEvents.put(island, new EventContainer(0.0));
		}
		return islandEvents.get(island);
	}

	public EventContainer getCapabilityEvents(final String capability) {
		if (!capabilityEvents.containsKey(capability)) {
			capabilityEvents.put(capability, new EventContainer(0.0));
		}
		return capabilityEvents.get(capability);
	}

	public void addCapacity(final Workplace workplace, final String capability, final long time,
			final double capacity) {
		// Zero amounts are skipped, so they leave no event or label behind.
		if (capacity == 0.0) {
			return;
		}
		// The label casts the capacity to long, dropping the fraction for display only; the stored
		// event keeps the full double.
		getCapabilityEvents(capability).put(time, capacity, String.format("+ %s | %s @ %s",
				Formatter.formatDurationHour((long) capacity), capability, workplace.getName()));
	}

	public void addCapacity(final Workplace workplace, final CapabilityIsland island, final long time,
			final double capacity) {
		if (capacity == 0.0) {
			return;
		}
		getIslandEvents(island).put(time, capacity, String.format("+ %s | %s @ %s",
				Formatter.formatDurationHour((long) capacity), island.getName(), workplace.getName()));
	}

	public void takeCapacity(final String capability, final long time, final double capacity,
			final GeneralizedOrderRequest gor) {
		if (capacity == 0.0) {
			return;
		}

		// The negative amount lowers the capability's running capacity at this time; the island
		// below gets the same amount.
		getCapabilityEvents(capability).put(time, -capacity,
				String.format("- %s | %s", Formatter.formatDurationHour((long) capacity), capability));

		final CapabilityIsland island = getIslandOf(capability);
		getIslandEvents(island).put(time, -capacity,
				String.format("- %s | %s", Formatter.formatDurationHour((long) capacity), island.getName()));

		// Recording the order and capability here is what lets getIslandGors, getGorCapabilities
		// and getGorCapacityUsed find this take later.
		if (!islandGors.containsKey(island)) {
			islandGors.put(island, new HashSet<>());
		}
		islandGors.get(island).add(gor);

		if (!gorCapability.containsKey(gor)) {
			gorCapability.put(gor, new HashSet<>());
		}
		gorCapability.get(gor).add(capability);

		addGorTakenCapacity(island, gor, capability, capacity);
	}
}
