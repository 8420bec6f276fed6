package cz.dalteza.inplan.store;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds InPlanPtnStoreActivity lists from actions, GARs and GORs, and InPlanRebuildStoreActivity
 * lists from rebuilds. A negative quantity takes material from the store and a positive one puts
 * it back or lays in a product.
 */
public final class StoreActivityFactory {

	private static final Logger log = LoggerFactory.getLogger(StoreActivityFactory.class);

	private StoreActivityFactory() { /*Util class*/ }

	/**
	 * Old-style method producing {@link InPlanPtnStoreActivity}.
	 * 
	 * @see <code>createStoreActivities(...)</code> methods
	 */
	private static List<InPlanPtnStoreActivity> createStoreActivitiesOld(Action action, StoreActivityOwner owner,
			double requestedQtyMat, double requestedQtyProd, long allocTime, long layInTime, StoreType storeType) {

		// An action without a BOM consumes nothing, so only its products produce store activities.
		final List<MaterialQuantity> matQs = (action.getBom() != null) ? action.getBom().ingredients()
				: Collections.<MaterialQuantity> emptyList();
		final List<MaterialQuantity> prodQs = action.getProduces();
		final List<InPlanPtnStoreActivity> resultSas = Lists.newArrayListWithExpectedSize(matQs.size() + prodQs.size());

		/* Consumption  of materials.
		 * SAs are created ONLY if requested quantity is significant */
		if (requestedQtyMat > 0)
			for (MaterialQuantity mq : matQs) {
				final Material m = mq.getMaterial();

				/* If the material is constant, its required quantity does not depend on number of products in an AA */
				final double saQty = (m.isConstant() ? 1 : requestedQtyMat) * mq.getQty();
				// Constant materials ignore the requested quantity. A BOM qty of 2 with 5
				// requested gives 10, while a constant material gives 2. A zero result creates no
				// activity.
				if (saQty == 0)
					continue;

				if (m.isConsumed())
					resultSas.add(new InPlanPtnStoreActivity(storeType, allocTime, m, -saQty, owner));
				else {
					// Non-consumed materials are taken at allocTime and returned at layInTime.
					// When the two times are equal the pair would cancel, so none is created.
					if (allocTime == layInTime)
						continue; //skip if alloc and layIn time are the same - no net change
					resultSas.add(new InPlanPtnStoreActivity(storeType, allocTime, m, -saQty, owner));
					resultSas.add(new InPlanPtnStoreActivity(storeType, layInTime, m, saQty, owner));
				}
			}

		/* Storing new products */
		if (requestedQtyProd > 0)
			for (MaterialQuantity pi : prodQs) {
				/* No query to isConsumed / isConstant is needed */
				final double saQty = requestedQtyProd * pi.getQty();
				if (saQty == 0)
					continue;
				resultSas.add(new InPlanPtnStoreActivity(storeType, layInTime, pi.getMaterial(), saQty, owner));
			}

		return resultSas;

	}

	/**
	 * Creates an exact list of store activities from action activity where quantities of material corresponds to one
	 * produced quantity of product.
	 */
	public static List<InPlanPtnStoreActivity> createStoreActivities(ActionActivity aa) {
		/* AAs that belong to a GAR get no store activities here. */
		if (aa.getGar() == null)
			return createStoreActivitiesOld(aa.getAction(), aa, aa.getQty(), aa.getQty(), aa.getStart(), aa.getEnd(),
					StoreType.INPLAN_ACTUAL);
		// AAs that belong to a GAR get no activities here; the GAR overload covers them, batching
		// over all of its AAs.
		return Collections.emptyList();
	}

	/**
	 * Creates an exact list of store activities from the GAR.
	 */
	public static List<InPlanPtnStoreActivity> createStoreActivities(GeneralizedActionRequest gar) {

		// The out-of-plan part passes only a material quantity (product quantity 0) with outOfPlan
		// set, so it is never batched. Alloc and lay-in are both the release date, so non-consumed
		// materials yield nothing in this part.
		List<InPlanPtnStoreActivity> res;

		/* First, add new store activities due to out-of-plan requested quantities. */
		if (gar.getOutOfPlanQty() - gar.getOutOfPlanMat() > 0)
			res = createStoreActivities(gar, gar.getAction(), gar, gar.getOutOfPlanQty() - gar.getOutOfPlanMat(), 0,
					gar.getReleaseDate(), gar.getReleaseDate(), StoreType.INPLAN_ACTUAL, true);
		else
			res = Lists.newArrayList();

		/* Second, add all (already allocated) store actitivies due to key material and product quantities */
		double qty = 0;
		// The in-plan part uses the sum of all AA quantities for both materials and products; AAs
		// of 3 and 4 give 7.
		for (ActionActivity aa : gar.getActivities())
			qty += aa.getQty();
		res.addAll(createStoreActivities(gar, gar.getAction(), gar, qty, qty, gar.getReleaseDate(), gar.getReleaseDate(),
				StoreType.INPLAN_ACTUAL, false));

		return res;
	}

	/**
	 * Creates an exact list of store activities from the GOR.
	 */
	public static List<InPlanPtnStoreActivity> createStoreActivities(GeneralizedOrderRequest gor) {

		final List<InPlanPtnStoreActivity> sas = Lists.newArrayList();

		// include predicted store activities
		if (!gor.hasSelectedActiongram())
			return sas; //an empty list

		// Each GAR is passed with gar null, so nothing is batched. Materials are reduced by
		// outOfPlanMat and products by outOfPlanQty. Allocation is at the GAR's latest possible
		// start if that date is valid, otherwise at the GOR release date. Lay-in is at the GOR due
		// date.
		for (GeneralizedActionRequest gar : gor.getGars()) {
			final Action act = gar.getAction();
			final double requestedQty = act.computeRequestedQty(gor.getRequestedQty());

			sas.addAll(createStoreActivities(null, gar.getAction(), gor, requestedQty - gar.getOutOfPlanMat(),
					requestedQty - gar.getOutOfPlanQty(),
					GeneralizedRequest.isDateValid(gar.getLatestPossibleStart()) ? gar.getLatestPossibleStart() : gor
							.getReleaseDate(), gor.getDueDate(), StoreType.INPLAN_POSSIBLE, false));
		}

		return sas;
	}

	/**
	 * 
	 * @param requestedQtyMat requested quantity for consumed / initial stock materials
	 * @param requestedQtyProd requested quantity for newly produced product and newly produced material
	 * @param allocTime for stock materials: material leaves stock at allocTime
	 * @param layInTime for all materials: material is back at stock at layInTime
	 */
	private static List<InPlanPtnStoreActivity> createStoreActivities(final GeneralizedActionRequest gar,
			final Action action, final StoreActivityOwner owner, double requestedQtyMat, double requestedQtyProd,
			long allocTime, long layInTime, final StoreType storeType, boolean outOfPlan) {

		final List<MaterialQuantity> matQs = (action.getBom() != null) ? action.getBom().ingredients()
				: Collections.<MaterialQuantity> emptyList();
		final List<MaterialQuantity> prodQs = action.getProduces();
		final List<InPlanPtnStoreActivity> resultSas = Lists.newArrayListWithExpectedSize(matQs.size() + prodQs.size());

		/* Consumption  of materials.
		 * SAs are created ONLY if requested quantity is significant */
		if (requestedQtyMat > 0)
			for (final MaterialQuantity mq : matQs) {
				final Material m = mq.getMaterial();

				/* If the material is constant, its required quantity does not depend on number of products in an AA */
				final double saQty = (m.isConstant() ? 1 : requestedQtyMat) * mq.getQty();
				if (saQty == 0)
					continue;

				// Without AAs, or for out-of-plan quantities, there are no AA times to split by,
				// so this behaves like createStoreActivitiesOld.
				if (gar == null || gar.getActivities().isEmpty() || outOfPlan) {
					if (m.isConsumed())
						resultSas.add(new InPlanPtnStoreActivity(storeType, allocTime, m, -saQty, owner));
					else {
						if (allocTime == layInTime)
							continue; //skip if alloc and layIn time are the same - no net change
						resultSas.add(new InPlanPtnStoreActivity(storeType, allocTime, m, -saQty, owner));
						resultSas.add(new InPlanPtnStoreActivity(storeType, layInTime, m, saQty, owner));
					}
					continue;
				}

				// there are AAs in the GAR and the quantities are in plan
				if (m.isConsumed()) {
					// m is consumed - split SAs for every individual consumer
					List<Tuple<Long, Double>> timesQties = batchize(gar, allocTime, mq.getQty(), m.isConstant(),
							m.isConsumed(), mq.getBatch(), -saQty, true);
					// Each (time, qty) entry from batchize becomes one activity, timed by the AAs
					// rather than by allocTime.
					resultSas.addAll(Collections2.transform(timesQties,
							new Function<Tuple<Long, Double>, InPlanPtnStoreActivity>() {
								@Override
								@Nullable
								public InPlanPtnStoreActivity apply(@Nullable Tuple<Long, Double> input) {
									return new InPlanPtnStoreActivity(storeType, input.getFirst(), m, input.getSecond(),
											owner);
								}
							}));
				} else {
					// splitting SAs by batches and consumers - leaving stock and action i.e. binary action/gar-allocation

					List<Tuple<Long, Double>> timesQties = batchize(gar, allocTime, mq.getQty(), m.isConstant(),
						m.isConsumed(), mq.getBatch(), -saQty, true);
					// Takes and returns share one list so that group can merge equal times. With a
					// zero batch and back-to-back AAs, the +q returned at the first AA's end and
					// the -q taken at the second AA's start cancel out.
					timesQties.addAll(batchize(gar, layInTime, mq.getQty(), m.isConstant(),
						m.isConsumed(), mq.getBatch(), saQty, false));
					// grouping the times-qtys when batching quantity is a divisor of the AA quantity
					timesQties = group(timesQties);
					resultSas.addAll(Collections2.transform(timesQties, new Function<Tuple<Long, Double>,
										InPlanPtnStoreActivity>() {
									@Override
									@Nullable
									public InPlanPtnStoreActivity apply(@Nullable Tuple<Long, Double> input) {
										return new InPlanPtnStoreActivity(storeType, input.getFirst(), m,
											input.getSecond(), owner);
									}
					}));
				}
			}

		/* Storing new products */
		if (requestedQtyProd > 0)
			for (final MaterialQuantity pi : prodQs) {
				/* No query to isConsumed / isConstant is needed */
				final double saQty = requestedQtyProd * pi.getQty();
				if (saQty == 0)
					continue;
				// Products are split by AA only for in-plan GAR quantities; otherwise a single
				// lay-in at layInTime is created.
				if (gar != null && !outOfPlan) {

					/* Produced materials with desired amount available as a single SA or group belonging to
					 * one AA are in the form of a single SA. Otherwise, they are encompassed by multiple SAs.
					 * It is not assumed (though it is theoretically possible) that pi actually matches another
					 * material of this action's bom, so no grouping must be done with the consumption SAs!
					 */
					List<Tuple<Long, Double>> timesQties = batchize(gar, layInTime, pi.getQty(), false, true,
						pi.getBatch(), saQty, false);
					resultSas.addAll(Collections2.transform(group(timesQties), new Function<Tuple<Long, Double>,
										InPlanPtnStoreActivity>() {
									@Override
									@Nullable
									public InPlanPtnStoreActivity apply(@Nullable Tuple<Long, Double> input) {
										return new InPlanPtnStoreActivity(storeType, input.getFirst(), pi.getMaterial(),
																			input.getSecond(), owner);
									}
					}));
				} else {
					resultSas.add(new InPlanPtnStoreActivity(storeType, layInTime, pi.getMaterial(), saQty, owner));
				}
			}

		return resultSas;

	}

	/**
	 * Splits (= meaningfully batchizes) a material quantity according to times when the material is consumed
	 * or produced and according to quantity that may be either consumed at those times or used to produce new products.
	 * 
	 * <p>A zero batch yields one entry per AA of the GAR, a positive batch splits the quantity into batches of
	 * matBatch across the AAs (the last one taking the remainder), a negative batch yields a single entry at the start
	 * of the first AA or at the end of the last AA.</p>
	 * 
	 * @param gar request
	 * @param time time coinciding with a consumption or halt (u stacku skladech)
	 * @param materialQty consumption {@link MaterialQuantity#getQty() qty} of the material within the gar
	 * @param constant {@link Material#isConstant() whether the material is constant} within the GAR
	 * @param consumed {@link Material#isConsumed() whether the material is consumed} within the GAR
	 * @param materialBatch batching factor of the material {@link MaterialQuantity#getBatch() given by the Action}
	 * @param saQty total quantity that total of SAs should obtain (taken/added from stock etc.) or consume/produce
	 * 				depending on <code>consuming</code>
	 * @param consuming whether SAs should represent intake/output from a store or consuming/producing amount
	 * @return times and quantities for SAs representing (quantities of) consuming or halting the material
	 * 			(depending on supplied parameters)
	 */
	@Nonnull
	private static List<Tuple<Long, Double>> batchize(final GeneralizedActionRequest gar, long time,
			final double materialQty, final boolean constant, final boolean consumed, final double materialBatch,
			double saQty, boolean consuming) {

		// When consuming, a positive batch is accepted only for non-constant consumed materials.
		// Any |batch| below 1e-7 counts as zero.
		Preconditions.checkArgument(!consuming || (!constant && consumed) || materialBatch <= 1e-7,
			"Positive material batch is invalid for constant or not-consumed materials.");

		// Only the sign of saQty is kept. The loops work on magnitudes and reapply the sign to
		// each entry.
		final double sgn = Math.signum(saQty);
		saQty = Math.abs(saQty);
		final List<Tuple<Long, Double>> timesQties = Lists.newArrayList();
		ActionActivity currAA;
		// Zero batch gives one entry per AA that has a plan and a nonzero amount, at its start
		// when consuming and at its end otherwise. Here saQty supplies only the sign, and amounts
		// come from the AA quantities.
		if (Math.abs(materialBatch) < 1e-7) {
			for (ActionActivity aa : gar.getActivities()) {
				if (Math.abs((constant ? 1 : aa.getQty()) * materialQty) > 0 && aa.getPlan() != null) {

					time = (!consuming) ? aa.getEnd() : aa.getStart();

					timesQties.add(Tuple.create(time, (constant? 1 : aa.getQty()) * materialQty * sgn));
				}
			}
		}  else if (materialBatch > 0) {

			/* General algorithm: iterate over AAs and calculate how much of the material will be used at 
			 * the end of every material batch (taking into account residues of the material from previous AAs):
			 * if the end time of a batch is reached, one SA is issued with the given qty, otherwise just the batch
			 * qty is adjusted, the residues of the last AA of the cycle are added to the first AA of the next one.
			 * 
			 * It is important to note that the residues progress in time as the quantities NEED NOT to be ROUNDED!
			 * Rather, the residues stay mathematically fully accurate.
			 */

			/* first AA */

			currAA = getFirstAA(gar);

			// TIME
			long aaTime = currAA.getEnd() - currAA.getStart();
			double aaQty = (currAA.getQty() * materialQty);
			// Assumes at least one AA. Example: AA 0..100, qty 10, materialQty 1 gives unitLength
			// 10; with batch 4, batchTime is 40. Consuming 10 yields 4 at 0, 4 at 40 and the
			// remaining 2 at 80. Both casts truncate.
			long unitLength = (long) (aaTime / aaQty);
			long batchTime = (long) (unitLength * materialBatch);
			long offset = 0;
			// QTY
			double totalRemainingQty = saQty;
			double aaRemainingQty = aaQty;

			int batchNo = 0;

			while (totalRemainingQty > 1e-7) {
				if (materialBatch <= aaRemainingQty) {
					// add normal batch in AA - it doesn't change offset
					// full batch where material is brought / taken out from [/to] store
					if (consuming) time = currAA.getStart() + (batchTime * batchNo) + offset;
					else time = currAA.getStart() + (batchTime * (batchNo + 1)) + offset;

					timesQties.add(Tuple.create(time, materialBatch * sgn));
					aaRemainingQty -= materialBatch;
					totalRemainingQty -= materialBatch;
					batchNo++;
				} else if (materialBatch <= totalRemainingQty) {
					// create offset for next batch in the first AA of the next cycle
					if (consuming) {
						time = currAA.getStart() + (batchTime * batchNo) + offset;
						timesQties.add(Tuple.create(time, materialBatch * sgn));
					}

					// The batch straddles into the next AA. The offset shifts that AA's batch
					// times by the time its share of the overshoot takes.
					final double overshootQty = (materialBatch - aaRemainingQty);
					// n.b. aaRemainingQty may be 0 or even (slightly?) negative

					currAA = getNextAA(currAA, gar);
					// Reached when the requested quantity exceeds what the GAR's AAs can hold.
					if (currAA == null)
						throw new IllegalStateException();

					// TIME
					aaQty = (currAA.getQty() * materialQty);
					aaTime = currAA.getEnd() - currAA.getStart();
					unitLength = (long) (aaTime / aaQty);
					batchTime = (long) (unitLength * materialBatch);
					offset = (long) (unitLength * overshootQty);
					// QTY
					aaRemainingQty += aaQty;

					// Set to -1 so the increment below restarts numbering at 0, placing the next
					// consuming batch at start + offset.
					batchNo = -1;

					// don't forget to create SA for quantity that overshot into the next AA, "overshooting qty"
					if (!consuming) {
						time = currAA.getStart() + (batchTime * (batchNo + 1)) + offset;
						timesQties.add(Tuple.create(time, materialBatch * sgn));
					}

					aaRemainingQty -= materialBatch;
					totalRemainingQty -= materialBatch;
					batchNo++;

				} else { // totalRemainingQty is already less than matBatch

					// add remaining quantity and get out of the loop
					if (consuming) time = currAA.getStart() + (batchTime * batchNo) + offset;
					else {
						// A production remainder is laid in at the end of the last AA.
						// aaRemainingQty is left unchanged, so each pass lands here again until no
						// next AA exists.
						time = currAA.getEnd();
						final ActionActivity nextAA = getNextAA(currAA, gar);
						if (nextAA != null) {
							currAA = nextAA;
							continue;
						}
					}
					timesQties.add(Tuple.create(time, totalRemainingQty * sgn));
					totalRemainingQty = 0;
					aaRemainingQty = 0;
				}
			}
		} else {

			Preconditions.checkState(materialBatch < 0);

			// negative batch: the whole quantity is consumed at the start of the first AA or
			// produced at the end of the last AA

			if (consuming) {
				// consume at the time of the first AA

				final ActionActivity firstAA = getFirstAA(gar);
				// With no AA at all, the time passed in is kept.
				if (firstAA != null) time = firstAA.getStart();
				else log.warn("First action activity not found.");
			} else {
				// produce at the time of the last AA

				final ActionActivity lastAA = getLastAA(gar);
				if (lastAA != null) time = lastAA.getEnd();
				else log.warn("Last action activity not found.");
			}

			timesQties.add(Tuple.create(time, saQty * sgn));
		}

		return timesQties;
	}

	/**
	 * Returns the AA with the smallest start after currAA's. For equal starts, only AAs listed
	 * after currAA in the GAR count, and the first such wins. Returns null when none remains.
	 */
	private static ActionActivity getNextAA(ActionActivity currAA, final GeneralizedActionRequest gar) {
		ActionActivity retVal = null;
		// activities starting at the same time are ordered by their position in the GAR
		boolean afterCurr = false;
		for (ActionActivity aa : gar.getActivities()) {
			if ((aa.getStart() > currAA.getStart() || (aa.getStart() == currAA.getStart() && afterCurr))
				&& (retVal == null || retVal.getStart() > aa.getStart()))
			retVal = aa;
			afterCurr |= aa == currAA;
		}

		return retVal;
	}

	/**
	 * Latest end wins; on ties the earlier-listed AA is kept. Returns null for a GAR without AAs.
	 */
	private static ActionActivity getLastAA(final GeneralizedActionRequest gar) {
		ActionActivity lastAA = null;
		for (ActionActivity aa : gar.getActivities())
			if (lastAA == null || lastAA.getEnd() < aa.getEnd()) lastAA = aa;

		return lastAA;
	}

	/**
	 * Earliest start wins; on ties the earlier-listed AA is kept. Returns null for a GAR without
	 * AAs.
	 */
	private static ActionActivity getFirstAA(final GeneralizedActionRequest gar) {
		ActionActivity firstAA = null;
		for (ActionActivity aa : gar.getActivities())
			if (firstAA == null || firstAA.getStart() > aa.getStart()) firstAA = aa;

		return firstAA;
	}

	/**
	 * Every BOM material of the target type is taken at the rebuild start, and non-consumed ones
	 * are returned at its end. With no target type, the result is an immutable empty list.
	 */
	public static List<InPlanRebuildStoreActivity> createStoreActivities(final RebuildActivity rebuildActivity) {

		final RebuildType toType = rebuildActivity.getToType();
		final List<InPlanRebuildStoreActivity> res;

		if (toType != null) {
			final long start = rebuildActivity.getStart();
			final long end = rebuildActivity.getEnd();

			res = Lists.newArrayList();
			for (MaterialQuantity mq : toType.getBom()) {
				final Material m = mq.getMaterial();
				res.add(new InPlanRebuildStoreActivity(start, m, -mq.getQty(), rebuildActivity));
				if (!m.isConsumed())
					res.add(new InPlanRebuildStoreActivity(end, m, mq.getQty(), rebuildActivity));
			}

		} else {
			res = Collections.emptyList();
		}

		return res;
	}

	/**
	 * Compares by time only, so group treats all entries at one time as a single slot.
	 */
	private static final Comparator<Tuple<Long, Double>> TUPLE_TIME_COMPARATOR =
			new Comparator<Tuple<Long, Double>>() {
		@Override
		public int compare(Tuple<Long, Double> o1, Tuple<Long, Double> o2) {
			return Long.compare(o1.getFirst(), o2.getFirst());
		}
	};

	/**
	 * Groups batched quantities at given times together if the corresponding quantities should be actually one so that
	 * an unnecessary amount of activities is not acknowledged by the solver.
	 */
	@VisibleForTesting
	static List<Tuple<Long, Double>> group(List<Tuple<Long, Double>> evts) {

		// The empty result is immutable.
		if (evts.isEmpty())
			return Collections.emptyList();

		final List<Tuple<Long, Double>> res = Lists.newArrayListWithCapacity(evts.size());

		for (final Tuple<Long, Double> evt : evts) {
			// res is kept sorted by time, which binarySearch requires; -(idx + 1) is the insertion
			// point.
			final int idx = Collections.binarySearch(res, evt, TUPLE_TIME_COMPARATOR);

			if (idx >= 0) {
				final double qty = evt.getSecond() + res.get(idx).getSecond();

				// Opposite amounts at one time cancel: -4 and +4 at time 10 leave no entry at 10.
				if (Math.abs(qty) > 1e-7)
					res.set(idx, Tuple.create(evt.getFirst(), qty));
				else
					res.remove(idx);
			} else {
				res.add(-(idx + 1), evt);
			}
		}

		return res;
	}
}
