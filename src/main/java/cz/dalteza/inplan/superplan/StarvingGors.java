package cz.dalteza.inplan.superplan;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Bom;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for fixing GORs starving for tool and material.
 */
public class StarvingGors {
	private static final Logger log = LoggerFactory.getLogger(StarvingGors.class);

	/**
	 * Each constant sets whether GORs are searched and whether missing quantity is added; adding
	 * never comes without searching.
	 */
	public enum ToolStarving {
		/** Does not perform any action. */
		DO_NOTHING(false, false),
		/** Just finds tool-starving GORs and marks them as selected to mark them explicitly critical. */
		SELECT(true, false),
		/** Finds starving GORs and adds missing tools explicitly into the warehouse. */
		SELECT_ADD_MISSING(true, true);

		private final boolean findToolStarving;
		private final boolean addMissingTools;

		private ToolStarving(boolean findToolStarving, boolean addMissingTools) {
			this.findToolStarving = findToolStarving;
			this.addMissingTools = addMissingTools;
		}
	}

	public enum MaterialStarving {
		/** Does not perform any action. */
		DO_NOTHING(false, false),
		/** Just finds material-starving GORs and marks them as selected to mark them explicitly critical. */
		SELECT(true, false),
		/** Finds starving GORs and adds missing materials explicitly into the warehouse. */
		SELECT_ADD_MISSING(true, true);

		private final boolean findMatStarving;
		private final boolean addMissingMats;

		private MaterialStarving(boolean findMatStarving, boolean addMissingMats) {
			this.findMatStarving = findMatStarving;
			this.addMissingMats = addMissingMats;
		}
	}

	private final boolean findToolStarving;
	private final boolean addMissingTools;
	private final boolean findMatStarving;
	private final boolean addMissingMats;
	private final Superplan superplan;
	/**
	 * Keyed by identity, so materials match by reference. Consumed materials hold summed demand;
	 * tools hold the largest single shortfall.
	 */
	private final Map<Material, Double> requested;
	private final LoadingCache<Material, Double> available;

	private StarvingGors(final Superplan superplan, final ToolStarving toolStarving, final MaterialStarving materialStarving) {
		this.superplan = superplan;
		this.findToolStarving = toolStarving.findToolStarving;
		this.addMissingTools = toolStarving.addMissingTools;
		this.findMatStarving = materialStarving.findMatStarving;
		this.addMissingMats = materialStarving.addMissingMats;
		final StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
		this.requested = Maps.newIdentityHashMap();
		// Availability is the store quantity at Long.MAX_VALUE. It is loaded once per material and
		// reused, so store activities added by fix are not reflected.
		this.available = CacheBuilder.newBuilder().build(new CacheLoader<Material, Double>() {
			@Override public Double load(final @Nonnull Material mat) throws Exception {
				return ss.getQ(mat, Long.MAX_VALUE, false);
			}
		});
	}

	/**
	 * With a selected actiongram, each GAR's remaining amount is used. Otherwise the product's
	 * default actiongram is scaled from the GOR's remaining amount.
	 */
	private static Iterable<Tuple<Action, Double>> getActions(final GeneralizedOrderRequest gor) {
		final List<Tuple<Action, Double>> res = Lists.newArrayList();
		if (gor.hasSelectedActiongram()) {
			for (final GeneralizedActionRequest gar : gor.getGars()) {
				res.add(Tuple.create(gar.getAction(), gar.getAmount()));
			}
		} else {
			for (final Action a : gor.getProduct().getDefaultActiongram().getActions()) {
				res.add(Tuple.create(a, a.computeRequestedQty(gor.getAmount())));
			}
		}
		return res;
	}

	/**
	 * Finds GORs having tool-starving activities and fixes them back - by adding missing tools into the warehouse.
	 * @param superplan superplan to fix
	 * @return list of created problems, one for each added tool
	 */
	public static List<Problem> fixTools(final Superplan superplan) {
		final StarvingGors sg = new StarvingGors(superplan, ToolStarving.SELECT_ADD_MISSING, MaterialStarving.DO_NOTHING);
		sg.find();
		return sg.fix();
	}

	/**
	 * Finds GORs starving for tools or materials. Adds missing material or tools (according to parameters)
	 * into the warehouse.
	 * @param superplan superplan to fix
	 * @param toolStarving what to do with tool starving GORs
	 * @param materialStarving what to do with material starving GORs
	 * @return list of created problems
	 */
	public static List<Problem> find(final Superplan superplan, final ToolStarving toolStarving, final MaterialStarving materialStarving) {
		final StarvingGors sg = new StarvingGors(superplan, toolStarving, materialStarving);
		sg.find();
		return sg.fix();
	}

	private void find() {
		log.debug("Looking for GORs starving for tools({}) or materials({})...", this.findToolStarving, this.findMatStarving);
		for (final GeneralizedOrderRequest gor : superplan.getGors()) {
			boolean select = false;
			for (final Tuple<Action, Double> aq : getActions(gor)) {
				final Action a = aq.getFirst();
				final double q = aq.getSecond();
				// rebuild types
				for (Workplace wp : this.superplan.getShopConf().getWorkplaces(a.getCapabilityReq())) {
					final RebuildType rt = wp.getRebuildType(a.getRebuildType());
					processBom(1, rt.getBom());
				}
				select |= processBom(q, a.getBom());
			}
			if (select) {
				gor.setUserSelected(true);
			}
		}
	}

	private boolean processBom(final double q, final Bom bom) {
		boolean res = false;
		for (final MaterialQuantity mq : bom) {
			final Material mat = mq.getMaterial();
			// only plain materials, subclasses are skipped
			if (mat.getClass().equals(Material.class)) {
				// Constant materials ignore the action quantity: qty 2 with q 5 needs 10, or 2 if
				// the material is constant.
				final double reqQ = mq.getQty() * (mat.isConstant() ? 1 : q);
				final double availQ = this.available.getUnchecked(mat);
				final Double miss = this.requested.get(mat);
				// Consumed demand adds up across all actions and all GORs.
				if (mat.isConsumed()) {
					if (miss == null) {
						this.requested.put(mat, reqQ);
					} else {
						this.requested.put(mat, reqQ + miss);
					}
				}
				// Tools are not used up, so only requirements above availability are recorded, and
				// only the largest is kept.
				if ((availQ < reqQ) && !mat.isConsumed()) {
					if (miss == null) {
						this.requested.put(mat, reqQ);
					} else {
						this.requested.put(mat, Math.max(miss, reqQ));
					}
				}
				// A GOR is marked only when this single requirement exceeds availability;
				// accumulated consumed demand is checked later in fix.
				res |= (availQ < reqQ) && ((this.findMatStarving && mat.isConsumed()) || (this.findToolStarving && !mat.isConsumed()));

			}
		}
		return res;
	}

	private List<Problem> fix() {
		final List<Problem> res = Lists.newArrayList();
		final Plan plan = superplan.getPlan();
		// Falls back to the current time when the fixation date is unset or an extreme.
		long time = superplan.getFixationDate();
		if (!GeneralizedRequest.isDateValid(time)) {
			time = System.currentTimeMillis();
		}
		for (final Map.Entry<Material, Double> mq : requested.entrySet()) {
			final Material mat = mq.getKey();
			final double reqQ = mq.getValue();
			final double availQ = this.available.getUnchecked(mat);
			final double missQ = reqQ - availQ;
			// The tolerance ignores rounding leftovers from summed doubles.
			if (missQ > 1e-07) {
				if ((this.findMatStarving && mat.isConsumed()) || (this.findToolStarving && !mat.isConsumed())) {
					log.info("Missing {} of {}.", missQ, mat);
				}
				// Searching only logs. Adding also books an external store activity and creates
				// one problem per material.
				if ((this.addMissingMats && mat.isConsumed()) || (this.addMissingTools && !mat.isConsumed())) {
					plan.addActivity(new ExternalStoreActivity(time, mat, missQ));
					res.add(Problem.createProblem("34000", "material", mat.getName(), false, mat.getName(), missQ));
				}
			}
		}
		return res;
	}

}
