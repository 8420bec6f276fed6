/*
 * Derives, for each operation, the earliest time each consumed material is available and stores it
 * as a simple bound per material. setScheduler must run first: it reads the superplan fixation
 * date, sorts operations by pull order when stealing prevention is on, collects requested
 * quantities per material into MaterialInfo, builds an InternalQuota from the actual-estimate
 * store schedule and sets the first bounds. Each onOperationPlanned call then adds the planned
 * operation's in-plan store activities to the affected quotas, moves their time forward and
 * recomputes bounds of unplanned operations. matInfos and lastMinTime carry this state between
 * calls, and process only forwards the operations.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.store.InPlanStoreActivity;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreActivityOwner;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeVisitorAdapter;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates simple material bounds of supplied operations.
 */
public class MaterialBoundUpdater2 extends Processor {
	private static final Logger log = LoggerFactory.getLogger(MaterialBoundUpdater2.class);

	/**
	 * Selects how InternalQuota derives its horizon time; defaults to MATERIAL_SPECIFIC.
	 */
	private StoreSchedule.MatHorizonTreatment matHorizonTreatment;
	/**
	 * Keyed by identity, so materials match by reference, as in the == tests of the visitors
	 * below.
	 */
	private Map<Material, MaterialInfo> matInfos;
	/**
	 * Starts at the fixation date and becomes the bound time of each planned operation; setBounds
	 * never returns a valid bound below it.
	 */
	private long lastMinTime;

	/** A setting for (not) preventing material stealing. */
	public enum StealingMaterials {
		/** No stealing prevention is performed. */
		NONE,
		/** Stealing prevention is performed for all materials. */
		ALL,
		/** The prevention for a material depends on "preventStealing" property on the material (on Product for products and Material on others). If the property is not true or doesn't exist, no material stealing prevention is performed ("false" should be used there to clarify the intentions). */
		PROPERTY_BASED,
	}
	/**
	 * Anything other than NONE makes initStealingPropdefs require the pull order property.
	 */
	private StealingMaterials stealingMaterials;
	// Property definitions used for #PROPERTY_BASED stealing prevention.
	private PropertyDefinition prodStealPd;
	/**
	 * Null when undefined or not boolean, which hasStealingPrevention treats as no prevention.
	 */
	private PropertyDefinition matStealPd;

	// Pull order property used to sort operations when stealing prevention is on.
	private PropertyDefinition pullOrderPd;
	/**
	 * Read only in initStealingPropdefs, so it must be set before setScheduler.
	 */
	private String pullOrderPropertyName;

	private static final String PREVENT_STEALING_PROPERTY = "preventStealing";
	private static final String DEFAULT_PULL_ORDER_PROPERTY_NAME = "pullOrder";

	public MaterialBoundUpdater2() {
		stealingMaterials = StealingMaterials.NONE;
		pullOrderPropertyName = DEFAULT_PULL_ORDER_PROPERTY_NAME;

		matInfos = Maps.newIdentityHashMap();
		lastMinTime = 0;

		matHorizonTreatment = StoreSchedule.MatHorizonTreatment.MATERIAL_SPECIFIC;
	}

	public void setMatHorizonTreatment(StoreSchedule.MatHorizonTreatment matHorizonTreatment) {
		this.matHorizonTreatment = matHorizonTreatment;
	}

	public void setStealingMaterials(StealingMaterials stealingMaterials) {
		this.stealingMaterials = stealingMaterials;
	}

	public void setPullOrderPropertyName(String pullOrderPropertyName) {
		this.pullOrderPropertyName = pullOrderPropertyName;
	}

	/**
	 * NONE looks nothing up and leaves pullOrderPd null, which also turns off sorting in
	 * setScheduler. Otherwise the GAR pull order property must exist and be LONG, or this throws.
	 * ALL stops there, and PROPERTY_BASED also looks up preventStealing on Material and Product,
	 * dropping a non-boolean one with a warning.
	 */
	private void initStealingPropdefs(ShopConfiguration conf) {
		if (stealingMaterials == StealingMaterials.NONE) {
			return;
		}

		pullOrderPd = conf.getPropertyDefinition(GeneralizedActionRequest.class, pullOrderPropertyName);
		if (pullOrderPd == null) {
			throw new IllegalStateException("Material stealing prevention requested but there is no GAR." + pullOrderPropertyName + " property.");
		}
		if (pullOrderPd.getType() != PropertyDefinition.PropertyType.LONG) {
			throw new IllegalStateException("Invalid type of GAR." + pullOrderPropertyName + " property. Expected LONG got " + pullOrderPd.getType());
		}


		if (stealingMaterials == StealingMaterials.ALL) {
			return;
		}
		matStealPd = conf.getPropertyDefinition(Material.class, PREVENT_STEALING_PROPERTY);
		if (matStealPd != null && matStealPd.getType() != PropertyDefinition.PropertyType.BOOLEAN) {
			log.warn("{} property on material has not a boolean type. Ignoring stealing for materials.", PREVENT_STEALING_PROPERTY);
			matStealPd = null;
		}
		prodStealPd = conf.getPropertyDefinition(Product.class, PREVENT_STEALING_PROPERTY);
		if (prodStealPd != null && prodStealPd.getType() != PropertyDefinition.PropertyType.BOOLEAN) {
			log.warn("{} property on product has not a boolean type. Ignoring stealing for products.", PREVENT_STEALING_PROPERTY);
			prodStealPd = null;
		}
	}

	/**
	 * Orders by pull order ascending with operations lacking it last, then by nearest GOR id,
	 * action name, main local alternative first, and local alternative name; e.g. pull 3 against
	 * no pull gives -1.
	 */
	private class OpsComparator implements Comparator<Operation> {
		@Override
		public int compare(Operation o1, Operation o2) {
			if (o1 == o2) {
				return 0;
			}
			int res = 0;

			Long pull1 = (Long) o1.getGar().getProperty(pullOrderPd);
			Long pull2 = (Long) o2.getGar().getProperty(pullOrderPd);
			if (pull1 != null) {
				if (pull2 == null) {
					return -1;
				}
				res = pull1.compareTo(pull2);
			} else {
				if (pull2 != null) {
					return 1;
				}
			}
			if (res != 0) {
				return res;
			}

			String gorId1 = ProductionTreeAlgorithms.getNearestGor(o1.getGar()).getId();
			String gorId2 = ProductionTreeAlgorithms.getNearestGor(o2.getGar()).getId();
			res = gorId1.compareTo(gorId2);
			if (res != 0) {
				return res;
			}

			Action a1 = o1.getAction();
			Action a2 = o2.getAction();
			res = a1.getName().compareTo(a2.getName());
			if (res != 0) {
				return res;
			}
			// Arguments are swapped so true, the main alternative, sorts before false.
			res = Boolean.compare(a2.isMainLocalAlt(), a1.isMainLocalAlt());
			if (res != 0) {
				return res;
			}
			return a1.getLocalAltName().compareTo(a2.getLocalAltName());
		}
	}

	/** Sorts operations by pull order, nearest order id and action. */
	@Nonnull
	@VisibleForTesting
	List<Operation> getSortedOperations(Set<Operation> operations) {
		// Copied into a list because the set has no order to sort.
		List<Operation> opsList = new ArrayList<>(operations);
		opsList.sort(new OpsComparator());
		return opsList;
	}

	@Override
	public void setScheduler(Scheduler scheduler) {
		super.setScheduler(scheduler);
		Superplan superplan = getScheduler().getSuperplan();

		initStealingPropdefs(superplan.getShopConf());

		long fixationDate = superplan.getFixationDate();
		// Throws IllegalStateException without a valid date, since the quota start times and
		// horizons are built from it.
		Preconditions.checkState(GeneralizedRequest.isDateValid(fixationDate), "Superplan must have fixation date.");
		lastMinTime = fixationDate;

		StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);

		// Sort operations to get materials reservations for simple bounds right.
		Collection<Operation> ops;
		// Order matters when stealing prevention is on, because addRequestedQty sums quantities in
		// the order operations arrive.
		if (pullOrderPd != null) {
			ops = getSortedOperations(scheduler.getOperations());
		} else {
			ops = scheduler.getOperations();
		}


		for (Operation op : ops) {
			boolean isMainLa = op.getAction().isMainLocalAlt();

			// Fast Fail LAG materials const.
			if (isMainLa && op.hasLag()) {
				// Fails before any quota is built if the LAG operations differ in
				// stealing-prevented materials.
				checkLag(op.getLaOps());
			}

			Action action = op.getAction();
			// The quota start is shifted back by the largest of these offsets, and setBounds adds
			// each operation's own offset back.
			long minTimeBeforeOffset = getMinTimeBeforeOffset(op); // 0 for non-starting parts
			for (Material m : action.getBom().materials()) {
				if (m.isConsumed()) {
					double reqQty = getQtyToPlan(op, op.getGar(), m);

					// Whether a material has stealing prevention is decided once, on its first
					// consumer.
					MaterialInfo mi = matInfos.computeIfAbsent(m, mat -> new MaterialInfo(hasStealingPrevention(mat)));
					mi.addRequestedQty(op, reqQty);

					// Example: fixation 1000 with offsets 0 and 200 gives 200, so the quota starts
					// at 800.
					if (mi.maxFirstTimeToPrepare < minTimeBeforeOffset) {
						mi.maxFirstTimeToPrepare = minTimeBeforeOffset;
					}
				}
			}
		}

		// Update material simple bounds for all the operations. Note that the operations can be
		// planned from the start.
		for (Map.Entry<Material, MaterialInfo> entry : matInfos.entrySet()) {
			Material m = entry.getKey();
			MaterialInfo mi = entry.getValue();

			// Built only after all requests are collected, since the start time needs the largest
			// offset.
			mi.quota = new InternalQuota(ss, m, fixationDate - mi.maxFirstTimeToPrepare, matHorizonTreatment, fixationDate, mi.preventStealing);

			for (Tuple<Operation, Double> tuple : mi.requestedQties) {
				setBounds(tuple.getFirst(), m, mi.quota, tuple.getSecond());
			}
		}
	}

	/** Fails if the materials in the list are not consistent for stealing prevention.  */
	private void checkLag(Collection<Operation> lagOps) {
		// Only materials with stealing prevention are compared, as (material, qty) sets;
		// consecutive pairs are enough because equality carries over, and zero or one operation
		// never throws.
		if (stealingMaterials == StealingMaterials.NONE) {
			return;
		}

		List<Operation> ops = Lists.newArrayList(lagOps);
		@SuppressWarnings("unchecked")
		List<Set<Tuple<Material, Double>>> boms = ops.stream() //
				.map(op -> op.getAction().getBom().ingredients().stream() //
						.filter(mq -> hasStealingPrevention(mq.getMaterial())) //
						.map(mq -> Tuple.create(mq.getMaterial(), mq.getQty())) //
						.collect(Collectors.toSet())) //
				.collect(Collectors.toList());
		for (int i = 0; i < ops.size() - 1; i++) {
			Operation op1 = ops.get(i);
			Set<Tuple<Material, Double>> bom1 = boms.get(i);
			Operation op2 = ops.get(i + 1);
			Set<Tuple<Material, Double>> bom2 = boms.get(i + 1);

			if (!bom1.equals(bom2)) {
				throw new IllegalStateException(String.format("Operations %s and %s are in a LAG and have different stealing prevented materials in BOM.\n"
						+ "%s has extra: %s\n"
						+ "%s has extra: %s", op1, op2, op1, Sets.difference(bom1, bom2), op2, Sets.difference(bom2, bom1)));
			}
		}
	}

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		checkOneSuccessor();
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		// Bounds are maintained through setScheduler and onOperationPlanned, so the set passes
		// through unchanged.
		return Tuple.create(getDefaultSuccessor(), ops);
	}

	@Override
	public void onOperationPlanned(Operation op) {
		super.onOperationPlanned(op);

		Action action = op.getAction();
		// Quota times below are derived from this bound time, so each call moves every affected
		// quota forward.
		lastMinTime = op.getBound().getTime();

		// Reused for each material and cleared after its quota takes the activities.
		List<StoreActivity> sas = Lists.newArrayList();
		// Products are included so that planned production of a tracked material also raises its
		// quota; materials no scheduled operation consumes have no MaterialInfo and are skipped.
		for (MaterialQuantity mq : Iterables.concat(action.getBom().ingredients(), action.getProduces())) {
			// Update the quota for each material in current plan

			Material mat = mq.getMaterial();
			MaterialInfo info = matInfos.get(mat);
			if (info == null) {
				continue;
			}

			// Get store activities planned for this material
			op.getGar().accept(new InPlanSaCollector(mat, sas), false);

			// Update time and insert the store activities
			InternalQuota quota = info.quota;
			// Added before setTime so new supplies at or before the new time are counted at once.
			quota.addPlanned(sas);
			// setTime throws if this goes backwards, so bound times of planned operations must not
			// decrease.
			quota.setTime(lastMinTime - info.maxFirstTimeToPrepare);

			sas.clear();

			// Update bounds of yet to be planned operations for this material
			for (Tuple<Operation, Double> opQty : info.requestedQties) {
				Operation affectedOp = opQty.getFirst();
				if (affectedOp.isPlanned()) {
					// Ignore already planned ops - their bounds should not matter anymore
					continue;
				}

				double reqQty = opQty.getSecond();
				setBounds(affectedOp, mat, quota, reqQty);
			}
		}
	}

	/**
	 * Example: quota time 800 with 5 available, request 4, offset 200 and lastMinTime 1000 give
	 * max(800 + 200, 1000) = 1000; an invalid date from the quota is stored as it is.
	 */
	private void setBounds(Operation op, Material mat, InternalQuota quota, double reqQty) {
		if (op.isPlanned()) {
			return;
		}

		long bound = quota.getAvailabilityOf(reqQty);
		if (GeneralizedRequest.isDateValid(bound)) {
			long minTimeOffset = getMinTimeBeforeOffset(op);
			bound = Math.max(bound + minTimeOffset, lastMinTime);
		}

		op.updateSimpleBound(mat, bound);
	}

	/**
	 * For PROPERTY_BASED, products use the Product definition and other materials the Material
	 * one; a missing definition or value means no prevention.
	 */
	private boolean hasStealingPrevention(Material m) {
		switch (stealingMaterials) {
		case ALL:
			return true;
		case NONE:
			return false;
		case PROPERTY_BASED:
			PropertyDefinition pd = m instanceof Product ? prodStealPd : matStealPd;
			if (pd == null) {
				return false;
			}
			Boolean ps = (Boolean) m.getProperty(pd);
			return ps != null && ps;
		}

		throw new IllegalStateException("Unexpected stealing mode " + stealingMaterials);
	}

	/**
	 * Per material: requests in arrival order, the quota built from them, and the largest
	 * preparation offset among its consumers.
	 */
	private static class MaterialInfo {
		InternalQuota quota;
		final List<Tuple<Operation, Double>> requestedQties;
		final boolean preventStealing;
		long maxFirstTimeToPrepare;

		MaterialInfo(boolean preventStealing) {
			requestedQties = Lists.newArrayList();
			this.preventStealing = preventStealing;
			this.maxFirstTimeToPrepare = 0L;
		}

		/**
		 * With prevention each stored quantity is a running total, and non-main alternatives add
		 * zero; e.g. main 5, main 3, non-main 2 store 5, 8, 8, so each operation waits until the
		 * demand of the operations before it is also available.
		 */
		void addRequestedQty(Operation op, double qty) {
			if (preventStealing) {
				if (!op.getAction().isMainLocalAlt()) {
					qty = 0;
				}
				if (!requestedQties.isEmpty()) {
					qty += requestedQties.get(requestedQties.size() - 1).getSecond();
				}
			}
			requestedQties.add(Tuple.create(op, qty));
		}
	}

	/**
	 * Example: requested 10, out-of-plan 2, BOM 0.5 and 1 already consumed in plan give 8 * 0.5 -
	 * 1 = 3; a constant material uses 1 in place of 8, and negatives become 0.
	 */
	private static double getQtyToPlan(Operation op, GeneralizedActionRequest gar, Material mat) {
		// FIXME: do something about out-of-plan materials
		double v = gar.getRequestedQty() - gar.getOutOfPlanMat();

		// Check for in-plan quantities (later to subtract)
		double inPlanQtyMat;
		// The tree is walked only when the GAR has an in-plan quantity.
		if (gar.getInPlanQty() > 0) {
			InPlanMatQtyComputer inPlanMatQtyComputer = new InPlanMatQtyComputer(mat);
			gar.accept(inPlanMatQtyComputer, false);
			inPlanQtyMat = inPlanMatQtyComputer.getInPlanQty();
		} else {
			inPlanQtyMat = 0.0;
		}

		double bomFactor = op.getAction().getBom().getQty(mat);
		double qty = (mat.isConstant() ? 1 : v) * bomFactor  - inPlanQtyMat;
		if (qty < 0) {
			qty = 0.0;
		}
		return qty;
	}

	/**
	 * Sums the absolute quantities of consuming INPLAN_ACTUAL store activities of one material,
	 * matched by reference, over the visited GAR and action activities.
	 */
	private static class InPlanMatQtyComputer extends ProductionTreeVisitorAdapter {
		private final Material material;
		private double inPlanQty;

		InPlanMatQtyComputer(Material material) {
			this.material = material;
		}

		@Override
		public void visit(GeneralizedActionRequest gar) {
			visitSao(gar);
		}

		@Override
		public void visit(ActionActivity aa) {
			visitSao(aa);
		}

		private void visitSao(StoreActivityOwner sao) {
			for (InPlanStoreActivity sa : sao.getStoreActivities()) {
				if (sa.getQty() < 0 && sa.getStoreType() == StoreType.INPLAN_ACTUAL && sa.getMaterial() == material) {
					inPlanQty += sa.getAbsQty();
				}
			}
		}

		public double getInPlanQty() {
			return inPlanQty;
		}
	}

	/**
	 * Appends every INPLAN_ACTUAL store activity of one material, of either sign, to the caller's
	 * list.
	 */
	private static class InPlanSaCollector extends ProductionTreeVisitorAdapter {
		private final Material material;
		private List<StoreActivity> storeActivities;

		InPlanSaCollector(Material material, List<StoreActivity> storeActivities) {
			this.material = material;
			this.storeActivities = storeActivities;
		}

		@Override
		public void visit(GeneralizedActionRequest gar) {
			visitSao(gar);
		}

		@Override
		public void visit(ActionActivity aa) {
			visitSao(aa);
		}

		private void visitSao(StoreActivityOwner sao) {
			for (InPlanStoreActivity sa : sao.getStoreActivities()) {
				if (sa.getStoreType() == StoreType.INPLAN_ACTUAL && sa.getMaterial() == material) {
					storeActivities.add(sa);
				}
			}
		}
	}

	/** Quota internally tracks the material availability. Intended only for this class. */
	private static class InternalQuota {
		/** Cumulative quotas (stealing prevention) ignore consuming store activities. */
		final boolean cumulative;
		/**
		 * Current instant of the quota; setTime only lets it move forward.
		 */
		private long time;
		private final long horizonTime;
		/**
		 * Quantity available at time: all consumptions before the horizon plus supplies up to
		 * time; NaN once the horizon is reached.
		 */
		private double qty;
		/**
		 * Supplies after time, walked front to back by setTime and getAvailabilityOf.
		 */
		private ArrayList<StoreActivity> futureSas;

		/**
		 * horizonTime and cumulative are assigned before resolveActivities, which reads both.
		 */
		InternalQuota(StoreSchedule storeSchedule, Material mat, long time, StoreSchedule.MatHorizonTreatment horizonTreatment, long horizonBase, boolean cumulative) {
			this.time = time;
			this.futureSas = new ArrayList<>();
			this.horizonTime = initHorizonTime(mat, horizonBase, horizonTreatment);
			this.cumulative = cumulative;

			resolveActivities(storeSchedule.getActivities(mat));
		}

		/**
		 * Example: base 1000 and material horizon 300 give 1300 for MATERIAL_SPECIFIC; a material
		 * without a horizon gets Long.MAX_VALUE, meaning none.
		 */
		private long initHorizonTime(Material mat, long horizonBase, StoreSchedule.MatHorizonTreatment horizonTreatment) {
			long horizonTime;
			boolean hasHorizon = GeneralizedRequest.isDateValid(mat.getMaterialHorizon());
			switch (horizonTreatment) {
			case MATERIAL_SPECIFIC:
				horizonTime = hasHorizon ? horizonBase + mat.getMaterialHorizon() : Long.MAX_VALUE;
				break;
			case NO_HORIZONS:
				horizonTime = Long.MAX_VALUE;
				break;
			case NULL_MATERIALS:
				horizonTime = mat instanceof Product ? (hasHorizon ? horizonBase + mat.getMaterialHorizon() : Long.MAX_VALUE) : horizonBase;
				break;
			case NULL_ALL:
				horizonTime = horizonBase;
				break;
			case NULL_FINITE:
				horizonTime = hasHorizon ? horizonBase : Long.MAX_VALUE;
				break;
			default:
				throw new IllegalStateException("Unsupported horizonTreatment: " + horizonTreatment);
			}
			return horizonTime;
		}

		private void resolveActivities(Iterable<StoreActivity> activities) {
			for (StoreActivity sa : activities) {
				// Skip activities beyond the horizon and, for cumulative quotas, consumptions
				if (sa.getTime() > horizonTime || (cumulative && sa.getQty() < 0)) {
					continue;
				}
				// Consumptions and past activities count immediately, future supplies wait
				if (sa.getQty() < 0 || sa.getTime() <= time) {
					qty += sa.getQty();
				} else {
					futureSas.add(sa);
				}
			}
		}

		/**
		 * New future supplies are appended, sorted among themselves, then merged into the already
		 * ordered part.
		 */
		void addPlanned(Iterable<StoreActivity> sas) {
			int oldSize = futureSas.size();

			resolveActivities(sas);

			int size = futureSas.size();
			Collections.sort(futureSas.subList(oldSize, size));
			merge(futureSas, oldSize);
		}

		/**
		 * Activities at or before the new time are moved into qty; the loop stops at the first
		 * later one, so this relies on futureSas being ordered.
		 */
		void setTime(long time) {
			Preconditions.checkArgument(time >= this.time, "time can only move forward");

			this.time = time;
			if (time < horizonTime) {
				int n = 0;
				for (StoreActivity sa : futureSas) {
					if (sa.getTime() > time) {
						break;
					}
					n++;
					qty += sa.getQty();
				}
				futureSas.subList(0, n).clear();
			} else {
				// Set qty to NaN once the horizon is reached
				futureSas.clear();
				qty = Double.NaN;
			}
		}

		/**
		 * Example: qty 2 with future supplies +3 at 50 and +4 at 80 and a request of 6 gives 5 at
		 * 50, then 9 at 80, so 80. The 1e-7 tolerance absorbs rounding, and an unmet request
		 * returns horizonTime.
		 */
		long getAvailabilityOf(double requestedQty) {
			if (time >= horizonTime) {
				return horizonTime;
			}

			if (requestedQty <= qty + 1e-7) {
				return time;
			}

			// Walk future activities until the requested quantity becomes available
			double q = qty;
			for (StoreActivity sa : futureSas) {
				q += sa.getQty();
				if (requestedQty <= q + 1e-7) {
					return sa.getTime();
				}
			}

			return horizonTime;
		}
	}

	/**
	 * Only actiongram-start operations carry a preparation offset.
	 */
	private static long getMinTimeBeforeOffset(Operation op) {
		return op.isActiongramStart() ? op.getAction().getMinTimeToPrepare() : 0;
	}

	/**
	 * Merges two ordered segments of the list, [0, from) and
	 * [from, list.size()), in place.
	 */
	@VisibleForTesting
	static <T extends Comparable<? super T>> void merge(List<T> list, int from) {
		// Merged elements are appended behind the n originals, which are then removed. Example:
		// [1, 4, 2, 3] with from 2 appends 1, 2, 3, then 4, and clearing the first four leaves [1,
		// 2, 3, 4]. On equal elements the right one goes first.
		int n = list.size();

		// An empty segment means the list is already ordered.
		if (n <= 1 || from == 0 || from == n) {
			return;
		}

		int l = 0;
		int r = from;
		T le = list.get(l);
		T re = list.get(r);
		while (l < from && r < n) {
			if (le.compareTo(re) < 0) {
				list.add(le);
				l++;
				// When l reaches from, or r reaches n below, the index still holds an element
				// because the list has grown, and the loop condition stops.
				le = list.get(l);
			} else {
				list.add(re);
				r++;
				re = list.get(r);
			}
		}
		list.addAll(list.subList(l, from));
		list.addAll(list.subList(r, n));
		list.subList(0, n).clear();
	}
}
