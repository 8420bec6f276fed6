/*
 * Keeps operations' material bounds in step with the store schedule. For each consumed material it
 * asks forward quotas when the needed quantity becomes available, and records that time as the
 * operation's simple bound for the material. When given a ChangeTrackingSet it works
 * incrementally. Removed operations leave the material/operation catalogue, and added ones are
 * catalogued and bounded. Operations that share a consumed material touched by the most recently
 * planned operation, as noted in onOperationPlanned, are recomputed from that operation's bound
 * time. Any other set triggers a full recomputation of every operation, after which the catalogue
 * is emptied. The successor always receives the same unmodifiable view of the accumulated
 * plannable operations.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.planning.algorithms.SameGorTransactionFilter;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.store.InPlanStoreActivity;
import cz.dalteza.inplan.store.MaterialQuotas;
import cz.dalteza.inplan.store.StoreActivityOwner;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.ProductionTreeVisitorAdapter;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.ChangeTrackingSet;
import cz.dalteza.inplan.util.DefaultChangeTrackingSet;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.UnmodifiableChangeTrackingSet;

import java.util.List;
import java.util.Set;

/**
 * Updates operation bounds related to material presence.
 *
 * Consider at most the input set of operations.
 *
 * Consumed materials only.
 *
 * Consumed materials touched by a planned operation are collected in {@link #onOperationPlanned(Operation)}
 * and bounds of operations using them are refreshed on the next pass.
 */
public class MaterialBoundUpdater extends Processor {

	/**
	 * Passed unchanged to every quota query in setBounds.
	 */
	private StoreSchedule.MatHorizonTreatment matHorizonTreatment = StoreSchedule.MatHorizonTreatment.MATERIAL_SPECIFIC;

	// Initialized from fixation date or plan time bounds.
	private long materialHorizonBase;

	/**
	 * Two-way index between operations and their BOM ingredients. It persists between calls only
	 * on the change-tracking path.
	 */
	private SetMultimap<Material, Operation> matOps;
	private SetMultimap<Operation, Material> opMats;

	private Set<Operation> plannableOps;
	private Set<Operation> plannableOpsView;

	/**
	 * Bound time of the last planned operation, used as the start of quota queries. It starts at
	 * Long.MIN_VALUE until an operation is planned.
	 */
	private long lastMinTime;
	/**
	 * Consumed materials of the last planned operation, covering both its ingredients and its
	 * products.
	 */
	private Set<Material> affectedMats;

	public void setMatHorizonTreatment(StoreSchedule.MatHorizonTreatment matHorizonTreatment) {
		this.matHorizonTreatment = matHorizonTreatment;
	}

	@Override
	public void setScheduler(Scheduler scheduler) {
		super.setScheduler(scheduler);
		this.matOps = HashMultimap.create();
		this.opMats = HashMultimap.create();
		ChangeTrackingSet<Operation> plannableOps = DefaultChangeTrackingSet.create();
		this.plannableOps = plannableOps;
		this.plannableOpsView = UnmodifiableChangeTrackingSet.create(plannableOps);

		Superplan superplan = getScheduler().getSuperplan();
		long fixationDate = superplan.getFixationDate();
		// Falls back to the plan's start time when the fixation date is not a valid date.
		this.materialHorizonBase = GeneralizedRequest.isDateValid(fixationDate) ? fixationDate : superplan.getPlan().getTimeBounds().getStart();

		this.lastMinTime = Long.MIN_VALUE;
		this.affectedMats = Sets.newHashSet();
	}

	@Override
	public void setSuccessors(List<Processor> successors) {
		super.setSuccessors(successors);
		checkOneSuccessor();
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
		if (ops instanceof ChangeTrackingSet) {
			ChangeTrackingSet<Operation> chtrSet = (ChangeTrackingSet<Operation>) ops;
			ChangeTrackingSet.Changes<Operation> changes = chtrSet.getChanges();

			// update cache
			removeOps(changes.getRemoved());

			Set<Operation> added = changes.getAdded();
			// Added operations are catalogued before updateCached, so they are included if they
			// share an affected material. updateNew then covers all of their materials, which
			// means an added operation may be bounded twice.
			catalogizeOps(added);
			updateCached(this.affectedMats);
			updateNew(added);

			this.plannableOps.addAll(added);
		} else {
			// refresh caches
			this.plannableOps.clear();
			this.matOps.clear();
			this.opMats.clear();
			catalogizeOps(ops);
			updateNew(ops);
			this.matOps.clear();
			this.opMats.clear();

			// forward all
			this.plannableOps.addAll(ops);
		}

		return Tuple.create(getDefaultSuccessor(), plannableOpsView);
	}

	private void catalogizeOps(Set<Operation> ops) {
		for (Operation op : ops) {
			Action action = op.getAction();
			// An operation with no ingredients stays out of the catalogue, so updateNew passes it
			// an empty material set and none of its bounds change.
			List<MaterialQuantity> ingredients = action.getBom().ingredients();
			if ((ingredients == null) || ingredients.isEmpty()) {
				continue;
			}
			for (MaterialQuantity ingredient : ingredients) {
				Material material = ingredient.getMaterial();
				this.matOps.put(material, op);
				this.opMats.put(op, material);
			}
		}
	}

	private void updateNew(Set<Operation> ops) {
		for (Operation op : ops) {
			setBounds(op, this.opMats.get(op));
		}
	}

	/**
	 * Uses cached op stats (expects op + materials catalogue).
	 */
	private void updateCached(Set<Material> mats) {
		Set<Operation> ops = Sets.newHashSet();
		for (Material mat : mats) {
			ops.addAll(this.matOps.get(mat));
		}
		for (Operation op : ops) {
			// Only materials in both sets are recomputed. For an operation using {steel, paint}
			// when only paint was affected, only the paint bound is refreshed and the steel bound
			// stays as it was.
			setBounds(op, Sets.intersection(this.opMats.get(op), mats));
		}
	}

	private void removeOps(Set<Operation> ops) {
		this.plannableOps.removeAll(ops);
		for (Operation op : ops) {
			// Materials are unlinked from matOps before opMats.removeAll(op), because after that
			// the operation's material list can no longer be read.
			for (Material mat : this.opMats.get(op)) {
				this.matOps.remove(mat, op);
			}
			this.opMats.removeAll(op);
		}
	}

	@Override
	public void onOperationPlanned(Operation op) {
		super.onOperationPlanned(op);

		// consumed materials
		Action action = op.getAction();
		List<MaterialQuantity> allMatQuants = Lists.newArrayList();
		allMatQuants.addAll(action.getBom().ingredients());
		// Products are included, so an operation that produces a consumed material also marks it
		// as affected.
		allMatQuants.addAll(action.getProduces());
		// Cleared on every call, so only the latest planned operation's materials are refreshed on
		// the next incremental pass.
		this.affectedMats.clear();
		for (MaterialQuantity mq : allMatQuants) {
			if (mq.getMaterial().isConsumed()) {
				this.affectedMats.add(mq.getMaterial());
			}
		}
		this.lastMinTime = op.getBound().getTime();
	}

	private void setBounds(Operation op, Set<Material> mats) {
		GeneralizedActionRequest gar = op.getGar();
		Plan plan = getScheduler().getSuperplan().getPlan();
		StoreSchedule storeSchedule = plan.getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);

		// using the minTimeBefore bubble before the start.
		long minTimeOffset = getMinTimeBeforeOffset(op);

		// query quotas from the last planned bound shifted back by the preparation offset (min guards against overflow)
		long qTime = Math.min(lastMinTime, lastMinTime - minTimeOffset);
		MaterialQuotas quotas = storeSchedule.getInitialForwardQuotas(mats,
				qTime,
				this.materialHorizonBase,
				this.matHorizonTreatment,
				new SameGorTransactionFilter(gar));
		for (Material mat : mats) {
			// The catalogue holds every ingredient, so non-consumed ones reach this point; they
			// are skipped and get no bound.
			if (!mat.isConsumed()) {
				continue;
			}

			double qty = getQtyToPlan(op, gar, mat);
			Long newBound = quotas.getMaterialAvailableTime(mat, qty);

			if (newBound == null) {
				// When no available time is returned, the bound becomes Long.MAX_VALUE for this
				// material.
				newBound = Long.MAX_VALUE;
			} else {
				// shift by the preparation offset (max guards against overflow)
				newBound = Math.max(newBound, newBound + minTimeOffset);
			}

			op.updateSimpleBound(mat, newBound);
		}
	}

	private double getQtyToPlan(Operation op, GeneralizedActionRequest gar, Material mat) {
		double v = gar.getRequestedQty() - gar.getOutOfPlanMat();

		double inPlanQtyMat;
		// The production-tree walk runs only when the request has an in-plan quantity; otherwise
		// nothing is subtracted.
		if (gar.getInPlanQty() > 0) {
			InPlanMatQtyComputer inPlanMatQtyComputer = new InPlanMatQtyComputer(mat);
			gar.accept(inPlanMatQtyComputer, false);
			inPlanQtyMat = inPlanMatQtyComputer.getInPlanQty();
		} else {
			inPlanQtyMat = 0d;
		}

		double bomFactor = op.getAction().getBom().getQty(mat);
		// A constant material needs its BOM amount once, whatever the quantity. Example: requested
		// 10, out-of-plan 2, BOM factor 3 and in-plan actuals 4 give 8*3-4 = 20. If the material
		// is constant, the result is 1*3-4 = -1, which is clamped to 0 below.
		double qty = (mat.isConstant() ? 1d : v) * bomFactor - inPlanQtyMat;
		if (qty < 0) {
			qty = 0d;
		}
		return qty;
	}

	/** Returns total qty of in-plan actuals of this material. */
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
				// Only withdrawals (negative quantities) in the INPLAN_ACTUAL store for this exact
				// Material object are counted, and they are summed as absolute amounts.
				if ((sa.getQty() < 0) && (sa.getStoreType() == StoreType.INPLAN_ACTUAL) && (sa.getMaterial() == this.material)) {
					this.inPlanQty += sa.getAbsQty();
				}
			}
		}

		public double getInPlanQty() {
			return this.inPlanQty;
		}
	}

	/**
	 * @return Offset based on the minimal time before.
	 */
	private static long getMinTimeBeforeOffset(Operation op) {
		// Only an operation that starts its actiongram gets the action's preparation time as an
		// offset; all others use 0.
		return op.isActiongramStart() ? op.getAction().getMinTimeToPrepare() : 0L;
	}

}
