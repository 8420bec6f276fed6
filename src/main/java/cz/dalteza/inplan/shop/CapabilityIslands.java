package cz.dalteza.inplan.shop;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Describe major actors that can be planned independently. An island is
 * a set of actors (capabilities / Workplaces) and a single batch (resources) fulfilling
 * an Action, i.e. there can be a single action running at the same time within one island.
 *
 * Two actions allocated to an island thus conflict.
 *
 * Island must be immutable.
 */
class CapabilityIslands {
	private final Map<String, CapabilityIsland> capMap; 
	private final Map<Workplace, CapabilityIsland> wpMap; 
	private final List<CapabilityIsland> islands;
	
	private CapabilityIslands(List<CapabilityIsland> islands,
			Map<String, CapabilityIsland> capMap,
			Map<Workplace, CapabilityIsland> wpMap) {
		this.islands = islands;
		this.capMap = capMap;
		this.wpMap = wpMap;
	}
	
	/** The island that this capability is a member of. */
	public CapabilityIsland getIsland(String capability) { return capMap.get(capability); }
	
	/** The island that this workplace is a member of. */
	public CapabilityIsland getIsland(Workplace workplace)  { return wpMap.get(workplace); }
	
	/** Get full list of islands. */
	public List<CapabilityIsland> getIslands() { return islands; }
	
	
	/** Construct capability islands entity for a given configuration.<br/>
	 * <p>After this entity is constructed, it does not reflect changes in the configuration.
	 * <p>Returned object is immutable (maps as well)
	 * @param configuration standard configuration with workplaces, capabilities, actions etc.
	 * @return built capability islands information
	 */
	public static CapabilityIslands build(ShopConfiguration configuration) {
		return new CapabilityIslandsBuilder(configuration).build();
	}

	
	/** Helper class for repeated island building. */
	private static class CapabilityIslandsBuilder {
		private final ShopConfiguration configuration;
		private final ImmutableMap.Builder<String,CapabilityIsland> capMapBuilder;
		private final ImmutableMap.Builder<Workplace, CapabilityIsland> wpMapBuilder;
		private final ImmutableList.Builder<CapabilityIsland> islandBuilder;
		private final Map<Workplace, Integer> wpOrder;
		
		CapabilityIslandsBuilder(ShopConfiguration configuration) {
			this.configuration = configuration;
			// Identity map, matching the identity sets used during traversal. Every workplace
			// reachable through a capability must also be listed in getWorkplaces(). Otherwise the
			// comparator unboxes a null and throws.
			wpOrder = Maps.newIdentityHashMap();
			capMapBuilder = ImmutableMap.builder(); 
			wpMapBuilder = ImmutableMap.builder(); 
			islandBuilder = ImmutableList.builder(); 

			int order = 0;
			for (Workplace wp : configuration.getWorkplaces()) {
				wpOrder.put(wp, order);
				++order;
			}
		}
		
		public CapabilityIslands build() {
			visitAllWorkplaces();
			return new CapabilityIslands(islandBuilder.build(), capMapBuilder.build(), wpMapBuilder.build());
		}
		
		/**
		 * ImmutableMap.Builder.build() rejects duplicate keys. Disjoint components keep each
		 * capability and workplace in exactly one island.
		 */
		private void addIsland(CapabilityIsland island) {
			islandBuilder.add(island);
			for (String cap : island.getCapabilities())
				capMapBuilder.put(cap, island);
			for (Workplace wp : island.getWorkplaces())
				wpMapBuilder.put(wp, island);
		}
		
		private void visitAllWorkplaces() {
			Set<String> existingNames = Sets.newHashSet();
			Set<Workplace> allVisitedWps = Sets.newIdentityHashSet();
			// Islands are created in the configuration order of their first workplace. Earlier
			// islands therefore keep the plain name, and later clashes get a numeric suffix.
			for (Workplace wp : configuration.getWorkplaces()) {
				if (!allVisitedWps.contains(wp)) {
					Set<String> islandCaps = Sets.newHashSet();
					Set<Workplace> islandWps = Sets.newIdentityHashSet();
					visitWp(wp, islandWps, islandCaps);
					List<Workplace> islandWpList =  Lists.newArrayList(islandWps);
					// Sorting by configuration order makes the first workplace, and with it the
					// island name and description, independent of identity-set iteration order.
					Collections.sort(islandWpList, new StaticOrderWpComparator());
					// A workplace without capabilities gives an empty capability set, which the
					// island constructor rejects with IllegalArgumentException.
					CapabilityIsland island = new CapabilityIsland(
							islandWpList, islandCaps, existingNames);
					addIsland(island);
					// Must follow island creation, because the constructor only checks names
					// already added here.
					existingNames.add(island.getName());
					allVisitedWps.addAll(islandWps);
				}
			}
		}
		
		/**
		 * Recursive depth-first search, alternating with visitCap, so recursion depth grows with
		 * island size. The contains checks stop it from cycling between workplaces and
		 * capabilities.
		 */
		private void visitWp(Workplace wp, Set<Workplace> islandWps, Set<String> islandCaps) {
			if (!islandWps.contains(wp)) {
				islandWps.add(wp);
				for (String cap : wp.getCapabilities())
					visitCap(cap, islandWps, islandCaps);
			}
		}
		
		private void visitCap(String cap, Set<Workplace> islandWps, Set<String> islandCaps) {
			if (!islandCaps.contains(cap)) {
				islandCaps.add(cap);
				for (Workplace wp : configuration.getWorkplaces(cap))
					visitWp(wp, islandWps, islandCaps);
			}
		}

		/** Comparator of the static order of workplaces.
		 * Workplaces are compared using their static order in the configuration.
		 */
		private class StaticOrderWpComparator implements Comparator<Workplace> {
			@Override
			public int compare(Workplace o1, Workplace o2) {
				return Ints.compare(wpOrder.get(o1), wpOrder.get(o2));
			}
		}
	}
}
