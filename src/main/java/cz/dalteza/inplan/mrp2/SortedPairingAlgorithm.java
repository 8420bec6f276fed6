/*
 * Pairs the demands and supplies of one material in order of an extracted sort key, letting each
 * supply fill the earliest demands that are still open. createPairing sorts both lists in place,
 * wraps them in a SortedPairing and runs completeSupPairing. The pairing records each link in both
 * directions in two multimaps and keeps cursor state, so a later call resumes where the last one
 * stopped. completeSupplies then creates new supplies for demands still open, appends each one and
 * resumes pairing after every creation.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.util.Comparators;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SortedPairingAlgorithm<SK extends Comparable<SK>> implements PairingAlgorithm {
	private static final Logger log = LoggerFactory.getLogger(SortedPairingAlgorithm.class);
	protected final SortKeyExtractor<SK> skExtractor;
	protected final ChangeComparator chComp;
	public SortedPairingAlgorithm(SortKeyExtractor<SK> skExtractor) {
		super();
		this.skExtractor = Preconditions.checkNotNull(skExtractor);
		chComp = new ChangeComparator();
	}
	@Nonnull @Override public Pairing createPairing(@Nonnull MaterialChanges changes) {
		List<Demand> demands = changes.getDemands();
		List<Supply> supplies = changes.getSupplies();
		// Sorting changes the lists returned by changes, and SortedPairing keeps these same lists
		// as its own.
		Collections.sort(demands, chComp);
		Collections.sort(supplies, chComp);
		SortedPairing pairing = new SortedPairing(changes.getMaterial(), supplies, demands);
		pairing.completeSupPairing();
		return pairing;
	}
	protected class ChangeComparator implements Comparator<MatChange> {
		@Override public int compare(MatChange o1, MatChange o2) {
			SK sk1 = o1.getSortKey(skExtractor);
			SK sk2 = o2.getSortKey(skExtractor);
			return sk1.compareTo(sk2);
		}
	}
	protected class SortedPairing implements Pairing {
		protected final ListMultimap<Demand,Supply> demToSup;
		protected final ListMultimap<Supply,Demand> supToDem;
		protected final List<Demand> demands;
		protected final List<Supply> supplies;
		protected final Material material;
		/**
		 * Index of the last demand that is fully covered, or -1 if none is.
		 */
		protected int lastPairedDem;
		/**
		 * Index of the last supply that is fully used, or -1 if none is.
		 */
		protected int lastPairedSup;
		/**
		 * Amount of demand lastPairedDem + 1 already covered by earlier supplies.
		 */
		protected double lastDemFilledQty;
		/**
		 * Amount of supply lastPairedSup + 1 already given to earlier demands.
		 */
		protected double lastSupUsedQty;
		/**
		 * @param supplies Takes ownership - content can be modified.
		 * @param demands Takes ownership - content can be modified.
		 */
		public SortedPairing(Material material, @Nonnull List<Supply> supplies, @Nonnull List<Demand> demands) {
			super();
			this.material = material;
			Preconditions.checkNotNull(supplies);
			Preconditions.checkNotNull(demands);
			this.demToSup = ArrayListMultimap.create();
			this.supToDem = ArrayListMultimap.create();
			this.supplies = supplies;
			this.demands = demands;
			lastPairedSup = -1;
			lastPairedDem = -1;
			lastDemFilledQty = 0.0;
			lastSupUsedQty = 0.0;
		}
		@Nonnull @Override public List<Demand> getDemands(@Nonnull Supply supply) {
			return supToDem.get(supply);
		}
		@Nonnull @Override public List<Supply> getSupplies(@Nonnull Demand demand) {
			return demToSup.get(demand);
		}
		@Nonnull @Override public List<Supply> getAllSupplies() {
			return supplies;
		}
		protected Material getMaterial() {
			return material;
		}
		protected void addSupply(Supply supply) {
			supplies.add(supply);
		}
		protected void addPairing(int demandIdx, int supplyIdx) {
			Demand demand = demands.get(demandIdx);
			Supply supply = supplies.get(supplyIdx);
			demToSup.put(demand, supply);
			supToDem.put(supply, demand);
		}
		protected void completeSupPairing() {
			// Returns at once when every supply is already used up.
			if (lastPairedSup == supplies.size() - 1) return;
			// Stops early once every demand is covered, which can leave later supplies unpaired.
			for (int i = lastPairedSup + 1; i < supplies.size() && lastPairedDem != demands.size() - 1; i++) {
				Supply supply = supplies.get(i);
				// Each visited demand is linked to the current supply even when only partly
				// covered, so a split demand appears under several supplies.
				for (int j = lastPairedDem + 1; j < demands.size(); j++) {
					Demand demand = demands.get(j);
					addPairing(j, i);
					double supQtyLeft = supply.getQty() - lastSupUsedQty;
					double demQtyLeft = demand.getQty() - lastDemFilledQty;
					// Quantities within 1e-7 count as equal. For example, a supply of 10 against
					// demands of 4 and 8: 10 > 4 covers demand 0 and uses 4; then 6 < 8 uses up
					// the supply and records 6 filled, so the next supply continues at demand 1
					// with 2 left.
					if (Comparators.compare(supQtyLeft, demQtyLeft, 1e-7) > 0) {
						lastSupUsedQty += demQtyLeft;
						lastDemFilledQty = 0.0;
						lastPairedDem++;
					} else if (Comparators.compare(supQtyLeft, demQtyLeft, 1e-7) == 0) {
						lastSupUsedQty = 0.0;
						lastPairedSup++;
						lastDemFilledQty = 0.0;
						lastPairedDem++;
						break;
					} else {
						lastSupUsedQty = 0.0;
						lastPairedSup++;
						lastDemFilledQty += supQtyLeft;
						break;
					}
				}
			}
		}
		@Nonnull @Override public List<Supply> completeSupplies(@Nonnull SupplyFactory supplyFactory) {
			// Returns an empty list when every demand is already covered.
			if (lastPairedDem == demands.size() - 1) return Lists.newArrayList();
			List<Supply> newSupplies = Lists.newArrayList();
			double minQty = material.getMinBatch();
			while (lastPairedDem < demands.size() - 1) {
				Demand demand = demands.get(lastPairedDem + 1);
				double qty = demand.getQty() - lastDemFilledQty;
				// The new supply is never smaller than the material's minimum batch.
				if (qty < minQty) qty = minQty;
				try {
					newSupplies.add(createSupply(supplyFactory, qty));
				} catch (SupplyCreationException e) {
					log.error("Cannot create supply: {}", e.getMessage());
					// On failure, stops and returns the supplies created so far, leaving the later
					// demands unpaired.
					break;
				}
				// The new supply sits at the end of the list, so pairing resumes with it against
				// the next open demand.
				completeSupPairing();
			}
			return newSupplies;
		}
		protected Supply createSupply(SupplyFactory supplyFactory, double qty) throws SupplyCreationException {
			// The material must be a Product, or this cast throws ClassCastException.
			Supply gorSupply = supplyFactory.createGorSupply((Product) material, qty);
			addSupply(gorSupply);
			return gorSupply;
		}
		@Override public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Supplies\n");
			format(sb, supplies, demands, supToDem);
			sb.append("\nDemands\n");
			format(sb, demands, supplies, demToSup);
			return sb.toString();
		}
		/**
		 * Writes each item with a 1-based number, padded to two characters below 10, then the
		 * 1-based positions of its linked items found with indexOf.
		 */
		private <A, B> void format(StringBuilder sb, List<A> as, List<B> bs, ListMultimap<A, B> aToB) {
			for (int i = 0; i < as.size(); i++) {
				A a = as.get(i);
				if (i < 9) sb.append(' ');
				sb.append(i + 1);
				sb.append(". ");
				sb.append(a);
				List<B> bs2 = aToB.get(a);
				if (!bs2.isEmpty()) {
					sb.append(" -> ");
					for (B b : bs2) {
						sb.append(bs.indexOf(b) + 1);
						sb.append(", ");
					}
					// Drops the trailing ", " left after the last linked position.
					sb.setLength(sb.length()-2);
				}
				sb.append('\n');
			}
		}
	}
}
