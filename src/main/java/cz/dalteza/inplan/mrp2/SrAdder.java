package cz.dalteza.inplan.mrp2;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.mrp.SupplyJoiner;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SrAdder {
	private static final Logger log = LoggerFactory.getLogger(SrAdder.class);
	
	private final Superplan superplan;
	private static final boolean DEFAULT_AGGREGATE = true;
	private static final boolean DEFAULT_USE_SAFETY_STOCK = true;
	private static final boolean DEFAULT_FILL_SAFETY_STOCK_AT_HORIZON = true;
	private static final boolean DEFAULT_USE_BATCHES = true;
	private static final boolean DEFAULT_ADD_SRS_TO_PLAN = false;
	private static final boolean DEFAULT_RESPECT_MATERIAL_HORIZON = true;
	private boolean aggregate;
	private boolean useSafetyStock;
	private boolean fillSafetyStockAtHorizon;
	private boolean useBatches;
	private boolean addSrsToPlan;
	private boolean respectMaterialHorizon;
	private MrpNamingStrategy namingStrategy;
	private TimeRounder timeRounder;
	
	public SrAdder(Superplan superplan) {
		this.superplan = superplan;
		aggregate = DEFAULT_AGGREGATE;
		useSafetyStock = DEFAULT_USE_SAFETY_STOCK;
		fillSafetyStockAtHorizon = DEFAULT_FILL_SAFETY_STOCK_AT_HORIZON;
		useBatches = DEFAULT_USE_BATCHES;
		addSrsToPlan = DEFAULT_ADD_SRS_TO_PLAN;
		respectMaterialHorizon = DEFAULT_RESPECT_MATERIAL_HORIZON;
	}
	
	public boolean isAggregate() {
		return aggregate;
	}

	public SrAdder setAggregate(boolean aggregate) {
		this.aggregate = aggregate;
		return this;
	}

	public TimeRounder getTimeRounder() {
		return timeRounder;
	}

	public SrAdder setTimeRounder(TimeRounder timeRounder) {
		this.timeRounder = timeRounder;
		return this;
	}

	public boolean isUseSafetyStock() {
		return useSafetyStock;
	}

	public SrAdder setUseSafetyStock(boolean useSafetyStock) {
		this.useSafetyStock = useSafetyStock;
		return this;
	}

	public boolean isFillSafetyStockAtHorizon() {
		return fillSafetyStockAtHorizon;
	}

	public SrAdder setFillSafetyStockAtHorizon(boolean fillSafetyStockAtHorizon) {
		this.fillSafetyStockAtHorizon = fillSafetyStockAtHorizon;
		return this;
	}

	public boolean isUseBatches() {
		return useBatches;
	}

	public SrAdder setUseBatches(boolean useBatches) {
		this.useBatches = useBatches;
		return this;
	}

	public boolean isAddSrsToPlan() {
		return addSrsToPlan;
	}

	public SrAdder setAddSrsToPlan(boolean addSrsToPlan) {
		this.addSrsToPlan = addSrsToPlan;
		return this;
	}

	public boolean isRespectMaterialHorizon() {
		return respectMaterialHorizon;
	}

	public SrAdder setRespectMaterialHorizon(boolean respectMaterialHorizon) {
		this.respectMaterialHorizon = respectMaterialHorizon;
		return this;
	}

	public MrpNamingStrategy getNamingStrategy() {
		return namingStrategy;
	}

	public SrAdder setNamingStrategy(MrpNamingStrategy namingStrategy) {
		this.namingStrategy = namingStrategy;
		return this;
	}

	public List<SupplyRequest> run() {
		// Logs and returns an empty list without touching the plan.
		if (superplan.getFixationDate() == GeneralizedRequest.UNSET_DATE && useSafetyStock) {
			log.error("Safety stock cannot be generated when the superplan has unset fixation date. Doing nothing.");
			return Lists.newArrayList();
		}
		// The horizon still sets the safety stock time even though iteration is then unbounded.
		if (!respectMaterialHorizon && fillSafetyStockAtHorizon) {
			log.warn("respectMaterialHorizon == false && fillSafetyStockAtHorizon == true");
		}
		// The default strategy is stored in the field, so later runs reuse it.
		if (namingStrategy == null) {
			namingStrategy = new MaterialIncrementalMrpNamingStrategy(superplan);
		}
		List<SupplyRequest> srs = Lists.newArrayList();
		for (Material material : superplan.getShopConf().getMaterials()) {
			List<Tuple<Long, Double>> qties = resolveMaterial(material);
			if (qties.isEmpty()) continue;	// speedup
			List<SupplyRequest> matSrs = qtiesToSrs(material, qties);
			srs.addAll(matSrs);
		}
		// SRs are added to the plan only after every material has been resolved.
		if (addSrsToPlan) {
			for (SupplyRequest sr : srs) {
				superplan.addSupplyRequest(sr);
			}
		}
		return srs;
	}
	
	// Implementation is organized linearly to make it easier to turn on/off options.
	private List<Tuple<Long, Double>> resolveMaterial(Material material) {
		List<Tuple<Long, Double>> qties;
		if (material.isConsumed()) {
			// Resolve directly
			qties = resolveMaterialDirectly(material);
			// Round the index (pre-aggregate)
			if (timeRounder != null) {
				qties = roundTimesForMaterial(material, qties);
			}
			// With neither aggregation nor batching the rounded entries are returned unmerged, so
			// several may share one time.
			if (!aggregate && !useBatches) return qties;
			qties = aggregateAndBatchizeMaterial(material, qties);
		} else {
			// Materials that are not consumed never get SRs.
			qties = Collections.emptyList();
		}
		return qties;
	}

	private List<Tuple<Long, Double>> roundTimesForMaterial(Material material,
															List<Tuple<Long, Double>> qties) {
		Preconditions.checkState(timeRounder != null, "timeRounder is null");
		List<Tuple<Long, Double>> roundedQties = Lists.newArrayListWithCapacity(qties.size());
		// Long.MIN_VALUE means the first event never triggers the ordering warning. Rounded times
		// are kept even when they move later or out of order; only warnings are logged.
		long lastR = Long.MIN_VALUE;
		for (Tuple<Long, Double> qty : qties) {
			long t = qty.getFirst();
			long r = timeRounder.roundSrTime(material, t);
			if (r > t) {
				log.warn("Rounding of {} for {} moved the event into the future {}.", new Date(t), material, new Date(r));
			}
			if (r < lastR) {
				log.warn("Rounding of {} for {} moved the event to {} which is before the last rounded time {}.", new Date(t), material, new Date(r), new Date(lastR));
			}
			lastR = r;
			roundedQties.add(Tuple.create(r, qty.getSecond()));
		}
		return roundedQties;
	}

	/**
	 * Records, at each change time, the shortfall needed to keep projected stock plus everything
	 * already proposed at or above zero, or at or above safety stock from safetyStockTime on.
	 * Example: projected stock -5 at t1 and -8 at t2 gives (t1, 5) and (t2, 3).
	 */
	private List<Tuple<Long, Double>> resolveMaterialDirectly(Material material) {
		StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
		Iterator<Tuple<Long, Double>> it;
		
		if (respectMaterialHorizon) {
			// An invalid horizon means nothing is proposed for this material.
			if (!GeneralizedRequest.isDateValid(material.getMaterialHorizon())) return Collections.emptyList();
			it = ss.quantityIterator(material, superplan.getFixationDate() + material.getMaterialHorizon());
		} else {
			it = ss.quantityIterator(material);
		}
		List<Tuple<Long, Double>> newQties = Lists.newArrayList();
		double totalCreatedQty = 0.0;
		double safetyStockCorrection = 0.0;
		long safetyStockTime = Long.MAX_VALUE;	// when the stock has to be mitigated to actual safety stock
		if (useSafetyStock) {
			safetyStockTime = superplan.getFixationDate();
			// With an invalid horizon, safety stock is required from the fixation date instead.
			if (fillSafetyStockAtHorizon) {
				if (GeneralizedRequest.isDateValid(material.getMaterialHorizon())) {
					safetyStockTime += material.getMaterialHorizon();
				} else {
					log.warn("Invalid material horizon of material {} when safety stock ({}) is to be satisfied at horizon.", 
							material, material.getSafetyStock());
				}
			}
		}	
		while (it.hasNext()) {
			Tuple<Long, Double> change = it.next();
			// At the first change at or after safetyStockTime, tops up to safety stock at exactly
			// safetyStockTime. Safety stock then stays the floor for all later changes.
			// Long.MAX_VALUE marks this as done.
			if (change.getFirst() >= safetyStockTime) {
				double q = ss.getQ(material, safetyStockTime, true) - material.getSafetyStock();
				if (lessThan(q + totalCreatedQty, 0.0)) {
					double toAdd = -(totalCreatedQty + q);
					newQties.add(Tuple.create(safetyStockTime, toAdd));
					totalCreatedQty += toAdd;
				}
				safetyStockCorrection = material.getSafetyStock();
				safetyStockTime = Long.MAX_VALUE;
			}
			double q = ss.getQ(material, change.getFirst(), true) - safetyStockCorrection;
			if (lessThan(q + totalCreatedQty, 0.0)) {
				double toAdd = -(totalCreatedQty + q);
				newQties.add(Tuple.create(change.getFirst(), toAdd));
				totalCreatedQty += toAdd;
			}
		}
		// No change reached safetyStockTime, so stock is still filled to safety stock there.
		// totalCreatedQty is not updated because nothing follows.
		if (safetyStockTime != Long.MAX_VALUE) {
			double q = ss.getQ(material, safetyStockTime, true) - material.getSafetyStock();
			if (lessThan(q + totalCreatedQty, 0.0)) {
				double toAdd = -(totalCreatedQty + q);
				newQties.add(Tuple.create(safetyStockTime, toAdd));
			}
		}
		// Unmodifiable; later steps build new lists rather than editing this one.
		return Collections.unmodifiableList(newQties);
	}
	
	/**
	 * sum is the running balance of need minus proposed supply. Batching overshoot makes it
	 * negative, and that surplus absorbs later needs before any new supply is created. Example
	 * with min 10, step 5 and no max: needs 3@t1, 4@t2, 9@t3 give 10@t1 (sum -7), nothing at t2
	 * (sum -3), then 10@t3 (sum -4).
	 */
	private List<Tuple<Long, Double>> aggregateAndBatchizeMaterial(Material material, List<Tuple<Long, Double>> directQties) {
		double step = material.getBatchStep();
		double min = material.getMinBatch();
		double max = material.getMaxBatch();
		List<Tuple<Long, Double>> qties = Lists.newArrayList();
		double sum = 0.0;
		for (Tuple<Long, Double> qty : directQties) {
			double q = qty.getSecond();
			long t = qty.getFirst();
			sum += q;
			// Try aggregate (if the supply was not created yet)
			if (qties.isEmpty()) {
				if (useBatches) {
					// A max, min or step at or below 1e-7 counts as unset.
					if (max > 1e-7 && greaterThan(sum, max)) {
						// create several supplies for the change
						List<Double> batched = SupplyJoiner.getConsolidatedQties(sum, min, max, step, material);
						double tq = 0.0;
						// Pieces below min are raised to min and the rest are rounded up to step.
						// The pieces are summed back into one entry, which may exceed max until
						// the final pass splits it again.
						for (Double b : batched) {
							if (lessThan(b, min)) {
								tq += min;
								continue;
							}
							tq += resolveBatchStep(b, step);
						}
						qties.add(Tuple.create(t, tq));
						sum -= tq;
					} else if (min > 1e-7 && lessThan(q, min)) {
						// create single minimum-batch supply
						qties.add(Tuple.create(t, min));
						sum -= min;
					} else if (step > 1e-7) {
						// round up according to the batch step
						double correctQty = resolveBatchStep(sum, step);
						qties.add(Tuple.create(t, correctQty));
						sum -= correctQty;
					} else {
						// use the quantity as-is
						qties.add(Tuple.create(t, sum));
						sum = 0.0;
					}
				} else { // not using batches
					qties.add(Tuple.create(t, sum));
					sum = 0.0;
				}
			} else {
				// try aggregate with last
				if (greaterThan(sum, 0.0)) {
					int lastIdx = qties.size() - 1;
					Tuple<Long, Double> last = qties.get(lastIdx);
					// Aggregation merges only entries with exactly the same time. The last entry
					// is enlarged to cover target, and sum keeps the difference between target and
					// the new quantity.
					if (aggregate && t == last.getFirst()) {
						if (useBatches) {
							double target = last.getSecond() + sum;
							if (max > 1e-7 && greaterThan(target, max)) {
								// create several supplies for the change
								List<Double> batched = SupplyJoiner.getConsolidatedQties(target, min, max, step, material);
								double tq = 0.0;
								for (Double b : batched) {
									if (lessThan(b, min)) {
										tq += min;
										continue;
									}
									tq += resolveBatchStep(b, step);
								}
								sum -= tq - last.getSecond();
								qties.set(lastIdx, Tuple.create(last.getFirst(), tq));
							} else if (min > 1e-7 && lessThan(target, min)) {
								// create single minimum-batch supply
								sum -= min - last.getSecond();
								qties.set(lastIdx, Tuple.create(last.getFirst(), min));
							} else if (step > 1e-7) {
								// round up according to the batch step
								double correctQty = resolveBatchStep(target, step);
								sum -= correctQty - last.getSecond();
								qties.set(lastIdx, Tuple.create(last.getFirst(), correctQty));
							} else {
								// use the quantity as-is
								sum -= target - last.getSecond();
								qties.set(lastIdx, Tuple.create(last.getFirst(), target));
							}
						} else { // not using batches
							qties.set(lastIdx, Tuple.create(last.getFirst(), last.getSecond() + sum));
							sum = 0.0;
						}
					} else {
						if (useBatches) {
							if (max > 1e-7 && greaterThan(sum, max)) {
								// create several supplies for the change
								List<Double> batched = SupplyJoiner.getConsolidatedQties(sum, min, max, step, material);
								double tq = 0.0;
								for (Double b : batched) {
									if (lessThan(b, min)) {
										tq += min;
										continue;
									}
									tq += resolveBatchStep(b, step);
								}
								qties.add(Tuple.create(t, tq));
								sum -= tq;
							} else if (min > 1e-7 && lessThan(sum, min)) {
								// create single minimum-batch supply
								qties.add(Tuple.create(t, min));
								sum -= min;
							} else if (step > 1e-7) {
								// round up according to the batch step
								double correctQty = resolveBatchStep(sum, step);
								qties.add(Tuple.create(t, correctQty));
								sum -= correctQty;
							} else {
								// use the quantity as-is
								qties.add(Tuple.create(t, sum));
								sum = 0.0;
							}
						} else { // not using batches
							qties.add(Tuple.create(t, sum));
							sum = 0.0;
						}
					}
				}
			}
		}
		// Final joining of overfilled supplies
		if (!useBatches) return qties;
		// Splits each entry with SupplyJoiner.getConsolidatedQties, and every piece keeps the
		// entry's time.
		List<Tuple<Long, Double>> finalQties = Lists.newArrayList();
		for (Tuple<Long, Double> q : qties) {
			for (Double bq : SupplyJoiner.getConsolidatedQties(q.getSecond(), min, max, step, material)) {
				finalQties.add(Tuple.create(q.getFirst(), bq));
			}
		}
		return finalQties;
	}
	
	/** Return qty or smallest larger supply of an integer multiple of batchStep */
	@VisibleForTesting static double resolveBatchStep(double qty, double batchStep) {
		double rem = qty % batchStep;
		if ( rem < 1e-7 || rem > batchStep - 1e-7) return qty;
		double n = Math.floor(qty / batchStep);
		double nq = n * batchStep;
		if (lessThan(nq, qty)) {
			nq = (n+1) * batchStep;
		}
		return nq;
	}
	
	private List<SupplyRequest> qtiesToSrs(Material material, List<Tuple<Long, Double>> qties) {
		Preconditions.checkNotNull(namingStrategy);
		List<SupplyRequest> srs = Lists.newArrayList();
		for (Tuple<Long, Double> qty : qties) {
			// One PROPOSED SR per entry, each with its own generated id.
			String srId = namingStrategy.generateSrId(material, qty.getSecond(), qty.getFirst(), SupplyRequest.State.PROPOSED);
			SupplyRequest sr = new SupplyRequest(
					srId,
					material, 
					qty.getFirst(), 
					qty.getSecond(), 
					SupplyRequest.State.PROPOSED);
			srs.add(sr);
		}
		return srs;
	}
	
	/**
	 * Values within 1e-7 of each other are neither less nor greater.
	 */
	private static boolean lessThan(double a, double b) {
		return a < b - 1e-7;
	}
	private static boolean greaterThan(double a, double b) {
		return a > b + 1e-7;
	}

	/**
	 * For given superplan object,
	 * creates a list of supply requests
	 * in order to satisfy all the demands.
	 * Aggregates/batches the requests if requested.
	 * {@link Material#getMaterialHorizon()}
	 * <b>Assumes</b> that the superplan has correctly set fixation date.
	 * When the fixation date is unset and safety stock is requested,
	 * nothing is generated.
	 * @param superplan 
	 * @param aggregate Whether to aggregate the requests within one material.
	 * Note that aggregation only connects the requests on the same time.
	 * @param useSafetyStock Whether to create SRs that cause the inventory to reach the safety stock levels
	 * @param fillSafetyStockAtHorizon Whether to create SRs to fill the inventory to safety stock at the horizon
	 * @param useBatches If true, sets quantity(Q) as follows:
	 *  - too small (Q < minQty) -> minQty
	 *  - too big (Q > maxQty) -> "toConsolidated" qties for 
	 *  		left) last qty [min, max]
	 *  		others) maxQty
	 *  - in min..max but inconsistent with the step -> round up according to step
	 *  		Q can be >max after rounding up.
	 * @param addSrsToPlan Adds the sups to the superplan plan
	 * @param respectMaterialHorizon If true, limits the horizon of each material to its material horizon.
	 * @param namingStrategy How to linguistically prefix/suffix the generated supply request identifiers. 
	 */
	@Deprecated
	public static List<SupplyRequest> createSrs(
			Superplan superplan, 
			boolean aggregate, 
			boolean useSafetyStock,
			boolean fillSafetyStockAtHorizon,
			boolean useBatches,
			boolean addSrsToPlan,
			boolean respectMaterialHorizon,
			MrpNamingStrategy namingStrategy) {
		return new SrAdder(superplan)
							.setAggregate(aggregate)
							.setTimeRounder(aggregate ? new MaterialAggHorizonTimeRounder() : null)
							.setUseSafetyStock(useSafetyStock)
							.setFillSafetyStockAtHorizon(fillSafetyStockAtHorizon)
							.setUseBatches(useBatches)
							.setAddSrsToPlan(addSrsToPlan)
							.setRespectMaterialHorizon(respectMaterialHorizon)
							.setNamingStrategy(namingStrategy)
							.run();
	}
	
	@Deprecated public static List<SupplyRequest> createSrs(
			Superplan superplan, 
			boolean aggregate, 
			boolean useSafetyStock,
			boolean fillSafetyStockAtHorizon,
			boolean useBatches,
			boolean addSrsToPlan,
			boolean respectMaterialHorizon) {
		return createSrs(
				superplan, 
				aggregate, 
				useSafetyStock,
				fillSafetyStockAtHorizon,
				useBatches, 
				addSrsToPlan, 
				respectMaterialHorizon,
				null);
	}
	
	@Deprecated public static List<SupplyRequest> createSrs(
			Superplan superplan, 
			boolean aggregate, 
			boolean useSafetyStock,
			boolean fillSafetyStockAtHorizon,
			boolean useBatches,
			boolean addSrsToPlan) {
		// respectMaterialHorizon defaults to true here.
		return createSrs(
				superplan, 
				aggregate, 
				useSafetyStock,
				fillSafetyStockAtHorizon,
				useBatches, 
				addSrsToPlan, 
				true,
				null);
	}
	
	@Deprecated
	public static List<SupplyRequest> createSrs(
			Superplan superplan, 
			boolean aggregate, 
			boolean useSafetyStock,
			boolean fillSafetyStockAtHorizon,
			boolean useBatches) {
		// addSrsToPlan is true here, unlike the builder default of false.
		return createSrs(superplan, aggregate, useSafetyStock, fillSafetyStockAtHorizon, useBatches, true, true, null);
	}
}
