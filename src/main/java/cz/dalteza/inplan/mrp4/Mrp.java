/*
 * Computes a material requirements plan over a Superplan by turning customer requests, safety
 * stock and bill-of-materials needs into dated demands and matching them against stock, existing
 * order requests and supply requests, proposing new ones when those run short. run gathers
 * customer demands and order requests, then balances products in reverse of the configured sorted
 * order; registering an order pushes its component demands into ProductInfo or MaterialInfo
 * records balanced afterwards. Materials are balanced last against supply requests. Per-product
 * and per-material state lives in two lazily filled maps, and each matched quantity is reported to
 * the pair hooks.
 */
package cz.dalteza.inplan.mrp4;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that performs MRP calculations
 */
public class Mrp {
	private static final Logger log = LoggerFactory.getLogger(Mrp.class);

	/**
	 * Rank per order-request state; lower ranks are drawn first when a product's existing order
	 * requests are sorted, and the constructor requires every state to have one.
	 */
	protected final EnumMap<GeneralizedOrderRequest.State, Integer> statesOrderingMap;
	/**
	 * Added per priority step to a customer request's time; with seven days, priority 7 moves the
	 * demand 14 days later and priority 3 moves it 14 days earlier.
	 */
	protected final long priorityShift;
	/**
	 * Offset from the fixation date used to date safety-stock demands and order requests that no
	 * demand needed.
	 */
	protected final long unaddressedShift;
	/**
	 * Extra gap inserted between consecutive actions when an order is back-scheduled.
	 */
	protected final long opBuffer;
	/**
	 * Lead subtracted from an action's latest start to date its product components; materialBuffer
	 * does the same for consumed materials.
	 */
	protected final long bomStepBuffer;
	protected final long materialBuffer;

	protected final Map<Product, ProductInfo> prInfoMap;
	protected final Map<Material, MaterialInfo> matInfoMap;
	protected final Superplan superplan;
	/**
	 * Counters for logging; the processed counts also serve as the sequence written into the
	 * mrpOrder properties.
	 */
	protected int newGorsCnt;
	protected long processedGorsCnt;
	protected int newSrsCnt;
	protected long processedSrsCnt;

	/**
	 * Null when the shop configuration defines no mrpOrder property; when present it breaks sort
	 * ties and records processing order.
	 */
	protected final PropertyDefinition mrpOrderGorPd;
	protected final PropertyDefinition mrpOrderSrPd;

	protected ListMultimap<GeneralizedOrderRequest, Demand> feedsMap;

	/**
	 * Defaults read by the constructor: scalar values are copied, while the states map is kept by
	 * reference.
	 */
	public static class MrpParameters {
		public EnumMap<GeneralizedOrderRequest.State, Integer> statesOrderingMap = initGorStatesOrdering();
		public long priorityShift = Duration.ofDays(7).toMillis();
		public long unaddressedShift = Duration.ofDays(5 * 365).toMillis();
		public long opBuffer = 0;
		public long bomStepBuffer = Duration.ofDays(1).toMillis();
		public long materialBuffer = Duration.ofDays(1).toMillis();

		@Nonnull
		protected EnumMap<GeneralizedOrderRequest.State, Integer> initGorStatesOrdering() {
			EnumMap<GeneralizedOrderRequest.State, Integer> statesOrderingMap = Maps.newEnumMap(
				GeneralizedOrderRequest.State.class
			);
			statesOrderingMap.put(GeneralizedOrderRequest.State.RUNNING, 1);
			statesOrderingMap.put(GeneralizedOrderRequest.State.PLANNING, 2);
			statesOrderingMap.put(GeneralizedOrderRequest.State.PROPOSED, 3);
			statesOrderingMap.put(GeneralizedOrderRequest.State.RELEASED, 4);
			statesOrderingMap.put(GeneralizedOrderRequest.State.WILL_BE_RELEASED, 4);
			statesOrderingMap.put(GeneralizedOrderRequest.State.VIRTUAL, 4);
			statesOrderingMap.put(GeneralizedOrderRequest.State.PAUSED, 4);
			return statesOrderingMap;
		}
	}

	protected Mrp(@Nonnull Superplan superplan) {
		this(superplan, new MrpParameters());
	}

	/**
	 * parameters is dereferenced and must not be null.
	 */
	protected Mrp(@Nonnull Superplan superplan, MrpParameters parameters) {
		this.superplan = Preconditions.checkNotNull(superplan, "superplan cannot be null");

		this.statesOrderingMap = Preconditions.checkNotNull(
			parameters.statesOrderingMap,
			"GOR states score map cannot be null"
		);
		this.priorityShift = parameters.priorityShift;
		this.unaddressedShift = parameters.unaddressedShift;
		this.opBuffer = parameters.opBuffer;
		this.bomStepBuffer = parameters.bomStepBuffer;
		this.materialBuffer = parameters.materialBuffer;

		this.prInfoMap = Maps.newHashMap();
		this.matInfoMap = Maps.newHashMap();

		this.mrpOrderGorPd = optionalProperty(superplan, "mrpOrder", GeneralizedOrderRequest.class);
		this.mrpOrderSrPd = optionalProperty(superplan, "mrpOrder", SupplyRequest.class);

		this.feedsMap = ArrayListMultimap.create();

		// EnumMap keys are enum constants, so equal size means every state has a rank, which the
		// unboxing comparator in initInfo relies on.
		Preconditions.checkState(
			statesOrderingMap.size() == GeneralizedOrderRequest.State.values().length,
			"All GOR states must have score."
		);
	}

	protected List<Product> getSortedProducts() {
		return superplan.getShopConf().getSortedProducts();
	}

	/**
	 * Supply requests for non-consumed materials get no record and are ignored.
	 */
	protected void collectSrs() {
		for (SupplyRequest sr : superplan.getSupplyRequests()) {
			MaterialInfo info = getMaterialInfo(sr.getMaterial());
			if (info != null) {
				info.srs.add(sr);
			}
		}
	}

	/**
	 * Gives requests without an actiongram the product default so popGor's precondition holds;
	 * every request's product gets a record even without demands.
	 */
	protected void collectGors() {
		for (GeneralizedOrderRequest gor : superplan.getGors()) {
			Product p = gor.getProduct();

			if (!gor.hasSelectedActiongram()) {
				gor.setActiongram(p.getDefaultActiongram());
			}

			ProductInfo info = getProductInfo(p);

			info.gors.add(gor);
		}
	}

	/**
	 * Demand date is time plus (priority - 5) * priorityShift; requests for non-consumed
	 * non-product materials are dropped, and a non-positive quantity throws in the Demand
	 * constructor.
	 */
	protected void collectCrs() {
		for (CustomerRequest cr : superplan.getCustomerRequests()) {
			CrDemand d = new CrDemand(cr.getTime() + (cr.getPriority() - 5) * priorityShift, cr.getQty(), cr);

			if (cr.getMaterial() instanceof Product) {
				Product p = (Product) cr.getMaterial();
				ProductInfo info = getProductInfo(p);
				info.demands.add(d);
			} else {
				MaterialInfo info = getMaterialInfo(cr.getMaterial());
				if (info != null) {
					info.demands.add(d);
				}
			}
		}
	}

	/**
	 * Must run before balance: adds stock known at the fixation date, appends a safety-stock
	 * demand, then sorts demands by date and requests by state rank, due date and mrpOrder, absent
	 * values counting as 0.
	 */
	protected void initInfo(@Nonnull ProductInfo info, @Nonnull StoreSchedule ss) {
		Product p = info.product;

		info.stockQty += ss.getQ(p, superplan.getFixationDate(), true);

		if (p.getSafetyStock() > 0) {
			info.demands.add(new SsDemand(superplan.getFixationDate() + unaddressedShift, p.getSafetyStock()));
		}

		// Demands added earlier by parent products' registerGor calls are sorted in here too.
		sortDeque(info.demands, Comparator.comparingLong(demand -> demand.date));

		sortDeque(info.gors, (x, y) -> {
			int cmp = Integer.compare(statesOrderingMap.get(x.getState()), statesOrderingMap.get(y.getState()));
			if (cmp != 0) {
				return cmp;
			}

			cmp = Long.compare(x.getDueDate(), y.getDueDate());
			if (cmp == 0 && mrpOrderGorPd != null) {
				Long xOrd = (Long) x.getProperty(mrpOrderGorPd);
				Long yOrd = (Long) y.getProperty(mrpOrderGorPd);
				cmp = Long.compare(xOrd == null ? 0 : xOrd, yOrd == null ? 0 : yOrd);
			}
			return cmp;
		});
	}

	/**
	 * Sizes the order from the head demand: demand 130 with stock 10 gives 120, a minimum batch of
	 * 50 keeps 120, a batch step of 50 rounds up to 150.
	 */
	@Nullable
	protected GeneralizedOrderRequest createGor(@Nonnull ProductInfo info) {
		Product p = info.product;

		Demand demand = info.demands.getFirst();
		double qty = demand.qty - info.stockQty;
		if (p.getMinBatch() > 0) {
			qty = Math.max(qty, p.getMinBatch());
		}
		if (p.getBatchStep() > 0) {
			qty = p.getBatchStep() * Math.ceil(qty / p.getBatchStep());
		}

		String id;
		// Skips suffixes already used by other requests in the superplan.
		do {
			id = p.getName() + ":" + info.gorIndex;
			info.gorIndex++;
		} while (superplan.getGor(id) != null);

		// Both dates start at the fixation date; registerGor overwrites the due date.
		GeneralizedOrderRequest newGor = new GeneralizedOrderRequest(
			id,
			p,
			qty,
			superplan.getFixationDate(),
			superplan.getFixationDate(),
			GeneralizedOrderRequest.State.PROPOSED
		);
		newGor.setActiongram(p.getDefaultActiongram());
		superplan.addGor(newGor);
		newGorsCnt++;
		return newGor;
	}

	/**
	 * Removes the head request and credits stock from its remaining action quantities; e.g.
	 * requested 100 with 40 out of plan leaves 60, and an action producing 2 units of P per unit
	 * adds 120 to P, co-products included.
	 */
	@Nonnull
	protected GeneralizedOrderRequest popGor(@Nonnull ProductInfo info) {
		GeneralizedOrderRequest gor = info.gors.removeFirst();
		Preconditions.checkState(gor.hasSelectedActiongram());
		boolean mainUsed = false;
		for (GeneralizedActionRequest gar : gor.getGars()) {
			double qty = gar.getRequestedQty() - gar.getOutOfPlanQty();
			if (qty > 0) {
				for (MaterialQuantity mq : gar.getAction().getProduces()) {
					if (mq.getMaterial() instanceof Product) {
						Product p = (Product) mq.getMaterial();
						ProductInfo pi = getProductInfo(p);
						pi.stockQty += mq.getQty() * qty;
						pi.stockSource = gar;
						// Records whether any action credited this product, so the fallback below
						// does not count it twice.
						mainUsed |= pi == info;
					}
				}
			}
		}
		// Without such an action, the request's own remaining quantity becomes stock, attributed
		// to its last action.
		if (!mainUsed) {
			info.stockQty += gor.getRequestedQty() - gor.getOutOfPlanQty();
			info.stockSource = Iterables.getLast(gor.getGars());
		}
		return gor;
	}

	/**
	 * Back-schedules actions from last to first: with due 100, make time 10, preparation 2 and
	 * opBuffer 0, the last action is due 100, starts by 90 with components due 90 minus the
	 * buffer, and the previous action is due 88.
	 */
	protected void registerGor(@Nonnull GeneralizedOrderRequest gor, long dd) {
		gor.setDueDate(dd);
		gor.setPriority(5);

		if (mrpOrderGorPd != null) {
			// Stamps processing order so a later run's tie-break reproduces it.
			gor.setProperty(mrpOrderGorPd, processedGorsCnt);
		}
		processedGorsCnt++;

		long shift = 0L;
		for (GeneralizedActionRequest gar : Lists.reverse(gor.getGars())) {
			Action action = gar.getAction();

			gar.setDueDate(dd - shift);
			shift += action.timeToMake(gar.getRequestedQty());
			gar.setLatestPossibleStart(dd - shift);

			// Uses the out-of-plan material quantity so already supplied material is not demanded
			// again.
			double qty = gar.getRequestedQty() - gar.getOutOfPlanMat();
			if (qty > 0) {
				for (MaterialQuantity mq : action.getBom()) {
					if (mq.getMaterial() instanceof Product) {
						Product p = (Product) mq.getMaterial();
						ProductInfo info = getProductInfo(p);
						info.demands.add(new GarDemand(dd - shift - bomStepBuffer, mq.getQty() * qty, gar));
					} else {
						MaterialInfo info = getMaterialInfo(mq.getMaterial());
						if (info != null) {
							info.demands.add(new GarDemand(dd - shift - materialBuffer, mq.getQty() * qty, gar));
						}
					}
				}
			}
			shift += action.getMinTimeToPrepare() + opBuffer;
		}
	}

	/**
	 * For each demand in date order, draws or creates requests due at the demand date until stock
	 * covers it within 1E-7, then consumes it; leftover requests get the unaddressed date, and
	 * nothing is passed to pair.
	 */
	protected void balanceSimple(@Nonnull ProductInfo info) {
		while (!info.demands.isEmpty()) {
			Demand demand = info.demands.getFirst();
			while (info.stockQty < demand.qty - 1E-7) {
				if (info.gors.isEmpty()) {
					GeneralizedOrderRequest gor = createGor(info);
					if (gor == null) {
						return;
					}
					info.gors.add(gor);
				}

				registerGor(popGor(info), demand.date);
			}
			info.stockQty -= demand.qty;
			info.demands.removeFirst();
		}

		long unaddressedTime = superplan.getFixationDate() + unaddressedShift;
		for (GeneralizedOrderRequest gor : info.gors) {
			registerGor(gor, unaddressedTime);
		}
		info.gors.clear();
	}

	/**
	 * Pairs stock with demands until both run out; e.g. demand 30 at t and a request of 50
	 * register the request due t, pair 30, and the remaining 20 goes to the next demand.
	 */
	protected void balance(@Nonnull ProductInfo info) {
		long unaddressedTime = superplan.getFixationDate() + unaddressedShift;

		while (true) {
			Demand demand = info.demands.peekFirst();

			// A used-up head demand is dropped and its tiny remainder folded into the next,
			// keeping paired amounts above the tolerance.
			if ((demand != null) && (demand.qty <= 1E-7)) {
				Demand prevDemand = info.demands.removeFirst();
				demand = info.demands.peekFirst();

				if (demand != null) {
					demand.qty += prevDemand.qty;
				}
			}

			// Existing requests are still registered after demands run out, at the unaddressed
			// date; only then does the loop return.
			while (info.stockQty <= 1E-7) {
				if (info.gors.isEmpty()) {
					if (demand == null) {
						return;
					}

					GeneralizedOrderRequest gor = createGor(info);
					if (gor == null) {
						return;
					}
					info.gors.add(gor);
				}

				GeneralizedOrderRequest gor = popGor(info);
				registerGor(gor, demand != null ? demand.date : unaddressedTime);
			}

			double pairedQty;
			if (demand != null) {
				pairedQty = Math.min(demand.qty, info.stockQty);
				demand.qty -= pairedQty;
			} else {
				pairedQty = info.stockQty;
			}

			Preconditions.checkState(pairedQty > 1E-7, "Strange paired qty: %s", pairedQty);
			info.stockQty -= pairedQty;

			// stockSource is null while the initial store quantity is being paired.
			pair(info.stockSource, demand, info.product, pairedQty);
		}
	}

	/**
	 * Dates the request at the head demand, at least the material horizon after fixation,
	 * truncated to midnight in the system zone, and sums the shortfall plus every demand before
	 * the next midnight; with stock 0 and demands 10 and 5 that day and 7 the next, it orders 15.
	 */
	protected SupplyRequest createSr(MaterialInfo info) {
		Material m = info.material;
		long t = info.demands.getFirst().date;
		if (GeneralizedRequest.isDateValid(m.getMaterialHorizon()) && t < superplan.getFixationDate() + m.getMaterialHorizon()) {
			t = superplan.getFixationDate() + m.getMaterialHorizon();
		}
		double qty = -info.stockQty;

		ZoneId zone = ZoneId.systemDefault();
		ZonedDateTime srTime = ZonedDateTime.ofInstant(
			Instant.ofEpochMilli(t),
			zone
		).truncatedTo(ChronoUnit.DAYS);
		t = srTime.toInstant().toEpochMilli();
		long nextDemandT = srTime.plusDays(1).toInstant().toEpochMilli();
		for (Demand d : info.demands) {
			if (d.date >= nextDemandT) {
				break;
			} else {
				qty += d.qty;
			}
		}

		String id;
		do {
			id = m.getName() + ":" + info.srIndex;
			info.srIndex++;
		} while (superplan.getSupplyRequest(id) != null);

		SupplyRequest sr = new SupplyRequest(id, m, t, qty, SupplyRequest.State.PROPOSED);
		superplan.addSupplyRequest(sr);

		newSrsCnt++;

		return sr;
	}

	/**
	 * Same pairing loop as for products, drawing supply requests instead: confirmed first, then by
	 * time, mrpOrder and id, each stamped with its processing order when drawn.
	 */
	protected void balance(@Nonnull MaterialInfo info) {
		if (info.material.getSafetyStock() > 0) {
			info.demands.add(new SsDemand(superplan.getFixationDate() + unaddressedShift, info.material.getSafetyStock()));
		}

		sortDeque(
			info.srs,
			Comparator.comparingInt(
				(SupplyRequest sr) -> sr.getState() == SupplyRequest.State.CONFIRMED ? 0 : 1
			).thenComparing(
				MaterialRequest::getTime
			).thenComparing(
				sr -> {
					Long ord = mrpOrderSrPd != null ? (Long) sr.getProperty(mrpOrderSrPd) : null;
					return ord == null ? Long.valueOf(0L) : ord;
				}
			).thenComparing(
				MaterialRequest::getId
			)
		);

		sortDeque(info.demands, Comparator.comparingLong(d -> d.date));

		SupplyRequest sr = null;
		while (true) {
			Demand demand = info.demands.peekFirst();

			if ((demand != null) && (demand.qty <= 1E-7)) {
				Demand prevDemand = info.demands.removeFirst();
				demand = info.demands.peekFirst();

				if (demand != null) {
					demand.qty += prevDemand.qty;
				}
			}

			while (info.stockQty <= 1E-7) {
				if (info.srs.isEmpty()) {
					if (demand == null) {
						return;
					}
					info.srs.add(createSr(info));
				}

				sr = info.srs.removeFirst();
				if (mrpOrderSrPd != null) {
					sr.setProperty(mrpOrderSrPd, processedSrsCnt);
				}
				processedSrsCnt++;

				info.stockQty += sr.getQty();
			}

			double pairedQty;
			if (demand != null) {
				pairedQty = Math.min(demand.qty, info.stockQty);
				demand.qty -= pairedQty;
			} else {
				pairedQty = info.stockQty;
			}
			Preconditions.checkState(pairedQty > 1E-7);
			info.stockQty -= pairedQty;

			pair(sr, demand, info.material, pairedQty);
		}
	}

	/**
	 * Hook receiving each matched quantity; both are no-ops here, and a null demand means surplus
	 * supply.
	 */
	protected void pair(@Nullable GeneralizedActionRequest gar, Demand demand, Material material, double qty) {
	}

	protected void pair(@Nullable SupplyRequest sr, Demand demand, Material material, double qty) {
	}

	/**
	 * Customer requests stay inactive from before the store schedule is read until materials are
	 * balanced; an exception in between leaves them inactive.
	 */
	protected void run() {
		log.info("MRP starts...");
		// 1. priprava dat + nastaveni pocatecnich zasob
		collectCrs();
		collectGors();
		toggleCrs(CustomerRequest.State.INACTIVE);

		StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.ACTUAL_ESTIMATE_VIEW);
		// Registering a request adds demands to its component products, which are only sorted and
		// balanced if their initInfo and balance run later in this loop.
		for (Product p : Lists.reverse(getSortedProducts())) {
			ProductInfo info = getProductInfo(p);
			initInfo(info, ss);
			balance(info);
		}

		// 2. materialy
		collectSrs();

		// Runs after every product, so all material demands from registerGor are present;
		// materials are balanced independently of each other.
		for (MaterialInfo info : matInfoMap.values()) {
			balance(info);
		}

		toggleCrs(CustomerRequest.State.ACTIVE);

		log.info("Added {} GORs", newGorsCnt);
		log.info("Processed {} GORs on {} products", processedGorsCnt, prInfoMap.size());
		log.info("Added {} SRs", newSrsCnt);
		log.info("Processed {} SRs on {} materials", processedSrsCnt, matInfoMap.size());
	}

	public static void run(@Nonnull Superplan superplan) {
		new Mrp(superplan).run();
	}

	/**
	 * Rebuilds the deque through a list because deques cannot be sorted in place; List.sort is
	 * stable, so ties keep insertion order.
	 */
	protected static <T> void sortDeque(@Nonnull Deque<T> deque, @Nonnull Comparator<T> cmp) {
		List<T> l = new ArrayList<>(deque);
		deque.clear();
		l.sort(cmp);
		deque.addAll(l);
	}

	protected void toggleCrs(@Nonnull CustomerRequest.State state) {
		for (CustomerRequest cr : superplan.getCustomerRequests()) {
			cr.setState(state);
		}
	}

	/**
	 * Logs and returns null when the property is absent; callers then skip ordering by it.
	 */
	@Nullable
	protected static PropertyDefinition optionalProperty(
		@Nonnull Superplan superplan,
		@Nonnull String name,
		@Nonnull Class<? extends Propertized> cls
	) {
		PropertyDefinition pd = superplan.getShopConf().getPropertyDefinition(cls, name);
		if (pd == null) {
			log.info("there is no {} property on {}", name, cls.getSimpleName());
		}
		return pd;
	}

	/**
	 * Creates the record on first access, so the result is never null.
	 */
	@Nonnull
	protected ProductInfo getProductInfo(Product p) {
		return prInfoMap.computeIfAbsent(p, ProductInfo::new);
	}

	/**
	 * stockQty is quantity available but not yet paired; stockSource is the action last credited,
	 * null for initial stock; gorIndex is the next id suffix.
	 */
	public static class ProductInfo {
		public final Product product;

		public int gorIndex;
		public double stockQty;
		public GeneralizedActionRequest stockSource;
		public Deque<Demand> demands;
		public Deque<GeneralizedOrderRequest> gors;

		protected ProductInfo(Product product) {
			this.product = Preconditions.checkNotNull(product);
			this.stockQty = 0;
			this.gorIndex = 0;
			this.demands = new ArrayDeque<>();
			this.gors = new ArrayDeque<>();
		}
	}

	/**
	 * Null for non-consumed materials; the initial stock is the infinite-time quantity in the
	 * external store schedule, read once when the record is created.
	 */
	@Nullable
	protected MaterialInfo getMaterialInfo(Material m) {
		if (!m.isConsumed()) {
			return null;
		}
		return matInfoMap.computeIfAbsent(m, mat -> {
			StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.EXTERNAL);
			return new MaterialInfo(mat, ss.getInfTimeQty(mat));
		});
	}

	public static class MaterialInfo {
		public final Material material;
		public final Deque<Demand> demands;
		public final Deque<SupplyRequest> srs;

		public double stockQty;

		public int srIndex;

		public MaterialInfo(Material material, double initialQty) {
			this.material = material;
			this.stockQty = initialQty;
			this.demands = new ArrayDeque<>();
			this.srs = new ArrayDeque<>();
		}
	}

	/**
	 * Date and quantity are mutable because balancing reduces quantities and merges remainders;
	 * the constructor rejects non-positive quantities.
	 */
	public static abstract class Demand {
		public long date;
		public double qty;

		protected Demand(long date, double qty) {
			Preconditions.checkArgument(qty > 0, "demand quantity must be positive");
			this.date = date;
			this.qty = qty;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
				.add("date", date)
				.add("qty", qty)
				.toString();
		}
	}

	/**
	 * Demand raised by a customer request, kept for the pair hooks.
	 */
	public static class CrDemand extends Demand {
		public final CustomerRequest cr;

		protected CrDemand(long date, double qty, CustomerRequest cr) {
			super(date, qty);
			this.cr = cr;
		}

		public CustomerRequest getCr() {
			return cr;
		}
	}

	/**
	 * Demand from an action's bill of materials, linked to that action.
	 */
	protected static class GarDemand extends Demand {
		public final GeneralizedActionRequest gar;

		protected GarDemand(long date, double qty, GeneralizedActionRequest gar) {
			super(date, qty);
			this.gar = gar;
		}

		public GeneralizedActionRequest getGar() {
			return gar;
		}
	}

	/**
	 * Safety-stock demand with no source request.
	 */
	protected static class SsDemand extends Demand {
		protected SsDemand(long date, double qty) {
			super(date, qty);
		}
	}
}
