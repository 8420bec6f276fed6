/*
 * Finds production cycles by a depth-first walk that starts at each material returned by
 * getMatprods. The constructor builds, once, a map from each material to every action location
 * that produces it. trace then goes from a material to its producing locations, and from each
 * location to the materials it consumes, keeping the current chain in two deques. A location met
 * again while it is still on the chain records a CycleInfo. Fully explored locations are marked
 * visited and skipped afterwards; the flags are never reset, so a later detectCycles call skips
 * them too.
 */
package cz.dalteza.inplan.shop;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Detects loops in actiongrams producing processes.
 * Form of output Multimap stored in field producingMap:
 * Material is paired to all places where it is produced.
 * Information about the place (ActionLocation) is stored:
 *  - actiongram and index of concrete action within it,
 *  - flag visited.
 */
public class ProducingCycleDetector {

	private final ShopConfiguration conf;
	private final GroupedBy groupedBy;
	private final Multimap<Material, ActionLocation> producingMap;
	/**
	 * Holds one entry per location being explored; at the moment a cycle is recorded it has the
	 * same length as materialPath.
	 */
	private final Deque<ActionLocation> actionPath;
	/**
	 * Holds one entry per active trace call; the i-th material is the one the i-th location on
	 * actionPath was picked to produce.
	 */
	private final Deque<Material> materialPath;
	private List<CycleInfo> detectedCycles;

	public static enum GroupedBy {
		ACTION,
		PRODUCT
	}

	public ProducingCycleDetector(ShopConfiguration conf, GroupedBy groupedBy) {
		this.producingMap = buildProducingMap(conf);
		this.conf = conf;
		this.groupedBy = groupedBy;
		this.detectedCycles = Lists.newArrayList();
		this.materialPath = new ArrayDeque<>();
		this.actionPath = new ArrayDeque<>();
	}


	private static Multimap<Material, ActionLocation> buildProducingMap(final ShopConfiguration conf) {
		Multimap<Material, ActionLocation> map = ArrayListMultimap.create();
		for (Product p : conf.getProducts()) {
			for (Actiongram ag : p.getActiongrams()) {
				List<Action> actions = ag.getActions();
				for (int i = 0, n = actions.size(); i < n; i++) {
					Action a = actions.get(i);
					for (MaterialQuantity mq : a.getProduces()) {
						map.put(mq.getMaterial(), new ActionLocation(ag, i));
					}
				}
			}
		}
		return map;
	}


	/**
	 * Returns info about detected cycles.
	 */
	public Collection<CycleInfo> detectCycles() {
		Preconditions.checkState(actionPath.isEmpty(), "action path is not empty");
		Preconditions.checkState(materialPath.isEmpty(), "material path is not empty");
		detectedCycles.clear();

		for (Material p : conf.getMatprods()) {
			trace(p);
		}

		Preconditions.checkState(actionPath.isEmpty(), "action path is not empty");
		Preconditions.checkState(materialPath.isEmpty(), "material path is not empty");
		return detectedCycles;
	}

	/**
	 * Traces one product.
	 * @param product Material to trace.
	 */
	private void trace(Material product) {
		materialPath.addLast(product);
		for (ActionLocation location : producingMap.get(product)) {
			if (location.isVisited()) {
				continue;
			}

			// ActionLocation does not override equals, so this tests identity, and one location
			// object exists per map entry.
			if (actionPath.contains(location)) {
				// We hit an action already on the current path again => cycle detected.
				actionPath.addLast(location);
				// Both deques now have equal length, which CycleInfo relies on to pair them.
				detectedCycles.add(new CycleInfo(actionPath, materialPath));
			} else {
				actionPath.addLast(location);
				for (Material m : location.getIncomingMaterials(groupedBy)) {
					trace(m);
				}
				// A location is marked only after all its inputs are traced, so it is still on the
				// path while its descendants are explored.
				location.markVisited();
			}
			// Undoes the append made in either branch, keeping actionPath in step with the
			// recursion.
			actionPath.removeLast();
		}
		materialPath.removeLast();
	}

	private static class ActionLocation {
		private final Actiongram actiongram;
		private final int actionIndex;
		private boolean visited;

		ActionLocation(Actiongram actiongram, int actionIndex) {
			this.actiongram = actiongram;
			this.actionIndex = actionIndex;
			this.visited = false;
		}

		Iterable<Material> getIncomingMaterials(GroupedBy groupedBy) {
			// An identity set, so a material in several boms is traced once per location, compared
			// by reference.
			Set<Material> res = Sets.newIdentityHashSet();
			List<Action> actions = actiongram.getActions();
			// ACTION reads the boms up to and including the producing action; PRODUCT reads all of
			// them. For three actions and index 1, ACTION reads actions 0 and 1, PRODUCT reads 0
			// to 2.
			int n = groupedBy == GroupedBy.ACTION ? actionIndex : actiongram.getActions().size() - 1;
			for (int i=0; i <= n; i++) {
				res.addAll(actions.get(i).getBom().materials());
			}
			return res;
		}

		void markVisited() {
			this.visited = true;
		}

		boolean isVisited() {
			return visited;
		}

		Action getAction() {
			return actiongram.getActions().get(actionIndex);
		}

	}


	public static class CycleInfo {
		private final List<Action> actions = Lists.newArrayList();
		private final List<Material> materials = Lists.newArrayList();

		CycleInfo(Deque<ActionLocation> actionPath, Deque<Material> materialPath) {
			// The repeated location was appended last; copying starts at its first occurrence. For
			// path L1,L2,L3,L2 with materials A,B,C,D, this keeps actions L2,L3,L2 and materials
			// B,C,D.
			ActionLocation cycled = actionPath.getLast();
			boolean started = false;
			Iterator<Material> matIter = materialPath.iterator();
			for (ActionLocation al : actionPath) {
				Material m = matIter.next();
				if (al == cycled) {
					started = true;
				}
				if (started) {
					actions.add(al.getAction());
					materials.add(m);
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<actions.size(); i++) {
				Action a = actions.get(i);
				Material m = materials.get(i);
				sb.append(a.getProduct().getName()); sb.append(" "); sb.append(a.getName()); sb.append("\n ");
				// The last material, the one whose producer closes the loop, is not printed.
				if (i < actions.size()-1) { sb.append(m.getName()); sb.append("\n"); }
			}
			return sb.toString();
		}
	}


}
