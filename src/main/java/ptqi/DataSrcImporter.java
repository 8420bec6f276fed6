/*
 * Builds a shop configuration and then a superplan from planning tables read through the loader.
 * Rejected or repaired rows are written to the error log rather than stopping the import.
 * createShopConfiguration first loads addressed per-order products, cooperation returns and
 * planning parameters into importer fields. ShopConfImport then registers workplaces, workcenters,
 * matprods, routing actions, BOMs and properties through a ShopConfBuilder. createEmptySuperplan
 * passes the built configuration to SuperplanImport, which adds customer and supply requests,
 * orders, calendars, completed quantities, stock and weak fixations. Both phases share gorActions,
 * gorReqQties and the cooperation maps, so a superplan is built right after its own configuration,
 * with interrupt checks between steps.
 */
package ptqi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfBuilder;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.tab.TabularLoader;
import cz.dalteza.inplan.util.IdentityHashSet;
import cz.dalteza.inplan.util.MathUtils;
import cz.dalteza.inplan.util.NameUtils;
import cz.dalteza.inplan.util.TimeSpan;
import cz.dalteza.inplan.util.Triple;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.WpCalUtils;
import cz.dalteza.inplan.util.errlog.ErrorLog;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import ptqi.model.AbstractTimetable;
import ptqi.model.Bom;
import ptqi.model.CooperationReturn;
import ptqi.model.FictionProducts;
import ptqi.model.ManufOrder;
import ptqi.model.MatprodCat;
import ptqi.model.MatprodStock;
import ptqi.model.OperationCompleted;
import ptqi.model.Parameter;
import ptqi.model.PropertyValues;
import ptqi.model.Routing;
import ptqi.model.RoutingSameWorkplace;
import ptqi.model.SecondaryResourcesTimetable;
import ptqi.model.Timetable;
import ptqi.model.WeakFixation;
import ptqi.model.Workcenter;
import ptqi.model.WorkplaceRouting;
import ptqi.model.WorkplaceTimetable;

/**
 * Loads tabular data via {@link TabularLoader} and produces {@link ShopConfiguration} and
 * {@link Superplan}.
 */
public class DataSrcImporter {

  /**
   * Capability name for cooperation GARs.
   * <p>
   * The {@code _} prefix marks it as internal.
   */
  final static String COOPERATION_CAP = "_cooperation";
  /**
   * Material prefix for cooperation returns.
   * <p>
   * The {@code _} prefix marks it as internal.
   */
  final static String COOP_RETURN_MAT_PREFIX = "_cooperation_return_";
  /**
   * Capability name for artificial workplaces.
   * <p>
   * The {@code _} prefix marks it as internal.
   */
  final static String ARTIFICIAL_CAP = "_art";
  /**
   * Operation number of the synthetic action added to alternatives whose BOM lines have no real
   * operation to attach to; in a BOM row the same value asks for the alternative's first operation
   * instead of a fixed one.
   */
  final static int ARTIFICIAL_OP_NO = -1;
  /**
   * Text form of the artificial operation number, which is the name its action is registered
   * under, since every action is named by its operation number as text.
   */
  final static String ARTIFICIAL_OP_NAME = "" + ARTIFICIAL_OP_NO;
  /**
   * Name of the GOR property holding the original product name of an addressed product.
   */
  final static String ORIG_PROD = "origProd";

  /**
   * Name of the product property holding the allowed preproduction horizon in ms.
   */
  final static String PREPROD_HORIZON = "preprodHorizon";

  /**
   * Name of the material/product property preventing stealing in MBU2.
   */
  final static String PREVENT_STEALING = "preventStealing";

  private final static boolean USE_MULTILEVEL_STOCK = false;
  /**
   * Virtual operation consuming a multilevel product in other orders.
   * <p>
   * Must be smaller than real operation numbers.
   */
  final static int MULTILEVEL_BOUND_OPERATION_CONSUPMTION = -2;
  /**
   * Virtual operation producing a multilevel product.
   * <p>
   * Must be bigger than real operation numbers.
   */
  final static int MULTILEVEL_BOUND_OPERATION_PRODUCING = 9_999_999;
  /**
   * One name serves as the workplace, its workcenter and its capability; the multilevel producing
   * and consuming bound operations are placed on it, and importWorkplaces always adds it next to
   * the table workplaces.
   */
  final static String VIRTUAL_WORKCENTER= "__PLANTUNE__";


  /**
   * Maps the classes that can carry properties to the lowercase effectivity names used in the
   * property tables; lookups go through inverse() to turn a row's effectivity text into a class,
   * so every name must stay unique.
   */
  private final static BiMap<Class<? extends Propertized>, String> PROPERTY_EFFECTIVITY_NAMES;

  static {
    // Effectivity names are lowercase, and both loadProperties and importPropertyDefinitions
    // lowercase the table text before looking it up here.
    ImmutableBiMap.Builder<Class<? extends Propertized>, String> bob
            = ImmutableBiMap.builder();
    bob.put(GeneralizedOrderRequest.class, "gor");
    bob.put(GeneralizedActionRequest.class, "gar");
    bob.put(SupplyRequest.class, "sr");
    bob.put(CustomerRequest.class, "cr");
    bob.put(Material.class, "material");
    bob.put(Product.class, "product");
    bob.put(Workplace.class, "workplace");
    bob.put(Action.class, "action");
    PROPERTY_EFFECTIVITY_NAMES = bob.build();
  }

  /**
   * Separator inside composite property target ids: an action target joins product, alternative
   * and operation with it, a GAR target joins order and operation.
   */
  private final static Pattern PROPERTY_ID_SEP = Pattern.compile("\\$\\$");

  //////////////////////////
  // Tabular data loader. //
  //////////////////////////

  @Nonnull
  private final TabularLoader loader;

  //////////////////////////
  // Error Log. //
  //////////////////////////

  @Nonnull
  private final ErrorLog errLog;

  ////////////////////
  // Fixation time. //
  ////////////////////

  @Nonnull
  private final Instant fixationTime;

  ////////////////////////////
  // Tmp structures filled  //
  // during Actiongram and  //
  // Superplan construction //
  ////////////////////////////

  private Multimap<String, String> addrProducts;

  /**
   * Together with addrProducts (product name to the orders that consume it as a batch), filled by
   * loadAddrProducts from BOM batch ids before the shop import; routing, same-workplace and order
   * rows whose alternative is in this set refer to the per-order product copy named by
   * addrProductName.
   */
  private Set<String> addrOrders;

  /**
   * Cooperation SR names. Stored during cooperation returns loading, used to filter SRs.
   */
  private Set<String> coopSrNames;

  /**
   * Filled during cooperation returns loading, contains orders with cooperation returns and info about them.
   */
  private Map<Tuple<String, Integer>, CooperationReturnInfo> coopReturnInfos;

  /**
   * Planning parameters.
   */
  final Map<String, String> planningParameters;

  /**
   * Per (product, alternative, operation) data for routing actions that carry an external id: the
   * id, its state and, once importGarQties runs, the quantity still to produce. BOM import divides
   * by that quantity and SuperplanImport copies the id onto the matching GARs.
   */
  @Nonnull
  private final Map<GorAction.Key, GorAction> gorActions;

  /**
   * Planned quantity per order name, which is also the alternative name of its routing; filled by
   * importGorQties and read for remaining GAR quantities, multilevel BOM quantities and artificial
   * actions.
   */
  private final Map<String, Double> gorReqQties;

  /**
   * Marks that it is necessary to sort actiongrams after addition of routing line.
   * <p>
   * Artifical operations disturb the order.
   */
  private boolean sortActiongrams;

  /**
   * Routing data kept for one action with an external id. qty starts at -1 to mark it unset until
   * importGarQties subtracts the completed quantity from the planned one, or
   * addArtificialActionForCompleteOop assigns the full order quantity.
   */
  private static class GorAction {
    final String mId;
    final String mOperationState;
    double qty;

    GorAction(String mId, String operationState) {
      this.mId = mId;
      mOperationState = operationState;
      qty = -1.;
    }

    /**
     * Value key of gorActions; operation is the action name, i.e. the operation number as text, so
     * callers build it with "" + number. Equality covers all three parts and accepts nulls, so a
     * cooperation info whose product was never set just finds no entry.
     */
    final static class Key {
      final String product;
      final String alternative;
      final String operation;

      Key(String product, String alternative, String operation) {
        this.product = product;
        this.alternative = alternative;
        this.operation = operation;
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if (o == null || getClass() != o.getClass()) {
          return false;
        }
        Key key = (Key) o;
        return Objects.equals(product, key.product)
                && Objects.equals(alternative, key.alternative)
                && Objects.equals(operation, key.operation);
      }

      @Override
      public int hashCode() {
        return Objects.hash(product, alternative, operation);
      }

      @Override
      public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("product", product)
                .add("alternative", alternative)
                .add("operation", operation)
                .toString();
      }
    }
  }

  /**
   * Resolves a {@link Propertized} target by effectivity name and String ID.
   * <p>
   * May return {@link Optional#empty()} if the target is not known.
   */
  private interface TargetProvider {
    Optional<Propertized> getTarget(String effName, String id);
  }

  /**
   * Specific type of MATPROD_CAT row; allows stricter translation.
   */
  private enum MatprodCatType {
    /**
     * Chosen per catalogue row in importMatprodCat either from the explicit type column or, when
     * that is null, from whether the name is a produced product in routing or BOM rows.
     */
    PRODUCT, MATERIAL, TOOL
  }

  /**
   * Name of the per-order copy of a product: product P and order MO1 give P_MO1. Every lookup that
   * must hit the copy (catalogue, routing, BOM, orders, same-workplace rows) calls this, so they
   * stay consistent only while they share this format.
   */
  private static String addrProductName(String productName, String orderName) {
    return productName + "_" + orderName;
  }

  /**
   * Scans BOM rows once; each row with a batch id records that its material is built as an
   * addressed product for that order. Both collections are replaced rather than cleared, so each
   * shop import starts from the current BOM table; it must run before ShopConfImport, which reads
   * both in the catalogue, routing and BOM steps.
   */
  private void loadAddrProducts() throws IOException {
    addrProducts = HashMultimap.create();
    addrOrders = Sets.newHashSet();
    for (Bom bom : loader.load(Bom.class)) {
      if (bom.materialBatchId != null) {
        addrProducts.put(bom.materialName, bom.materialBatchId);
        addrOrders.add(bom.materialBatchId);
      }
    }
  }

  /**
   * Info about a single cooperation.
   * <p>
   * NOTE: aggregated data from {@link CooperationReturn} rows for the same order+operation.
   */
  private static class CooperationReturnInfo {
    /**
     * Latest cooperation return date.
     */
    long date;
    /**
     * Required name of SR or <code>null</code>.
     */
    String srName;
    /**
     * Qty of the cooperation operation.
     * <p>
     * Initialized when cooperation BOMs are added.
     */
    double qty;
    /**
     * Product name of the cooperation operation.
     * <p>
     * Initialized during routing import.
     */
    String productName;
  }

  /**
   * Aggregates cooperation return rows per (order, operation). Rows at or below 1e-7 are logged
   * and skipped. The kept date is the latest return date, and the SR name follows only rows that
   * advance that date and carry a name: a row on day 3 with SR A then a row on day 5 without one
   * give day 5 and SR A. Every non-empty SR name is also collected so importSrs can skip those
   * rows.
   */
  private void loadCooperationReturns() throws IOException {
    // NOTE: use date from last return, not hard fixationTime
    for (CooperationReturn ret : loader.load(CooperationReturn.class)) {
      if (ret.qty <= 1e-7) {
        errLog.add(0, "coop.non_positive_qty",
                "mo", ret.orderName, "op", ret.operationNo, "qty", ret.qty);
        continue;
      }
      CooperationReturnInfo cri = coopReturnInfos.computeIfAbsent(
              Tuple.create(ret.orderName, ret.operationNo), ignored -> new CooperationReturnInfo());
      if (cri.date < ret.returnDate) {
        cri.date = ret.returnDate;
        if (!Strings.isNullOrEmpty(ret.srName)) {
          cri.srName = ret.srName;
        }
      }
      if (!Strings.isNullOrEmpty(ret.srName)) {
        coopSrNames.add(ret.srName);
      }
    }
  }

  /**
   * Name of the material modelling one cooperation return, e.g. order MO1 operation 20 gives the
   * prefix followed by MO1_20; addCoopBoms creates it and addCooperationSrs looks it up by the
   * same name, which links the two phases.
   */
  private String cooperationReturnMaterialName(String orderName,
                                               int opNo) {
    return COOP_RETURN_MAT_PREFIX + orderName + "_" + opNo;
  }

  /**
   * Applies property table values to model objects. The effectivity text is lowercased and mapped
   * to a class; unknown effectivities are logged, while known ones outside the current phase's set
   * are skipped silently because the other phase reads the same table for them. The definition
   * must exist in conf for that class, and the raw text is parsed by the definition's type before
   * being set; unknown targets and unknown property names are logged.
   */
  private void loadProperties(ShopConfiguration conf,
                              Set<Class<? extends Propertized>> effectivities,
                              TargetProvider targetProvider) throws IOException {
    for (PropertyValues v : loader.load(PropertyValues.class)) {
      final String effName = v.effectivity.toLowerCase();
      Class<? extends Propertized> eff = PROPERTY_EFFECTIVITY_NAMES.inverse()
              .get(effName);
      if (eff == null) {
        errLog.add(1, "properties.eff_unknown",
                "effectivity", effName, "property", v.propertyName, "target", v.targetName);
        continue;
      }
      if (!effectivities.contains(eff)) {
        continue;
      }
      Optional<Propertized> t = targetProvider.getTarget(effName, v.targetName);
      if (t.isPresent()) {
        final PropertyDefinition pd = conf.getPropertyDefinition(eff, v.propertyName);
        if (pd != null) {
          //noinspection unchecked,rawtypes
          t.get().setProperty(pd, pd.getType().toValue(v.propertyValue));
        } else {
          errLog.add(1, "properties.name_unknown",
                  "effectivity", effName, "property", v.propertyName, "target", v.targetName);
          continue;
        }
      } else {
        errLog.add(1, "properties.target_unknown",
                "effectivity", effName, "property", v.propertyName, "target", v.targetName);
      }
    }
  }

  /**
   * Builds the ShopConfiguration in call(). Its steps share the builder and the maps below, and
   * each step relies on what earlier steps registered, so the order in call() must be kept.
   * allActions and allAlternatives mirror every action registered, letting later steps test for
   * existing operations without querying the builder.
   */
  private class ShopConfImport implements Callable<ShopConfiguration> {
    private static final String SAME_WP_SUCC = "sameWpSucc";
    private static final String MAX_UNITS = "maxUnits";
    private static final String JOINED = "joined";

    /**
     * Only these effectivities are handled in this phase; GOR, GAR, SR and CR values are left to
     * SuperplanImport.
     */
    Set<Class<? extends Propertized>> effectivities = ImmutableSet.of(
            Workplace.class,
            Material.class,
            Product.class,
            Action.class);
    /**
     * Builder that breaks routing loops and reports to the shared error log; everything is
     * registered here until call() builds conf.
     */
    private final ShopConfBuilder bob;

    /**
     * Map from product name to its alternatives.
     */
    private final Multimap<String, String> allAlternatives;

    /**
     * Map from product+alternative to its operation numbers.
     */
    private final Multimap<Tuple<String, String>, Integer> allActions;

    /**
     * Workcenter names for imported workplaces. Used to skip creation of workcenters
     * that already have their workplaces.
     */
    private final Set<String> knownWorkcenters;

    /**
     * Maps already registered operation ids to workcenter/capability identifier.
     */
    private final Map<Triple<String, String, Integer>, String> opCaps;
    /**
     * Maps already registered {@link Action}s to maximum count of units that can be simultaneously used by the Action.
     * Used for post-registering of custom {@link #MAX_UNITS} property (that does not exist in DataSrc).
     */
    private final Map<Triple<String, String, String>, Integer> maxUnits;


    /**
     * Maps already registered {@link Action}s to boolean that determines if the Action
     * takes fixed amount of time.
     */
    private final Map<Triple<String, String, String>, Boolean> fixedProductionTime;

    /**
     * Maps already registered {@link Action}s to their joined mode.
     * <br/>
     * It means action should be planned during/after planning of the previous operation.
     */
    private final Map<Triple<String, String, String>, String> joinedOperations;

    /**
     * Maps already registered {@link Product}s to preproduction horizon
     * Set using the custom DataSrcImporter::PREPROD_HORIZON property
     */
    private final Map<String, Long> preprodHorizons;

    /**
     * Maps already registered {@link Material}s and {@link Product}s to boolean that determines if stealing
     * of them in MBU2 is prevented.
     */
    private final Map<String, Boolean> preventStealings;

    /**
     * Null until bob.build() in call(), so getTarget and the property setters may only run after
     * that step.
     */
    private ShopConfiguration conf;

    /**
     * {@code true} if cooperation artificial workplace has been created.
     */
    private boolean coopWorkplaceCreated;

    /**
     * {@code true} if artificial workplace for general purposes has been created.
     */
    private boolean artWorkplaceCreated;

    /**
     * allActions uses natural ordering for keys and operation numbers, so an alternative's
     * operations iterate in ascending number; importBomAlternative relies on that to pick the
     * first operation.
     */
    ShopConfImport() {
      bob = new ShopConfBuilder(ShopConfBuilder.CycleMode.BREAK_LOOPS, errLog);
      allActions = TreeMultimap.create(Tuple.naturalComparator(), Ordering.natural());
      allAlternatives = HashMultimap.create();
      knownWorkcenters = Sets.newHashSet();
      opCaps = Maps.newHashMap();
      maxUnits = Maps.newHashMap();
      fixedProductionTime = Maps.newHashMap();
      joinedOperations = Maps.newHashMap();
      preprodHorizons = Maps.newHashMap();
      preventStealings = Maps.newHashMap();
    }

    /**
     * Returns a unique capability for each (product, alternative, operation) triple,
     * creating it on first request.
     * <p>
     * Returned string always starts with {@code _}.
     */
    @Nonnull
    private String getOpCapability(String productName,
                                   String alternative,
                                   int operationNo) {
      // Capabilities are numbered by registration count: the first new triple gets _1, the next
      // _2; the lambda reads the size before the new entry is stored, and a triple already seen
      // returns its stored value.
      Triple<String, String, Integer> key = Triple.create(productName, alternative, operationNo);
      @SuppressWarnings("StringConcatenationMissingWhitespace")
      String r = opCaps.computeIfAbsent(key, k -> "_" + (opCaps.size() + 1));
      return r;
    }


    @Nullable
    private String getExistingOpCapability(String productName,
                                           String alternative,
                                           int operationNo) {
      // Looks up without creating, so routing rows for operations that no workplace routing named
      // fall back to their workcenter capability.
      Triple<String, String, Integer> key = Triple.create(productName, alternative, operationNo);
      return opCaps.get(key);
    }

    /**
     * Registers workplaces in workplaceOrder. Each gets its workcenter name as a capability plus
     * one op capability per workplace routing row naming it, so an operation with such rows can
     * run only on the listed workplaces. Rows with empty workplace or workcenter names are logged
     * and skipped, and a later row with the same workplace name replaces an earlier one. Each
     * registered workcenter name is remembered so importWorkcenters does not add it again.
     */
    private void importWorkplaces() throws IOException {
      List<ptqi.model.Workplace> workplaces = loader.loadList(ptqi.model.Workplace.class);
      workplaces.sort(Comparator.comparingInt(a -> a.workplaceOrder));
      class WorkplaceWithCaps {
        private String name;
        private String desc;
        private Set<String> caps = Sets.newHashSet();
        private String workcenter;
      }
      // Insertion-ordered so workplaces reach the builder in the sorted order.
      Map<String, WorkplaceWithCaps> wps = Maps.newLinkedHashMapWithExpectedSize(workplaces.size());
      for (ptqi.model.Workplace wp : workplaces) {
        if (wp.workplaceName.isEmpty()) {
          errLog.add(4, "wp.emtpy_name");
          continue;
        }
        if (wp.workcenterName.isEmpty()) {
          errLog.add(4, "wp.emtpy_wc_name", "wp",
                  wp.workplaceName);
          continue;
        }
        WorkplaceWithCaps wpc = new WorkplaceWithCaps();
        wpc.name = wp.workplaceName;
        wpc.desc = wp.workplaceDescription;
        wpc.workcenter = wp.workcenterName;
        wpc.caps.add(wp.workcenterName);
        wps.put(wp.workplaceName, wpc);
      }
      for (WorkplaceRouting wr : loader.load(WorkplaceRouting.class)) {
        WorkplaceWithCaps wpc = wps.get(wr.workplaceName);
        if (wpc == null) {
          errLog.add(4, "wpr.invalid_workplace", "wp",
                  wr.workplaceName);
          continue;
        }
        // Keyed by the routing row's product as written, before any addressed renaming, matching
        // the lookup importRouting makes before it renames.
        String cap = getOpCapability(wr.productName, wr.alternative, wr.operationNo);
        wpc.caps.add(cap);
      }
      // The virtual workplace carries the virtual capability so the multilevel bound operations
      // always have a workplace to run on.
      WorkplaceWithCaps virtualWpc = new WorkplaceWithCaps();
      virtualWpc.name = VIRTUAL_WORKCENTER;
      virtualWpc.desc = VIRTUAL_WORKCENTER;
      virtualWpc.workcenter = VIRTUAL_WORKCENTER;
      virtualWpc.caps.add(VIRTUAL_WORKCENTER);
      wps.put(VIRTUAL_WORKCENTER,virtualWpc);

      for (WorkplaceWithCaps wpc : wps.values()) {
        bob.addWorkplace(wpc.name, wpc.caps, wpc.desc);
        knownWorkcenters.add(wpc.workcenter);
      }
    }

    /**
     * Adds workcenters that have no imported workplace, each with its numOfUnits; names already
     * seen in importWorkplaces are skipped, and rows with empty names or with zero or negative
     * units are logged and dropped.
     */
    private void importWorkcenters() throws IOException {
      List<Workcenter> workcenters = loader.loadList(Workcenter.class);
      workcenters.sort(Comparator.comparingInt(a -> a.workcenterOrder));
      for (Workcenter wc : workcenters) {
        if (wc.workcenterName.isEmpty()) {
          errLog.add(4, "wc.emtpy_name");
          continue;
        }
        if (knownWorkcenters.contains(wc.workcenterName)) {
          continue;
        }
        if (wc.numOfUnits <= 0) {
          errLog.add(4, "wc.illegal_num_of_units",
                  "workcenter", wc.workcenterName,
                  "units", wc.numOfUnits);
          continue;
        }
        bob.addWorkcenter(wc.workcenterName, wc.workcenterName,
                wc.workcenterDescription, wc.numOfUnits);
      }
    }


    /**
     * Registers materials, tools and products. A name counts as a product when it is a productName
     * in a routing or BOM row; a declared type that disagrees is logged and overridden, so an
     * unproduced "product" becomes a material and a produced "material" becomes a product.
     * Horizons are in days and become milliseconds; each product also gets one copy per addressed
     * order with the same attributes, and positive preproduction horizons are kept for
     * setPreprodHorizonProperties.
     */
    private void importMatprodCat() throws IOException {
      Set<String> products = Sets.newHashSet();
      for (Routing r : loader.load(Routing.class)) {
        products.add(r.productName);
      }
      for (Bom b : loader.load(Bom.class)) {
        products.add(b.productName);
      }
      for (MatprodCat mc : loader.load(MatprodCat.class)) {
        MatprodCatType type;
        if (mc.type == null) {
          if (products.contains(mc.matprod)) {
            type = MatprodCatType.PRODUCT;
          } else {
            type = MatprodCatType.MATERIAL;
          }
        } else {
          // Type text is compared case-insensitively; any other value logs and drops the row.
          switch (mc.type.toLowerCase()) {
            case "tool":
              type = MatprodCatType.TOOL;
              break;
            case "material":
              type = MatprodCatType.MATERIAL;
              break;
            case "product":
              type = MatprodCatType.PRODUCT;
              break;
            default:
              errLog.add(3, "matprod.illegal_type",
                      "matprod", mc.matprod, "type", mc.type);
              continue;
          }
        }
        if (type != MatprodCatType.PRODUCT && products.contains(mc.matprod)) {
          errLog.add(0, "matprod_cat.product_declared_as_material",
                  "matprod", mc.matprod);
          type = MatprodCatType.PRODUCT;
        } else if (type == MatprodCatType.PRODUCT && !products.contains(mc.matprod)) {
          errLog.add(0, "matprod_cat.material_declared_as_product",
                  "matprod", mc.matprod);
          type = MatprodCatType.MATERIAL;
        }
        // Any negative horizon is normalised to the -1 sentinel so the check below compares
        // against one value.
        if (mc.materialHorizon < 0.0) {
          mc.materialHorizon = -1.0;
        }
        // material horizon is allowed for materials only
        if (type != MatprodCatType.MATERIAL && mc.materialHorizon != -1.0) {
          // Products and tools carrying a horizon are logged and reset, not rejected.
          errLog.add(0, "matprod_cat.illegal_material_horizon",
                  "matprod", mc.matprod, "type", type);
          mc.materialHorizon = -1.0;
        }
        // Batch limits are checked only when both are positive; an inverted pair clears the
        // maximum to 0 and keeps the row.
        if (mc.maxBatch > 0.0 && mc.minBatch > 0.0 && mc.maxBatch < mc.minBatch) {
          errLog.add(0, "matprod_cat.illegal_min_max_batch",
                  "matprod", mc.matprod);
          mc.maxBatch = 0.0;
        }
        if (mc.aggregationHorizon < 0.0) {
          mc.aggregationHorizon = -1.0;
        }
        boolean tool = false;
        // Days to ms at 86,400,000 per day, truncated: 0.5 days gives 43,200,000 ms.
        long materialHorizonMs = (long) (mc.materialHorizon * 86_400_000.0);
        long aggregationHorizonMs = (long) (mc.aggregationHorizon * 86_400_000.0);
        // Recorded for every accepted row, including materials and tools, and applied only after
        // the build.
        preventStealings.put(mc.matprod, mc.preventStealing);
        {
          switch (type) {
            // No break here: a tool falls through into the material branch with tool set to true,
            // so it is added as a material with the last flag false, while plain materials pass
            // false and true.
            case TOOL:
              tool = true;
            case MATERIAL:
              bob.addMaterial(mc.matprod, mc.description,
                      materialHorizonMs, mc.safetyStock, mc.minBatch,
                      mc.maxBatch, aggregationHorizonMs, tool,
                      !tool);
              break;

            case PRODUCT:
              bob.addProduct(mc.matprod, mc.description, materialHorizonMs,
                      mc.safetyStock, mc.minBatch, mc.maxBatch, aggregationHorizonMs);
              // Each order that consumes this product as a batch gets its own product copy, so
              // routing rows renamed in importRouting find a registered product.
              for (String orderName : addrProducts.get(mc.matprod)) {
                String addrProductName = addrProductName(mc.matprod, orderName);
                bob.addProduct(addrProductName, mc.description, materialHorizonMs,
                        mc.safetyStock, mc.minBatch, mc.maxBatch, aggregationHorizonMs);
              }
              if(mc.preprodHorizon > 0){
                // Rounded up: 1.5 days gives 129,600,000 ms.
                preprodHorizons.put(mc.matprod, (long) Math.ceil(mc.preprodHorizon * 86_400_000.0));
              }
              break;

            default:
              throw new IllegalStateException("Invalid MatprodCatType " + type);

          }
        }

      }
    }

    /**
     * On demand,  creates cooperation workplace and caches result in {@link #coopWorkplaceCreated}.
     */
    private void createCoopWorkplace() {
      if (!coopWorkplaceCreated) {
        // A single workcenter with one unit carries the cooperation capability, and every
        // cooperation action requires it.
        bob.addWorkcenter("Kooperace", COOPERATION_CAP, "", 1);
        coopWorkplaceCreated = true;
      }
    }

    /**
     * On demand,  creates artificial workplace and caches result in {@link #artWorkplaceCreated}.
     */
    private void createArtificialWorkplace() {
      if (!artWorkplaceCreated) {
        bob.addWorkcenter("Umělé", ARTIFICIAL_CAP, "", 1);
        artWorkplaceCreated = true;
      }
    }

    /**
     * Accepted routing states; the row's value is upper-cased before the check, and a null state
     * passes.
     */
    private final Set<String> validMOperationStates = ImmutableSet.of(
        "PROPOSED",
        "RELEASED",
        "RUNNING",
        "PAUSED",
        "FINISHED",
        "CANCELLED"
    );


    /**
     * Registers one routing action. Times are seconds rounded to ms, e.g. a setup of 2.5 gives
     * 2500. Actions with an external id get a gorActions entry; max units other than 1, fixed
     * production time and a joined mode are stored by (product, alternative, operation) for the
     * after-build setters, which need the built Action objects. allAlternatives and allActions are
     * updated for every action, artificial and virtual included.
     */
    private void addAction(Routing r, String capability) {
      long unitTimeMs = Math.round(r.unitCapacityConsumption * 1000.0);
      long rebuildTimeMs = Math.round(r.setupTime * 1000.0);
      long minTimeBefMs = Math.round(r.minTimeBefore * 1000.0);
      long minTimeAftMs = Math.round(r.minTimeAfter * 1000.0);
      // Actions are named by their operation number as text, the name every later lookup uses:
      // gorActions keys, getActionByName and GAR names.
      bob.addAction(r.productName, r.alternative, "" + r.operationNo,
              r.operationDescription, capability, unitTimeMs,
              rebuildTimeMs, minTimeBefMs, minTimeAftMs,
              0.01, r.divisible ? Action.Divisibility.DIVISIBLE
                  : Action.Divisibility.INDIVISIBLE, r.transferBatch, 0.0);
      if (!Strings.isNullOrEmpty(r.mId)) {
        GorAction.Key key = new GorAction.Key(r.productName, r.alternative,
                "" + r.operationNo);
        gorActions.put(key, new GorAction(r.mId, r.mOperationState));
      }
      // Only values other than 1 are kept; importRouting has already turned zero and negative
      // values into -1.
      if (r.maxUnits != 1) {
        maxUnits.put(Triple.create(r.productName, r.alternative, "" + r.operationNo), r.maxUnits);
      }
      if (r.fixedProductionTime) {
        fixedProductionTime.put(Triple.create(r.productName, r.alternative, "" + r.operationNo), r.fixedProductionTime);
      }
      if (r.joined != null && !r.joined.isBlank()) {
        joinedOperations.put(Triple.create(r.productName, r.alternative, "" + r.operationNo), r.joined);
      }
      allAlternatives.put(r.productName, r.alternative);
      allActions.put(Tuple.create(r.productName, r.alternative), r.operationNo);
    }

    /**
     * Adds the synthetic operation on the artificial workcenter with tiny, divisible times. Its id
     * is "0" when the alternative is a known order, which creates a gorActions entry whose
     * quantity can be set later; otherwise the empty id creates no entry.
     */
    private void addArtificialAction(@Nonnull String product, @Nonnull String alternative) {
      createArtificialWorkplace();
      Routing r = new Routing();
      r.productName = product;
      r.alternative = alternative;
      r.operationNo = ARTIFICIAL_OP_NO;
      r.operationDescription = "";
      r.workcenterName = ARTIFICIAL_CAP;
      r.unitCapacityConsumption = 0.01;
      r.maxUnits = 1;
      r.fixedProductionTime = false;
      r.setupTime = 0.005;
      r.divisible = true;
      r.minTimeBefore = 0.0;
      r.minTimeAfter = 0.0;
      r.transferBatch = 0.0;
      r.cooperationTime = 0.0;
      r.mOperationState = "PROPOSED";
      r.mId = gorReqQties.containsKey(r.alternative) ? "0" : "";
      addAction(r, ARTIFICIAL_CAP);
    }

    /**
     * Used when a BOM line's operation has nothing left to produce: the consumption moves onto the
     * artificial operation, created if missing, and sortActiongrams is set because that operation
     * is appended after existing ones. Its GorAction gets the order's full planned quantity, which
     * the caller divides by: 100 units requested on an order of 50 gives 2 per unit.
     */
    private double addArtificialActionForCompleteOop(@Nonnull String product, @Nonnull String alternative,
                                                     int origOp,
                                                     @Nonnull String material) {
      if (!allActions.get(Tuple.create(product, alternative)).contains(ARTIFICIAL_OP_NO)) {
        addArtificialAction(product, alternative);
        sortActiongrams = true;
      }
      GorAction ga = gorActions.get(new GorAction.Key(product, alternative,
              ARTIFICIAL_OP_NAME));
      // the actual operation is complete, use GOR qty
      Double gorReqQty = gorReqQties.get(alternative);
      // The entry was created with qty -1 because importGarQties has already run, so the full
      // order quantity is assigned here.
      ga.qty = gorReqQty;
      errLog.add(0, "bom.artificial_op_oop",
              "product", product, "alternative", alternative,
              "op", "" + origOp,
              "material", material);
      return gorReqQty;
    }

    /**
     * Imports routing rows in table order, validating each and dropping bad rows with a log entry.
     * Cooperation rows are recognised by a non-null cooperation time; without a matching return
     * and with a non-positive time they are logged and treated as ordinary operations. Cancelled
     * operations are dropped. After all rows the multilevel producing and consuming operations are
     * added and actiongrams re-sorted, since those virtual operations arrive out of order.
     */
    private void importRouting() throws IOException {
      for (Routing r : loader.load(Routing.class)) {
        boolean isCoop = (r.cooperationTime != null);
        CooperationReturnInfo coopReturnInfo = null;
        if (isCoop) {
          // Cooperation returns are keyed by order name, which is the routing alternative.
          Tuple<String, Integer> key = Tuple.create(r.alternative, r.operationNo);
          coopReturnInfo = coopReturnInfos.get(key);
          if (coopReturnInfo == null && r.cooperationTime <= 0.0) {
            errLog.add(0, "routing.illegal_coop_time",
                    "product", r.productName,
                    "alternative", r.alternative,
                    "operation", r.operationNo,
                    "coop_time", r.cooperationTime);
            isCoop = false;
          }
        }
        // Unit time below about 0.001 s, under 1 ms once converted, is rejected unless the row is
        // a cooperation, whose times are overwritten below.
        if (r.unitCapacityConsumption < 0.0009999 && !isCoop) {
          errLog.add(3, "routing.illegal_ucc",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "operation", r.operationNo,
                  "unit_cap", r.unitCapacityConsumption);
          continue;
        }
        if (r.minTimeBefore < 0.0) {
          errLog.add(3, "routing.illegal_min_time_before",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "operation", r.operationNo,
                  "mtb", r.minTimeBefore);
          continue;
        }
        if (r.minTimeAfter < 0.0) {
          errLog.add(3, "routing.illegal_min_time_after",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "operation", r.operationNo,
                  "mta", r.minTimeAfter);
          continue;
        }
        if (r.setupTime < 0.0 && !isCoop) {
          errLog.add(3, "routing.illegal_setup_time",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "operation", r.operationNo,
                  "setup_time", r.setupTime);
          continue;
        }
        // Zero or tiny setups become 1 s, i.e. 1000 ms once addAction converts them.
        if (r.setupTime <= 1e-7) {
          r.setupTime = 1.0; // = not too much, still seconds (not hours)
        }
        if (r.mOperationState != null && !validMOperationStates.contains(r.mOperationState.toUpperCase())) {
          errLog.add(3, "routing.illegal_m_operation_state",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "operation", r.operationNo,
                  "m_operation_state", r.mOperationState);
          continue;
        }

        // cancelled operations are skipped
        if (r.mOperationState != null && r.mOperationState.toUpperCase().equals("CANCELLED")) {
          continue;
        }

        // Non-positive max units become -1, which addAction records because it differs from 1.
        if (r.maxUnits <= 0) {
          r.maxUnits = -1;
        }
        // Looked up with the product name as written, before the addressed renaming below, because
        // workplace routing capabilities were keyed that way.
        String opCap = getExistingOpCapability(r.productName, r.alternative, r.operationNo);
        // An alternative naming an addressed order moves the action onto that order's product
        // copy.
        if (addrOrders.contains(r.alternative)) {
          r.productName = addrProductName(r.productName, r.alternative);
        }

        // No workplace routing for this operation: any workplace of its workcenter may run it, the
        // workcenter name being the capability.
        if (opCap == null) {
          opCap = r.workcenterName;
        }

        // Cooperations run on the single cooperation workcenter with fixed short unit and setup
        // times. With a known return the waiting is carried by the return material, so the minimum
        // time before is zero and the product name is stored for addCoopBoms; otherwise the
        // cooperation time becomes the minimum time before.
        if (isCoop) {
          createCoopWorkplace();
          if (coopReturnInfo != null) {
            // returned qty is handled by the cooperation return material
            r.minTimeBefore = 0.0;
            coopReturnInfo.productName = r.productName;
          } else {
            r.minTimeBefore = r.cooperationTime;
          }
          r.minTimeAfter = 0.0;
          r.unitCapacityConsumption = 0.01;
          r.setupTime = 0.005;
          r.transferBatch = -1.0;
          opCap = COOPERATION_CAP;
        }
        addAction(r, opCap);
      }
      // Must follow all routing rows; the consuming step checks allActions so each addressed
      // alternative gets its virtual operation once.
      addMultilevelProducingOperations();
      addMultilevelConsumingOperations();
      bob.sortActiongrams();
    }

    /**
     * For each (product, order) pair from batch BOM rows, adds producing bound operation 9,999,999
     * to the product copy under the order's alternative, so it sorts after every real operation.
     */
    private void addMultilevelProducingOperations() {
      for(String matprod : addrProducts.keySet()) {
        for(String orderName : addrProducts.get(matprod)) {
          String addrProductName = addrProductName(matprod, orderName);
          addMultilevelOperation(addrProductName, orderName, MULTILEVEL_BOUND_OPERATION_PRODUCING);
        }
      }
    }

    /**
     * For each BOM row with a batch id and an alternative, adds consuming bound operation -2 to
     * the consuming alternative, unless allActions shows it is already there, so several batch
     * lines share one operation.
     */
    private void addMultilevelConsumingOperations() throws IOException {
      for(Bom bom : loader.load(Bom.class)) {
        if(bom.materialBatchId != null && bom.alternative != null) {
          // Only a consuming product that is itself an addressed copy for this same order is
          // renamed.
          boolean addressed = addrProducts.get(bom.productName).contains(bom.alternative);
          if (addressed) {
            bom.productName = addrProductName(bom.productName, bom.alternative);
          }
          if(!allActions.get(Tuple.create(bom.productName, bom.alternative)).contains(MULTILEVEL_BOUND_OPERATION_CONSUPMTION)) {
            addMultilevelOperation(bom.productName, bom.alternative , MULTILEVEL_BOUND_OPERATION_CONSUPMTION);
          }
        }
      }
    }

   /**
    * Virtual operation on the virtual workcenter with tiny times and id "0", so it always gets a
    * gorActions entry and later a quantity from importGarQties.
    */
   private void addMultilevelOperation(String addrProductName, String orderName, Integer operationNo){
        Routing r = new Routing();
        r.productName = addrProductName;
        r.alternative = orderName;
        r.operationNo = operationNo;
        r.operationDescription = "";
        r.workcenterName = VIRTUAL_WORKCENTER;
        r.unitCapacityConsumption = 0.01;
        r.maxUnits = 1;
        r.fixedProductionTime = false;
        r.setupTime = 0.005;
        r.divisible = true;
        r.minTimeBefore = 0.0;
        r.minTimeAfter = 0.0;
        r.transferBatch = 0.0;
        r.cooperationTime = 0.0;
        r.mOperationState = "PROPOSED";
        r.mId = "0";
        addAction(r, VIRTUAL_WORKCENTER);
    }
    

    /**
     * Runs after importGorQties so artificial actions can tell whether their alternative is a
     * known order. A BOM alternative whose product, renamed if addressed, has no operations or
     * only one virtual bound operation gets an artificial operation so its lines have somewhere to
     * attach; once added, later rows find it and add nothing more.
     */
    private void importArtificialOps() throws IOException {
      for (Bom b : loader.load(Bom.class)) {
        if (b.alternative == null) {
          continue;
        }
        boolean addressed = addrProducts.get(b.productName).contains(b.alternative);
        if (addressed) {
          b.productName = addrProductName(b.productName, b.alternative);
        }
        Collection<Integer> ops = allActions.get(Tuple.create(b.productName, b.alternative));
        // no operations or only a single virtual operation
        if (ops.isEmpty() || (ops.size() == 1 && ops.contains(MULTILEVEL_BOUND_OPERATION_PRODUCING))
            || (ops.size() == 1 && ops.contains(MULTILEVEL_BOUND_OPERATION_CONSUPMTION) )) {
          addArtificialAction(b.productName, b.alternative);
          errLog.add(0, "bom.artificial_op",
                  "product", b.productName,
                  "alternative", b.alternative);
        }
      }
    }

    /**
     * Imports planned qty of GOR alternative from mo table.
     */
    private void importGorQties() throws IOException {
      // A later row with the same order name overwrites an earlier one.
      for (ManufOrder mo : loader.load(ManufOrder.class)) {
        gorReqQties.put(mo.orderName, mo.qty);
      }
    }

    /**
     * Imports planned qty of GAR alternative, updates qty of gorActions.
     * <p>
     * gorReqQties must be already filled as completed qties are subtracted from them.
     */
    private void importGarQties() throws IOException {
      // Completed quantity per (order, operation text), the second part matching
      // GorAction.Key.operation.
      Map<Tuple<String, String>, Double> oopQties = Maps.newHashMap();
      for (OperationCompleted oc : loader.load(OperationCompleted.class)) {
        oopQties.put(Tuple.create(oc.orderName, "" + oc.operationNo),
                oc.completed);
      }
      // An explicit iterator lets entries with an unknown order be removed while iterating.
      Iterator<Map.Entry<GorAction.Key, GorAction>> iterator = gorActions.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<GorAction.Key, GorAction> entry = iterator.next();
        String orderName = entry.getKey().alternative;
        Double requestedQty = gorReqQties.get(orderName);
        // GAR not on a GOR -> impossible to import it
        if (requestedQty == null) {
          errLog.add(3, "routing.unknown_order_name",
                  "alternative", orderName);
          iterator.remove();
          continue;
        }
        Tuple<String, String> oopKey = Tuple.create(orderName,
                entry.getKey().operation);
        Double oopQty = oopQties.get(oopKey);
        if (oopQty == null) {
          oopQty = 0.0;
        }
        // Remaining quantity, e.g. planned 100 with 30 completed gives 70; zero or less marks the
        // operation as complete for importBomAlternative.
        entry.getValue().qty = requestedQty - oopQty;
      }
    }

    /**
     * Adds one BOM line for one alternative and modifies the given Bom, which is why importBom
     * passes copies when it fans a line out. The per-unit quantity is the requested quantity
     * divided by the operation's remaining quantity, by the full order quantity via the artificial
     * operation when nothing remains, or by the row's fraction when the operation has no
     * GorAction; tools keep the requested quantity.
     */
    private void importBomAlternative(@Nonnull Bom b, @Nonnull String alternative) {
      boolean addressed = addrProducts.get(b.productName).contains(alternative);
      if (addressed) {
        b.productName = addrProductName(b.productName, alternative);
      }
      // The artificial number in a BOM row means the first operation: the smallest number left
      // after removing both virtual bound operations, which can be the artificial operation
      // itself.
      if (b.operationNo == ARTIFICIAL_OP_NO) {
        Collection<Integer> ops = allActions.get(Tuple.create(b.productName, alternative));
        // drop virtual operations
        Collection<Integer> opsWithoutVitual = new ArrayList<>(ops);
        opsWithoutVitual.remove(MULTILEVEL_BOUND_OPERATION_CONSUPMTION);
        opsWithoutVitual.remove(MULTILEVEL_BOUND_OPERATION_PRODUCING);
        if (opsWithoutVitual.isEmpty()) {
          errLog.add(2, "bom.no_first_op",
                  "product", b.productName,
                  "alternative", alternative);
          return;
        }
        b.operationNo = opsWithoutVitual.iterator().next();
      }

      // A batch line consumes the copy made for that order, e.g. material A with batch MO7 becomes
      // A_MO7, on the consuming bound operation, and its requested quantity becomes that order's
      // planned quantity.
      if(b.materialBatchId != null) {
        // consumption as component of a multilevel order
        b.materialName = addrProductName(b.materialName, b.materialBatchId);
        // necessary for qty retrieval
        b.operationNo = MULTILEVEL_BOUND_OPERATION_CONSUPMTION;
        // The batch order must have a manufacturing row; otherwise the line is logged and dropped.
        Double batchQty = gorReqQties.get(b.materialBatchId);
        if (batchQty == null) {
          errLog.add(2, "bom.invalid_qty_requested",
                  "product", b.productName,
                  "alternative", alternative,
                  "material", b.materialName);
          return;
        }
        b.qtyRequested = batchQty;
      }

      GorAction ga = gorActions.get(new GorAction.Key(b.productName,
              alternative, "" + b.operationNo));
      double qty;
      // The type comes from the catalogue or from an earlier BOM line that registered the name.
      Optional<ShopConfBuilder.MatprodType> matprodType = bob.getMatprodType(b.materialName);
      if (matprodType.isPresent() && matprodType.get() == ShopConfBuilder.MatprodType.TOOL) {
        qty = b.qtyRequested;
      } else {
        // we'll create a material with unspecified type - auxiliary / mock data support
        if (matprodType.isEmpty()) {
          // Registered once; later lines with the same name find a type and skip this.
          bob.addMaterial(b.materialName, "", -1L, null,
                  null, null, 0L, false, true);
        }
        if (ga == null) {
          // A requested quantity at or below 1e-7 drops the line in both branches.
          if (b.qtyRequested <= 1e-7) {
            errLog.add(2, "bom.invalid_qty_requested",
                    "product", b.productName,
                    "alternative", alternative,
                    "material", b.materialName);
            return;
          }
          if (b.qtyFraction == 0.0) {
            errLog.add(2, "bom.invalid_qty_frac",
                    "product", b.productName, "alternative",
                    alternative, "material", b.materialName);
            return;
          }
          // Without an action quantity the fraction is the divisor: 10 requested with fraction 0.5
          // gives 20.
          qty = b.qtyRequested / b.qtyFraction;
        } else {
          if (b.qtyRequested <= 1e-7) {
            errLog.add(2, "bom.invalid_qty_requested",
                    "product", b.productName,
                    "alternative", alternative,
                    "material", b.materialName);
            return;
          }
          // E.g. 140 requested against 70 still to produce gives 2 per unit.
          if (ga.qty > 1e-7) {
            qty = b.qtyRequested / ga.qty;
          } else {
            // out of plan logic for boms that are expected to be inside plan
            double gorReqQty = addArtificialActionForCompleteOop(b.productName,
                    alternative, b.operationNo, b.materialName);
            // The line is bound to the artificial operation instead of the completed one.
            b.operationNo = ARTIFICIAL_OP_NO;
            qty = b.qtyRequested / gorReqQty;
          }
        }
      }
      bob.addBom(b.productName, alternative, "" + b.operationNo,
              b.materialName, qty, 0.0);
    }

    /**
     * A BOM row without an alternative applies to each alternative of its product that has the
     * row's operation, or to all of them for the first-operation marker; a product with no
     * alternatives is logged. Each alternative gets a fresh copy because importBomAlternative
     * rewrites names and numbers. Actiongrams are re-sorted afterwards if an artificial operation
     * was appended.
     */
    private void importBom() throws IOException {
      for (Bom b : loader.load(Bom.class)) {
        if (b.alternative == null) {
          Collection<String> alts = allAlternatives.get(b.productName);
          if (alts.isEmpty()) {
            errLog.add(2, "bom.unknown_product",
                    "product", b.productName);
          }
          for (String alt : alts) {
            if (b.operationNo == ARTIFICIAL_OP_NO || allActions.get(
                    Tuple.create(b.productName, alt)).contains(b.operationNo)) {
              importBomAlternative(new Bom(b), alt);
            }
          }
        } else {
          importBomAlternative(b, b.alternative);
        }
      }
      if (sortActiongrams) {
        bob.sortActiongrams();
      }
    }

    /**
     * Links each cooperation return to its routing action: the action's remaining quantity becomes
     * the return quantity, and a return material consumed at 1 per unit by that operation is
     * created, so the operation needs the supply addCooperationSrs makes. Returns with no matching
     * action keep their entry without a material and are logged later; returns whose operation has
     * nothing left are removed, so no supply is made for them.
     */
    private void addCoopBoms() {
      for (Iterator<Map.Entry<Tuple<String, Integer>, CooperationReturnInfo>> iterator =
           coopReturnInfos.entrySet().iterator(); iterator.hasNext(); ) {
        Map.Entry<Tuple<String, Integer>, CooperationReturnInfo> entry = iterator.next();
        String orderName = entry.getKey().getFirst();
        int opNo = entry.getKey().getSecond();
        CooperationReturnInfo cri = entry.getValue();
        // The product name was stored during routing import; a return with no cooperation routing
        // row has none and finds no entry.
        GorAction ga = gorActions.get(new GorAction.Key(cri.productName, orderName,
                "" + opNo));
        if (ga == null) {
          continue;
        }
        if (ga.qty <= 1e-7) {
          iterator.remove();
          continue;
        }
        cri.qty = ga.qty;
        String materialName = cooperationReturnMaterialName(orderName, opNo);
        bob.addMaterial(materialName, "", -1L, 0.0, 0.0,
                null, 0L, false, true);
        bob.addBom(cri.productName, orderName, "" + opNo, materialName, 1.0, 0.0);
      }

    }

    /**
     * Each row adds the given output quantity for fpName; a missing alternative is passed as "*".
     */
    private void importFictionProducts() throws IOException {
      for (FictionProducts fp : loader.load(FictionProducts.class)) {
        String alternativeName = fp.fpAlternative;
        if (alternativeName == null) {
          alternativeName = "*";
        }

        bob.addProducing(fp.fpName, alternativeName, null,
                fp.fpOutput, fp.qty, 0.0);
      }

    }

    /**
     * Converts table definitions for this phase's effectivities, logging unknown effectivities and
     * types that PropertyType.valueOf rejects, then appends built-in definitions used by both
     * phases, such as ids, weak fixation, same-workplace successor, max units, fixed time,
     * horizons, original product, pull ordering, stealing and joined mode. Runs first in call() so
     * the builder holds them before build.
     */
    private void importPropertyDefinitions() throws IOException {
      List<ptqi.model.PropertyDefinition> pds = loader.loadList(ptqi.model.PropertyDefinition.class);
      List<PropertyDefinition> pds2 = Lists.newArrayList();
      for (ptqi.model.PropertyDefinition pd : pds) {
        Class<? extends Propertized> eff = PROPERTY_EFFECTIVITY_NAMES.inverse()
                .get(pd.effectivity.toLowerCase());
        if (eff == null) {
          errLog.add(2, "properties.illegal_effectivity",
                  "effectivity", pd.effectivity, "property", pd.propertyName);
          continue;
        }
        // Table definitions for order, action request, supply and customer effectivities are
        // dropped here, leaving only the built-in ones below for those classes.
        if (effectivities.contains(eff)) {
          try {
            PropertyDefinition.PropertyType type
                    = PropertyDefinition.PropertyType.valueOf(pd.type);
            //noinspection ConstantConditions
            pds2.add(new PropertyDefinition(pd.propertyName, type, pd.label, pd.description,
                    eff, pd.visible));
          } catch (IllegalArgumentException e) {
            errLog.add(2, "properties.illegal_type",
                    "effectivity", pd.effectivity, "property", pd.propertyName,
                    "type", pd.type);
          }
        }
      }
      pds2.add(new PropertyDefinition("m_id", PropertyDefinition.PropertyType.STRING,
              "m_id", "m_id", GeneralizedOrderRequest.class, false));
      pds2.add(new PropertyDefinition("rcttm", PropertyDefinition.PropertyType.LONG,
              "rcttm", "rcttm", GeneralizedOrderRequest.class, false));
      pds2.add(new PropertyDefinition("m_id", PropertyDefinition.PropertyType.STRING,
              "m_id", "m_id", GeneralizedActionRequest.class, false));
      pds2.add(new PropertyDefinition("pullOrdering", PropertyDefinition.PropertyType.LONG,
              "pull", "pull", GeneralizedOrderRequest.class, false));
      pds2.add(new PropertyDefinition("m_id", PropertyDefinition.PropertyType.STRING,
              "m_id", "m_id", CustomerRequest.class, false));
      pds2.add(new PropertyDefinition("weakFix", PropertyDefinition.PropertyType.STRING,
              "weakFix", "Weak Fixation Map", GeneralizedActionRequest.class, false));
      pds2.add(new PropertyDefinition(SAME_WP_SUCC, PropertyDefinition.PropertyType.STRING,
              SAME_WP_SUCC, "Same Workplace Successor", Action.class, false));
      pds2.add(new PropertyDefinition(MAX_UNITS, PropertyDefinition.PropertyType.LONG,
              MAX_UNITS, "Max Simultaneous Units", Action.class, false));
      pds2.add(new PropertyDefinition("FIXED_PRODUCTION_TIME", PropertyDefinition.PropertyType.BOOLEAN,
              "FIXED_PRODUCTION_TIME", "Is the production of a fixed length?", Action.class, false));
      pds2.add(new PropertyDefinition(PREPROD_HORIZON, PropertyDefinition.PropertyType.LONG,
              PREPROD_HORIZON, "Allowed preproduction for product, in ms", Product.class, true));
      pds2.add(new PropertyDefinition(ORIG_PROD, PropertyDefinition.PropertyType.STRING,
              ORIG_PROD, "Original product", GeneralizedOrderRequest.class, false));
      pds2.add(new PropertyDefinition("pullOrder", PropertyDefinition.PropertyType.LONG,
              "pull", "pull", GeneralizedActionRequest.class, false));
      pds2.add(new PropertyDefinition(PREVENT_STEALING, PropertyDefinition.PropertyType.BOOLEAN,
              "preventStrealing", "Prevent stealing for product/material in MBU2", Material.class, true));
      pds2.add(new PropertyDefinition(PREVENT_STEALING, PropertyDefinition.PropertyType.BOOLEAN,
              "preventStrealing", "Prevent stealing for product/material in MBU2", Product.class, true));
      pds2.add(new PropertyDefinition(JOINED, PropertyDefinition.PropertyType.STRING,
              JOINED, "Should the operation be planned with/right after previous operation?",
              Action.class, true));
      bob.addPropertyDefinitions(pds2);
    }

    /**
     * Resolves loadProperties targets for this phase: workplaces and matprods by name, actions by
     * a composite id. Only the four effectivity names of this phase's set reach it, since
     * loadProperties filters first.
     */
    private Optional<Propertized> getTarget(String effName, String id) {
      switch (effName) {
        case "workplace":
          return Optional.ofNullable(conf.getWorkplace(id));

        case "material":
        case "product":
          return Optional.ofNullable(conf.getMatprod(id));

        case "action":
          // Limit -1 keeps empty parts, so an id must split into exactly product, alternative and
          // operation.
          String[] parts = PROPERTY_ID_SEP.split(id, -1);
          if (parts.length == 3) {
            Product product = conf.getProduct(parts[0]);
            if (product == null) {
              return Optional.empty();
            }
            Actiongram ag = product.getActiongram(parts[1]);
            if (ag == null) {
              return Optional.empty();
            }
            return Optional.ofNullable(ag.getActionByName(parts[2]));
          }
          return Optional.empty();
      }
      throw new IllegalStateException("Unsupported effectivity " + effName);
    }

    /**
     * Turns same-workplace pairs into successor chains per actiongram. Components are taken from
     * an arbitrary remaining key and accepted only if every action has the first one's capability
     * or can run on all of its workplaces. Accepted components are sorted by actiongram order and
     * each action gets the next one's name; pairs 10-20 and 20-30 collected together give 10→20
     * and 20→30. A conflicting component is logged and gets no successors.
     */
    private void importRoutingSameWorkplace() throws IOException {
      PropertyDefinition sameWpSucc = conf.getPropertyDefinition(Action.class, SAME_WP_SUCC);
      Map<Tuple<Product, Actiongram>, Multimap<Action, Action>> allPairs = importSameWorkplacePairs();
      for (Map.Entry<Tuple<Product, Actiongram>, Multimap<Action, Action>> entry : allPairs.entrySet()) {
        Product p = entry.getKey().getFirst();
        Actiongram ag = entry.getKey().getSecond();
        Multimap<Action, Action> pairs = entry.getValue();
        // collectComponent removes processed keys, so the loop ends once every pair is consumed,
        // accepted or not.
        while (!pairs.isEmpty()) {
          Action first = pairs.keySet().iterator().next();
          // The first action's workplaces are the reference set for compatibility.
          List<Workplace> firstWps = conf.getWorkplaces(first.getCapabilityReq());
          Set<Action> component = Sets.newHashSet();
          collectComponent(first, component, pairs);
          List<Action> compList = Lists.newArrayListWithCapacity(component.size());
          String capReq = first.getCapabilityReq();
          boolean addToComp = true;
          for (Action a : component) {
            List<Workplace> wps = conf.getWorkplaces(a.getCapabilityReq());
            if (a.getCapabilityReq().equals(capReq) || wps.containsAll(firstWps)) {
              compList.add(a);
            } else {
              errLog.add(3, "rsw.conflicting_caps",
                      "product", p.getName(),
                      "alternative", ag.getName(),
                      "op1", first.getName(),
                      "op2", a.getName());
              addToComp = false;
              break;
            }
          }
          if (addToComp) {
            // Sorting by actiongram position makes a chain follow routing order, whatever the
            // set's iteration order.
            compList.sort(Comparator.comparing(ag::getActionOrder));
            for (int i = 0; i < compList.size() - 1; i++) {
              compList.get(i).setProperty(sameWpSucc, compList.get(i + 1).getName());
            }
          }
        }
      }
    }

    /**
     * Collects all same-workplace operation pairs per product and actiongram. Conflicts
     * are resolved by {@link #importRoutingSameWorkplace()}.
     *
     * @throws IOException on I/O error.
     */
    @Nonnull
    private Map<Tuple<Product, Actiongram>, Multimap<Action, Action>> importSameWorkplacePairs() throws IOException {
      // Rows are checked against the built configuration, with addressed orders resolving to the
      // product copy. Each pair is stored with the smaller operation number as key, so edges
      // always point to higher numbers and the component walk cannot cycle.
      Map<Tuple<Product, Actiongram>, Multimap<Action, Action>> allPairs =
          Maps.newHashMap();
      for (RoutingSameWorkplace r : loader.load(RoutingSameWorkplace.class)) {
        Product p;
        if (addrOrders.contains(r.alternative)) {
          p = conf.getProduct(addrProductName(r.productName, r.alternative));
        } else {
          p = conf.getProduct(r.productName);
        }
        if (p == null) {
          errLog.add(3, "rsw.unknown_product",
                  "product", r.productName);
          continue;
        }
        Actiongram ag = p.getActiongram(r.alternative);
        if (ag == null) {
          errLog.add(3, "rsw.unknown_alternative",
                  "product", r.productName,
                  "alternative", r.alternative);
          continue;
        }
        // A self-pair is rejected rather than put into its own component.
        if (r.firstOperationNo == r.secondOperationNo) {
          errLog.add(3, "rsw.same_first_second",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "op", r.firstOperationNo);
          continue;
        }
        Action first = ag.getActionByName("" + r.firstOperationNo);
        if (first == null) {
          errLog.add(3, "rsw.unknown_first_op",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "op", r.firstOperationNo);
          continue;
        }
        Action second = ag.getActionByName("" + r.secondOperationNo);
        if (second == null) {
          errLog.add(3, "rsw.unknown_second_op",
                  "product", r.productName,
                  "alternative", r.alternative,
                  "op", r.secondOperationNo);
          continue;
        }
        Multimap<Action, Action> pairs = allPairs.computeIfAbsent(Tuple.create(p, ag),
                ignored -> HashMultimap.create());
        // smallest goes first, rest is same or greater
        if (r.firstOperationNo > r.secondOperationNo) {
          pairs.put(second, first);
          continue;
        }
        pairs.put(first, second);
      }
      return allPairs;
    }

    /**
     * Applies stored max units to the built actions, since the builder takes no custom properties;
     * entries whose product, alternative or action is missing are skipped silently.
     */
    private void setMaxUnitsProperties() {
      PropertyDefinition maxUnitsPd = conf.getPropertyDefinition(Action.class, MAX_UNITS);
      for (Map.Entry<Triple<String, String, String>, Integer> entry : maxUnits.entrySet()) {
        String prod = entry.getKey().getFirst();
        String alt = entry.getKey().getSecond();
        String op = entry.getKey().getThird();
        long maxUnits = entry.getValue();
        Product product = conf.getProduct(prod);
        if (product == null) {
          continue;
        }
        Actiongram ag = product.getActiongram(alt);
        if (ag == null) {
          continue;
        }
        Action a = ag.getActionByName(op);
        if (a == null) {
          continue;
        }
        a.setProperty(maxUnitsPd, maxUnits);
      }

    }


    /**
     * Must run after setMaxUnitsProperties: a fixed-time action with max units other than 1 is
     * logged and forced to 1 before the flag is set.
     */
    private void setfixedProductionTimeProperties() {
      PropertyDefinition fixedProductionTimePd = conf.getPropertyDefinition(Action.class, "FIXED_PRODUCTION_TIME");
      PropertyDefinition maxUnitsPd = conf.getPropertyDefinition(Action.class, MAX_UNITS);
      for (Map.Entry<Triple<String, String, String>, Boolean> entry : fixedProductionTime.entrySet()) {
        String prod = entry.getKey().getFirst();
        String alt = entry.getKey().getSecond();
        String op = entry.getKey().getThird();
        Boolean fixedProductionTime = entry.getValue();
        Product product = conf.getProduct(prod);
        if (product == null) {
          continue;
        }
        Actiongram ag = product.getActiongram(alt);
        if (ag == null) {
          continue;
        }
        Action a = ag.getActionByName(op);
        if (a == null) {
          continue;
        }

        Long maxUnits = (Long) a.getProperty(maxUnitsPd);
        if (maxUnits != null && maxUnits != 1L) {
          errLog.add(1, "fixed_production_time.max_units_conflict",
                  "productName", product.getName(),
                  "alternative", ag.getName(),
                  "operation", a.getName());
          a.setProperty(maxUnitsPd, 1L);
        }
        a.setProperty(fixedProductionTimePd, fixedProductionTime);
      }

    }


    /**
     * Keys are catalogue names, so the addressed copies do not get the horizon.
     */
    private void setPreprodHorizonProperties() {
      PropertyDefinition preprodHorizonPd = conf.getPropertyDefinition(Product.class, PREPROD_HORIZON);
      for (Map.Entry<String, Long> entry : preprodHorizons.entrySet()) {
        String prod = entry.getKey();
        Long preprodHorizon = entry.getValue();
        Product product = conf.getProduct(prod);
        if (product == null) {
          continue;
        }
        product.setProperty(preprodHorizonPd, preprodHorizon);
      }
    }

    /**
     * Only WEAK is set; other values are logged. A joined first operation, order 0, is logged but
     * still set when WEAK.
     */
    private void setJoinedOperationProperties() {
      PropertyDefinition joinedPd = conf.getPropertyDefinition(Action.class, JOINED);
      for (Map.Entry<Triple<String, String, String>, String> entry : joinedOperations.entrySet()) {
        String prod = entry.getKey().getFirst();
        String alt = entry.getKey().getSecond();
        String op = entry.getKey().getThird();
        String joined = entry.getValue();
        Product product = conf.getProduct(prod);
        if (product == null) {
          continue;
        }
        Actiongram ag = product.getActiongram(alt);
        if (ag == null) {
          continue;
        }
        Action a = ag.getActionByName(op);
        if (a == null) {
          continue;
        }
        if (joined == null || joined.isBlank()) {
          continue;
        }

        if(ag.getActionOrder(a) == 0){
          errLog.add(1, "joined_operations.first_operation",
                  "joinedValue", joined,
                  "productName", prod,
                  "alternative", alt,
                  "operation", op);
        }

        if ("WEAK".equals(joined)) {
          a.setProperty(joinedPd, joined);
        }   else{
          errLog.add(1, "joined_operations.unknown_value",
                  "joinedValue", joined,
                  "productName", prod,
                  "alternative", alt,
                  "operation", op);
        }
      }
    }

    /**
     * Products get the product-scoped definition, anything else the material one; names not in the
     * configuration are logged.
     */
    private void setPreventStealingProperties() {
      PropertyDefinition preventStealingMatPd = conf.getPropertyDefinition(Material.class, PREVENT_STEALING);
      PropertyDefinition preventStealingProdPd = conf.getPropertyDefinition(Product.class, PREVENT_STEALING);
      for (Map.Entry<String, Boolean> entry : preventStealings.entrySet()) {
        String matprodName = entry.getKey();
        Boolean preventStealing = entry.getValue();
        Material matprod = conf.getMatprod(matprodName);
        if (matprod == null) {
          errLog.add(1, "prevent_stealing.unknown_matprod",
                  "matprodName", matprodName,
                  "preventStealing", preventStealing);
          continue;
        }

        if (matprod instanceof Product) {
          matprod.setProperty(preventStealingProdPd, preventStealing);
        } else {
          matprod.setProperty(preventStealingMatPd, preventStealing);
        }
      }
    }

    /**
     * Order matters: definitions before build, workplaces before workcenters so known ones are
     * skipped, catalogue before routing, order quantities before artificial operations and GAR
     * quantities, those before BOMs, BOMs before cooperation links; properties, same-workplace
     * chains and the custom setters need the built conf.
     */
    @Override
    public ShopConfiguration call() throws Exception {
      checkInterrupted();
      importPropertyDefinitions();
      checkInterrupted();
      importWorkplaces();
      checkInterrupted();
      importWorkcenters();
      checkInterrupted();
      importMatprodCat();
      checkInterrupted();
      importRouting();
      checkInterrupted();
      importGorQties();
      checkInterrupted();
      importArtificialOps();
      checkInterrupted();
      importGarQties();
      checkInterrupted();
      importBom();
      checkInterrupted();
      addCoopBoms();
      checkInterrupted();
      importFictionProducts();
      checkInterrupted();
      conf = bob.build();
      checkInterrupted();
      // After build, because targets are resolved in the built configuration.
      loadProperties(conf, effectivities, this::getTarget);
      checkInterrupted();
      importRoutingSameWorkplace();
      checkInterrupted();
      setMaxUnitsProperties();
      // Follows setMaxUnitsProperties, whose value it may override.
      setfixedProductionTimeProperties();
      setJoinedOperationProperties();
      setPreprodHorizonProperties();
      setPreventStealingProperties();
      return conf;
    }

  }

  /**
   * Depth-first walk from first along pair edges, adding every reachable action and then removing
   * first's key so the caller's loop advances. Only edges leaving first are followed: with pairs
   * 10-20 and 20-30, starting at 10 collects all three, while starting at 20 collects 20 and 30
   * and leaves 10-20 for a later call.
   */
  @VisibleForTesting
  static <T> void collectComponent(T first,
                                   Set<T> component,
                                   Multimap<T, T> pairs) {
    component.add(first);
    for (T second : pairs.get(first)) {
      component.add(second);
      collectComponent(second, component, pairs);
    }
    pairs.removeAll(first);
  }

  /**
   * Gets the workcenter name of a Workplace.
   *
   * @param wp Source workplace.
   * @return non-null name string, empty if there is no capability without the {@code _} prefix.
   */
  @Nonnull
  public static String getWorkcenterName(Workplace wp) {
    // Returns the first capability, in the workplace's iteration order, without the internal
    // prefix, which skips op capabilities like _1 and the cooperation and artificial ones.
    String res = "";
    for (String cap : wp.getCapabilities()) {
      if (!cap.startsWith("_")) {
        res = cap;
        break;
      }
    }
    return res;
  }

  /**
   * Builds a Superplan on a finished configuration. Its steps read state left by the shop phase:
   * cooperation SR names and returns, gorActions for ids, and addressed order names; call() orders
   * the steps so orders exist before completed quantities, properties and weak fixations refer to
   * them.
   */
  private class SuperplanImport implements Callable<Superplan> {
    /**
     * Stock is placed this many days before the fixation time.
     */
    private static final int STOCK_OFFSET_DAYS = 7;
    Set<Class<? extends Propertized>> effectivities = ImmutableSet.of(
            GeneralizedOrderRequest.class,
            GeneralizedActionRequest.class,
            SupplyRequest.class,
            CustomerRequest.class
    );
    private final Superplan superplan;
    private final ShopConfiguration conf;

    SuperplanImport(ShopConfiguration conf) {
      this.conf = conf;
      this.superplan = new Superplan(conf);
    }

    /**
     * Each customer request needs a known matprod and a positive quantity, and its priority is
     * normalised; the id definition is required up front and a missing one throws.
     */
    void importCrs() throws IOException {
      PropertyDefinition mIdPd = conf.getPropertyDefinition(CustomerRequest.class, "m_id");
      Preconditions.checkNotNull(mIdPd, "m_id CR property does not exist in given ShopConfiguration.");
      for (ptqi.model.CustomerRequest cr : loader.load(ptqi.model.CustomerRequest.class)) {
        Material m = conf.getMatprod(cr.matprod);
        if (m == null) {
          errLog.add(2, "cr.invalid_matprod",
                  "cr_name", cr.crName, "matprod", cr.matprod);
          continue;
        }
        if (cr.qty <= 0.0) {
          errLog.add(2, "cr.invalid_qty",
                  "cr_name", cr.crName, "qty", cr.qty);
          continue;
        }
        cr.priority = fixPriority(cr.priority);
        CustomerRequest c = new CustomerRequest(cr.crName, m, cr.dueDate, cr.qty, cr.priority);
        try {
          superplan.addCustomerRequest(c);
        } catch (Exception e) {
          errLog.add(2, "cr.duplicate_id", "cr_name", cr.crName);
        }
        c.setProperties(Collections.singletonMap(mIdPd, cr.mId),
                conf.getPropertyDefinitionsInfoFor(CustomerRequest.class));
      }
    }

    /**
     *
     * @param priority A value of <code>priority</code> column in table.
     * @return Priority in [1;10]. Value 10 is returned both for invalid values and nulls.
     */
    @Nonnull
    private Integer fixPriority(@Nullable Integer priority) {
      // E.g. null, 0 and 11 all become 10, while 5 stays 5.
      if (priority == null || priority > 10 || priority < 1) {
        return 10;
      } else {
        return priority;
      }
    }

    /**
     * SR rows named by a cooperation return are skipped because addCooperationSrs builds those
     * from the aggregated return data.
     */
    void importSrs() throws IOException {
      for (ptqi.model.SupplyRequest sr : loader.load(ptqi.model.SupplyRequest.class)) {
        if (coopSrNames.contains(sr.srName)) {
          continue;
        }
        Material m = conf.getMatprod(sr.matprod);
        if (m == null) {
          errLog.add(2, "sr.invalid_matprod",
                  "sr_name", sr.srName, "matprod", sr.matprod);
          continue;
        }

        if (sr.qty <= 0.0) {
          errLog.add(2, "sr.invalid_qty",
                  "sr_name", sr.srName, "qty", sr.qty);
          continue;
        }
        // Table supply requests are all registered as confirmed.
        SupplyRequest s = new SupplyRequest(sr.srName, m, sr.dueDate, sr.qty, SupplyRequest.State.CONFIRMED);
        try {
          superplan.addSupplyRequest(s);
        } catch (Exception e) {
          errLog.add(2, "sr.duplicate_id", "sr_name", sr.srName);
        }
      }
    }

    /**
     * One confirmed supply of the return material per remaining cooperation, due at the latest
     * return date with the remaining quantity set by addCoopBoms. Returns without a material were
     * never linked to a routing action and are logged; a missing SR name gets _sr followed by the
     * material name.
     */
    private void addCooperationSrs() {
      for (Map.Entry<Tuple<String, Integer>, CooperationReturnInfo> entry
              : coopReturnInfos.entrySet()) {
        String orderName = entry.getKey().getFirst();
        int opNo = entry.getKey().getSecond();
        CooperationReturnInfo cri = entry.getValue();
        String materialName = cooperationReturnMaterialName(orderName, opNo);
        Material m = conf.getMatprod(materialName);
        if (m == null) {
          errLog.add(2, "coop.unlinked_return",
                  "mo", orderName, "op", opNo);
          continue;
        }

        SupplyRequest.State state = SupplyRequest.State.CONFIRMED;

        // generate an SR name if none was given
        if (cri.srName == null) {
          cri.srName = "_sr" + materialName;
        }
        SupplyRequest s = new SupplyRequest(cri.srName, m, cri.date, cri.qty, state);
        try {
          superplan.addSupplyRequest(s);
        } catch (Exception e) {
          errLog.add(2, "sr.duplicate_id", "sr_name", cri.srName);
        }
      }
    }


    /**
     * Creates a released order per manufacturing row with a locked actiongram. Addressed orders
     * use the product copy and record the catalogue product in origProd. Each GAR gets its
     * external id from gorActions by product, actiongram and action name; a missing id is logged
     * except for the artificial operation, which may have no entry. Duplicate orders are logged
     * and skipped.
     */
    void importGors() throws IOException {
      PropertyDefinition mIdPd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, "m_id");
      Preconditions.checkNotNull(mIdPd, "m_id GOR property does not exist in given ShopConfiguration.");
      PropertyDefinition garMIdPd = conf.getPropertyDefinition(GeneralizedActionRequest.class, "m_id");
      Preconditions.checkNotNull(garMIdPd, "m_id GAR property does not exist in given ShopConfiguration.");
      PropertyDefinition origProdPd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, ORIG_PROD);
      Preconditions.checkNotNull(origProdPd, "origProd GOR property does not exist in given ShopConfiguration.");
      for (ManufOrder mo : loader.load(ManufOrder.class)) {
        Product p;
        String origProd;
        if (addrOrders.contains(mo.orderName)) {
          p = conf.getProduct(addrProductName(mo.productName, mo.orderName));
          origProd = mo.productName;
        } else {
          p = conf.getProduct(mo.productName);
          origProd = null;
        }
        if (p == null) {
          errLog.add(2, "mo.invalid_product",
                  "mo", mo.orderName, "product", mo.productName);
          continue;
        }
        Actiongram ag = p.getActiongram(mo.alternative);
        if (ag == null) {
          errLog.add(2, "mo.invalid_alternative",
                  "mo", mo.orderName, "alternative", mo.alternative);
          continue;
        }
        if (mo.qty <= 0.0) {
          errLog.add(2, "mo.invalid_qty",
                  "mo", mo.orderName, "qty", mo.qty);
          continue;
        }
        mo.priority = fixPriority(mo.priority);
        GeneralizedOrderRequest gor = new GeneralizedOrderRequest(mo.orderName, p, mo.qty,
                mo.releaseDate, mo.dueDate, GeneralizedOrderRequest.State.RELEASED);
        gor.setActiongram(ag);
        gor.setActiongramLocked(true);
        gor.setPriority(mo.priority);
        try {
          superplan.addGor(gor);
        } catch (Exception e) {
          errLog.add(2, "mo.duplicate_id", "mo", mo.orderName);
          continue;
        }
        gor.setProperty(mIdPd, mo.mId);
        for (GeneralizedActionRequest gar : gor.getGars()) {
          GorAction ga = gorActions.get(new GorAction.Key(gor.getProduct().getName(),
                  gor.getSelectedActiongram().getName(), gar.getAction().getName()));
          if (ga != null) {
            gar.setProperty(garMIdPd, ga.mId);
          } else {
            if (!gar.getAction().getName().equals(ARTIFICIAL_OP_NAME)) {
              errLog.add(2, "mo.cannot_set_op_mid",
                      "mo", mo.orderName, "op", gar.getAction().getName());
            }
          }
        }
        if (origProd != null) {
          gor.setProperty(origProdPd, origProd);
        }
      }
    }

    /**
     * Week hours per workcenter island; a missing, negative or too large value becomes 168 hours
     * per workplace, e.g. 504 for three. The virtual island always gets 168 hours.
     */
    private Map<CapabilityIsland, Double> importDefaultWeekWcCapacities() throws IOException {
      Map<CapabilityIsland, Double> defaultWeekCaps = Maps.newIdentityHashMap();
      for (Workcenter wc : loader.load(Workcenter.class)) {
        CapabilityIsland island = conf.getIsland(wc.workcenterName);
        if (island != null) {
          int units = island.getWorkplaces().size();
          double maxCap = 24.0 * 7.0 * units;
          if (wc.weekCapacity == null || wc.weekCapacity < 0.0 || wc.weekCapacity > maxCap) {
            wc.weekCapacity = maxCap;
          }
          defaultWeekCaps.put(island, wc.weekCapacity);
        }
      }
      defaultWeekCaps.put(conf.getIsland(VIRTUAL_WORKCENTER), 24.0 * 7);
      return defaultWeekCaps;
    }

    /**
     * Same for single workplaces, capped at 168 hours; workplaces without a row get no entry, so
     * importCalendars falls back to the workcenter template.
     */
    private Map<Workplace, Double> importDefaultWeekWpCapacities() throws IOException {
      Map<Workplace, Double> caps = Maps.newIdentityHashMap();
      for (ptqi.model.Workplace mwp : loader.load(ptqi.model.Workplace.class)) {
        Workplace wp = conf.getWorkplace(mwp.workplaceName);
        if (wp != null) {
          double maxCap = 24.0 * 7.0;
          if (mwp.weekCapacity == null || mwp.weekCapacity < 0.0 || mwp.weekCapacity > maxCap) {
            mwp.weekCapacity = maxCap;
          }
          caps.put(wp, mwp.weekCapacity);
        }
      }
      return caps;
    }

    /**
     * Imports all records from {@code table}  into a {@link Multimap} instance.
     * Skips invalid records with error description.
     *
     * @param cls           Table to import.
     * @param nameExtractor Extractor that gets table subject, such as workplace or workcenter name,
     *                      from {@code T} instance.
     * @param nameValidator Predicate validating the existence of the record's name in current ShopConfiguration.
     * @param <T>           AbstractTimetable specialization.
     * @return Multimap of records identified by their names (such as workplace or workcenter).
     * @throws IOException when I/O error occurs.
     */
    private <T extends AbstractTimetable> Multimap<String, T> importTimetable(Class<T> cls,
                                                                              Function<T, String> nameExtractor,
                                                                              Function<T, Boolean> nameValidator) throws IOException {
      HashMultimap<String, T> res = HashMultimap.create();
      for (T tt : loader.load(cls)) {
        // A row starting after it ends is logged with local-time renderings of both instants and
        // dropped; equal start and end pass.
        if (tt.startTime > tt.endTime) {
          errLog.add(3, "timetable.invalid_start_end",
                  "start", ZonedDateTime.ofInstant(Instant.ofEpochMilli(tt.startTime),
                  ZoneId.systemDefault()).toString(),
                  "end", ZonedDateTime.ofInstant(Instant.ofEpochMilli(tt.endTime),
                  ZoneId.systemDefault()).toString(),
                  "table", "_" + NameUtils.toConstantCase(cls.getSimpleName()),
                  "subject", nameExtractor.apply(tt));
          continue;
        }
        if (!nameValidator.apply(tt)) {
          errLog.add(3, "timetable.invalid_name",
                  "table", "_" + NameUtils.toConstantCase(cls.getSimpleName()),
                  "subject", nameExtractor.apply(tt));
          continue;
        }
        res.put(nameExtractor.apply(tt), tt);
      }
      return res;
    }

    /**
     * Applies a timetable to the calendar. Sorts a copy of the timetable's rows by ascending {@code startTime}
     * and then descending {@code endTime} and applies them to {@code offlines} in that order.
     *
     * @param offlines   List of offline slots, modified in place.
     * @param ttsUnsorted Source timetable being applied, in whatever order.
     * @param logName    Location name for the case of error.
     * @param nUnits     Number of units; capacities are clamped to {@code 24 * nUnits} hours a day
     *                   and divided among the units.
     */
    private <T extends AbstractTimetable> void applyTimetable(List<TimeSpan> offlines, Collection<T> ttsUnsorted,
                                                              String logName, int nUnits) {
      // No rows leaves the offlines as they are.
      if (ttsUnsorted == null || ttsUnsorted.isEmpty()) {
        return;
      } else {
        List<T> tts = Lists.newArrayList(ttsUnsorted);
        // Rows with the same start put the longer one first, so it reaches TimeSpan.replace before
        // the shorter one.
        tts.sort((o1, o2) -> {
          int res = Long.compare(o1.startTime, o2.startTime);
          if (res == 0) {
            res = Long.compare(o2.endTime, o1.endTime);
          }
          return res;
        });

        for (T tt : tts) {
          // Day capacities are clamped to 24 hours per unit, then split per unit in ms: 16 hours
          // on 2 units gives 8 hours, 28,800,000 ms.
          tt.capacityWorkDay = MathUtils.clamp(tt.capacityWorkDay, 0.0, 24 * nUnits);
          tt.capacitySaturday = MathUtils.clamp(tt.capacitySaturday, 0.0, 24 * nUnits);
          tt.capacitySunday = MathUtils.clamp(tt.capacitySunday, 0.0, 24 * nUnits);
          long workCap = (long) (tt.capacityWorkDay * 3_600_000 / nUnits);
          long satCap = (long) (tt.capacitySaturday * 3_600_000 / nUnits);
          long sunCap = (long) (tt.capacitySunday * 3_600_000 / nUnits);
          List<TimeSpan> ttOnlines = WpCalUtils.createWeekCalendarTemplate(
                  workCap, satCap, sunCap, logName);
          List<TimeSpan> ttOfflines = WpCalUtils.onlinesToOfflines(ttOnlines, tt.startTime, tt.endTime);
          TimeSpan.replace(offlines, tt.startTime, tt.endTime, ttOfflines);
        }
      }
    }

    /**
     * Builds per-workplace offline time. Each island's unit week capacity gives a default online
     * template, which a workplace's own week capacity replaces. The template becomes offlines over
     * the range, then workcenter timetables split over the island's workplaces and afterwards
     * workplace timetables are applied to it. Each resulting offline span is added as an offline
     * activity.
     */
    void importCalendars() throws IOException {
      Map<CapabilityIsland, Double> wcWeekCaps = importDefaultWeekWcCapacities();
      Map<Workplace, Double> wpWeekCaps = importDefaultWeekWpCapacities();
      Multimap<String, Timetable> wcTimetables = importTimetable(Timetable.class, tt -> tt.workcenterName,
              tt -> conf.getIsland(tt.workcenterName) != null);
      Multimap<String, WorkplaceTimetable> wpTimetables = importTimetable(WorkplaceTimetable.class,
              tt -> tt.workplaceName,
              tt -> conf.getWorkplace(tt.workplaceName) != null);
      // Midnight of the fixation day in the system time zone.
      ZonedDateTime midnight = ZonedDateTime.ofInstant(fixationTime, ZoneId.systemDefault())
              .truncatedTo(ChronoUnit.DAYS);
      // calendar range: one week before to six months after the fixation day
      long from = midnight.minusWeeks(1).toInstant().toEpochMilli();
      long to = midnight.plusMonths(6).toInstant().toEpochMilli();
      for (CapabilityIsland island : conf.getIslands()) {
        int n = island.getWorkplaces().size();
        long unitWeekCap;
        // E.g. 120 week hours on 3 workplaces gives 40 hours, 144,000,000 ms per unit; cooperation
        // and artificial islands are fully online, 604,800,000 ms being 7 × 24 hours.
        if (island.getCapabilities().contains(COOPERATION_CAP)
                || island.getCapabilities().contains(ARTIFICIAL_CAP)) {
          // whole week
          unitWeekCap = 604_800_000L;
        } else {
          unitWeekCap = (long) (wcWeekCaps.getOrDefault(island, 0.0) * 3_600_000 / n);
        }
        List<TimeSpan> wcOnlines = WpCalUtils.createDefaultCalendarTemplate(unitWeekCap, island.getName());
        for (Workplace wp : island.getWorkplaces()) {
          Double weekCap = wpWeekCaps.get(wp);
          List<TimeSpan> wpOnlines;
          if (weekCap == null) {
            wpOnlines = wcOnlines;
          } else {
            // Workplace hours convert without division: 40 hours gives 144,000,000 ms.
            wpOnlines = WpCalUtils.createDefaultCalendarTemplate((long) (weekCap * 3_600_000), wp.getName());
          }
          List<TimeSpan> offlines = WpCalUtils.onlinesToOfflines(wpOnlines, from, to);
          // Workcenter timetables are found through the workplace's first non-internal capability,
          // its workcenter name.
          applyTimetable(offlines, wcTimetables.get(getWorkcenterName(wp)), island.getName(), n);
          applyTimetable(offlines, wpTimetables.get(wp.getName()), wp.getName(), 1);
          for (TimeSpan o : offlines) {
            superplan.addOffline(new OfflineActivity(o.getStart(), o.getEnd(), wp));
          }
        }
      }
    }

    /**
     * Each positive stock quantity becomes a store activity 7 days before fixation; negative
     * quantities are logged and zero is ignored.
     */
    private void importStock() throws IOException {
      long stockTime = fixationTime.minus(STOCK_OFFSET_DAYS, ChronoUnit.DAYS).toEpochMilli();
      Plan plan = superplan.getPlan();
      for (MatprodStock ms : loader.load(MatprodStock.class)) {
        Material m = conf.getMatprod(ms.matprod);
        if (m == null) {
          errLog.add(2, "stock.unknown_matprod",
                  "material", ms.matprod);
          continue;
        }
        if (ms.qty < 0.0) {
          errLog.add(2, "stock.illegal_qty",
                  "material", ms.matprod, "qty", ms.qty);
          continue;
        }
        if (ms.qty > 1e-7) {
          plan.addActivity(new ExternalStoreActivity(stockTime, m, ms.qty));
        }
      }
    }

    /**
     * Adds completed quantities to each GAR's out-of-plan quantity and material, clamped to
     * 0..requested: requested 50, already 45 and completed 10 give 50. Unknown orders or
     * operations are logged.
     */
    void importCompleted() throws IOException {
      for (OperationCompleted oc : loader.load(OperationCompleted.class)) {
        GeneralizedOrderRequest gor = superplan.getGor(oc.orderName);
        if (gor == null) {
          errLog.add(1, "completed.unknown_mo",
                  "mo", oc.orderName);
          continue;
        }
        // GARs are found by the operation number as text, the action name.
        GeneralizedActionRequest gar = gor.getGar("" + oc.operationNo);
        if (gar == null) {
          errLog.add(1, "completed.unknown_op",
                  "mo", oc.orderName, "operation", oc.operationNo);
          continue;
        }

        // round completed qty down to the 0.01 granularity
        oc.completed = MathUtils.roundQtyWrtGranularityDown(oc.completed, 0.01);
        double newOop = gar.getOutOfPlanQty() + oc.completed;
        newOop = MathUtils.clamp(newOop, 0.0, gar.getRequestedQty());
        gar.setOutOfPlanMat(newOop);
        gar.setOutOfPlanQty(newOop);
      }
    }

    /**
     * A gar id must split into exactly two parts, order and operation.
     */
    private Optional<Propertized> getTarget(String effName, String id) {
      switch (effName) {
        case "gor":
          return Optional.ofNullable(superplan.getGor(id));
        case "cr":
          return Optional.ofNullable(superplan.getCustomerRequest(id));
        case "sr":
          return Optional.ofNullable(superplan.getSupplyRequest(id));
        case "gar":
          String[] parts = PROPERTY_ID_SEP.split(id, -1);
          if (parts.length == 2) {
            GeneralizedOrderRequest gor = superplan.getGor(parts[0]);
            if (gor == null) {
              return Optional.empty();
            }
            GeneralizedActionRequest gar = gor.getGar(parts[1]);
            return Optional.ofNullable(gar);
          }
          return Optional.empty();
      }
      throw new IllegalStateException("Unsupported effectivity " + effName);
    }

    // {{{ weakFixation import

    /**
     * Appends {@code key}'s value escaped with JSON escape characters.
     *
     * @param sb  Target builder.
     * @param key Source string.
     */
    @VisibleForTesting
    void appendJsonString(StringBuilder sb, String key) {
      sb.append('\"');
      for (int i = 0, len = key.length(); i < len; i++) {
        char ch = key.charAt(i);
        if (ch < 0x20) {
          sb.append(String.format("\\u%04x", (int) ch));
        } else {
          if (ch == '\\' || ch == '"') {
            sb.append('\\');
          }
          sb.append(ch);
        }
      }
      sb.append('\"');
    }

    /**
     * Returns {@code true} if {@code str2Map} is {@code null} or if its key set is a superset of {@code str1Map}'s one.
     *
     * @param str1Map Map associated with operation having lower operation number.
     * @param str2Map Map associated with operation having higher operation number.
     * @return {@code true} if it is possible to fix both operations within the workplace.
     */
    private boolean canFixFollowInSameWpRouting(Map<String, Integer> str1Map, Map<String, Integer> str2Map) {
      // E.g. first fixed to WP1 and WP2 and second only to WP1 gives false; an unfixed second
      // always fits, while a fixed second after an unfixed first does not.
      if (str2Map == null) {
        return true;
      } else {
        if (str1Map == null) {
          return false;
        } else {
          return str2Map.keySet().containsAll(str1Map.keySet());
        }
      }
    }

    /**
     * For every order with fixations, walks each GAR's same-workplace successor; when the
     * successor's fixation does not fit its predecessor's, the successor's fixation is dropped and
     * logged. Checks run in GAR order, so a dropped successor then counts as unfixed for its own
     * successor.
     */
    private void removeWeakFixationConflicts(Map<GeneralizedActionRequest, Map<String, Integer>> fixations) {
      PropertyDefinition sameWpSuccPd = conf.getPropertyDefinition(Action.class, ShopConfImport.SAME_WP_SUCC);
      Preconditions.checkNotNull(sameWpSuccPd);
      Set<GeneralizedOrderRequest> gors = new IdentityHashSet<>();
      for (GeneralizedActionRequest gar : fixations.keySet()) {
        // An identity set keeps each order object once.
        gors.add((GeneralizedOrderRequest) gar.getParent());
      }
      for (GeneralizedOrderRequest gor : gors) {
        for (GeneralizedActionRequest gar1 : gor.getGars()) {
          GeneralizedActionRequest gar2;
          String sameWpActionName = (String) gar1.getAction().getProperty(sameWpSuccPd);
          if (sameWpActionName != null && (gar2 = gor.getGar(sameWpActionName)) != null) {
            Map<String, Integer> gar1Fix = fixations.get(gar1);
            Map<String, Integer> gar2Fix = fixations.get(gar2);
            if (!canFixFollowInSameWpRouting(gar1Fix, gar2Fix)) {
              fixations.remove(gar2);
              errLog.add(1, "weak_fixation.routing_same_wp_conflict",
                      "mo", gor.getId(),
                      "op1", gar1.getAction().getName(),
                      "op2", gar2.getAction().getName());
            }
          }
        }
      }
    }

    /**
     * Collects weak fixations per GAR as workplace to fixation order. A row with no operation
     * applies to every GAR of the order under the empty workplace name and skips the workplace
     * checks; otherwise the workplace must exist and have the operation's capability. After
     * conflicts are removed, each GAR gets a JSON object such as {"WP1":3,"WP2":5} as its weakFix
     * property.
     */
    void importWeakFixation() throws IOException {
      Set<Triple<String, Integer, String>> knownKeys = Sets.newHashSet(); // mo, op, wp
      Map<GeneralizedActionRequest, Map<String, Integer>> fixations = new IdentityHashMap<>(); // gar -> workplace -> order

      for (WeakFixation wf : loader.load(WeakFixation.class)) {
        GeneralizedOrderRequest gor = superplan.getGor(wf.orderName);

        if (gor == null) {
          errLog.add(1, "weak_fixation.unknown_order",
                  "mo", wf.orderName);
          continue;
        }
        // Checked before the operation is resolved, so a repeated key is dropped even when its
        // operation is unknown.
        if (!knownKeys.add(Triple.create(wf.orderName, wf.operationNo, wf.workplaceName))) {
          errLog.add(1, "weak_fixation.duplicate_key",
                  "mo", wf.orderName,
                  "op", wf.operationNo,
                  "wp", wf.workplaceName);
          continue;
        }
        List<GeneralizedActionRequest> gars;
        if (wf.operationNo == null) {
          gars = gor.getGars();
          wf.workplaceName = "";
        } else {
          GeneralizedActionRequest gar = gor.getGar("" + wf.operationNo);
          if (gar == null) {
            errLog.add(1, "weak_fixation.unknown_op",
                    "mo", wf.orderName,
                    "op", wf.operationNo);
            continue;
          }
          gars = Collections.singletonList(gar);
        }
        if (!Strings.isNullOrEmpty(wf.workplaceName)) {
          Workplace wp = conf.getWorkplace(wf.workplaceName);
          if (wp == null) {
            errLog.add(1, "weak_fixation.unknown_workplace",
                    "mo", wf.orderName,
                    "op", wf.operationNo,
                    "wp", wf.workplaceName);
            continue;
          }
          String cap = gars.get(0).getAction().getCapabilityReq();
          if (!wp.hasCapability(cap)) {
            errLog.add(1, "weak_fixation.invalid_workplace",
                    "mo", wf.orderName,
                    "op", wf.operationNo,
                    "wp", wf.workplaceName);
            continue;
          }
        }

        for (GeneralizedActionRequest gar : gars) {
          Map<String, Integer> garFixations = fixations.computeIfAbsent(gar, x -> new HashMap<>());
          garFixations.put(wf.workplaceName, wf.fixationOrder);
        }
      }

      removeWeakFixationConflicts(fixations);
      // weakFix must be defined; checkState throws IllegalStateException otherwise.
      PropertyDefinition wfPd = conf.getPropertyDefinition(GeneralizedActionRequest.class, "weakFix");
      Preconditions.checkState(wfPd != null, "weakFix property is not defined");
      fixations.forEach((gar, garFixation) -> {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        garFixation.forEach((wp, order) -> {
          appendJsonString(sb, wp);
          sb.append(':');
          sb.append(order.toString());
          sb.append(',');
        });
        // delete the last comma
        if (sb.length() > 1) {
          sb.setLength(sb.length() - 1);
        }
        // With no entries the length check keeps the opening brace, giving {}.
        sb.append('}');
        gar.setProperty(wfPd, sb.toString());
      });

    }
    // }}}

    // {{{ SecondaryResourcesTimetable import
    void importSecondaryResourcesTimetable() throws IOException {
      // Each row becomes a store activity changing the resource's quantity at the row's time;
      // unknown resource names are logged.
      for(SecondaryResourcesTimetable record : loader.load(SecondaryResourcesTimetable.class)){
        // Only products are renamed by the importer, so resources are looked up by their original names.
        Material matprod = superplan.getShopConf().getMatprod(record.resourceName);
        if(matprod == null) {
          errLog.add(1, "secondary_resources_timetable.unknown_resource_name",
                  "resourceName", record.resourceName);
          continue;
        }
        ExternalStoreActivity esa = new ExternalStoreActivity(record.time, matprod,
                record.qtyChange, "SecondaryResourceTimetable");
        superplan.getPlan().addActivity(esa);
      }
    }

    // }}}

    @Override
    public Superplan call() throws Exception {
      // Requests come first, then cooperation supplies and orders; completed quantities, GAR and
      // GOR properties need the orders, and weak fixation needs GARs plus the same-workplace
      // successor property from the configuration.
      checkInterrupted();
      importCrs();
      checkInterrupted();
      importSrs();
      checkInterrupted();
      addCooperationSrs();
      checkInterrupted();
      importGors();
      checkInterrupted();
      importCalendars();
      checkInterrupted();
      importCompleted();
      checkInterrupted();
      loadProperties(conf, effectivities, this::getTarget);
      checkInterrupted();
      importStock();
      checkInterrupted();
      importWeakFixation();
      checkInterrupted();
      importSecondaryResourcesTimetable();
      checkInterrupted();
      // The fixation date is set last, once all data is in.
      superplan.setFixationDate(fixationTime.toEpochMilli());
      return superplan;
    }
  }

  /**
   * Constructs a new data importer.
   *
   * @param loader       Tabular data loader.
   * @param errLog       Error log for import problems.
   * @param fixationTime Fixation time of the plan.
   */
  public DataSrcImporter(@Nonnull TabularLoader loader,
                         @Nonnull ErrorLog errLog,
                         @Nonnull Instant fixationTime) {
    // Only the importer-wide maps are created here; the addressed product sets come from
    // loadAddrProducts, so createShopConfiguration must run before either import.
    this.loader = loader;
    this.errLog = errLog;
    this.fixationTime = fixationTime;
    gorReqQties = Maps.newHashMap();
    gorActions = Maps.newHashMap();
    coopSrNames = Sets.newHashSet();
    coopReturnInfos = Maps.newHashMap();
    sortActiongrams = false;
    planningParameters = Maps.newHashMap();
  }


  /**
   * Checks if thread has not been interrupted (and throws {@link InterruptedException}.
   *
   * @throws InterruptedException when thread is interrupted.
   */
  private void checkInterrupted() throws InterruptedException {
    // Thread.interrupted() also clears the flag before the exception is thrown.
    if(Thread.interrupted()) {
      throw new InterruptedException();
    }
  }

  /**
   * Resets the maps shared with the superplan phase, then loads addressed products, cooperation
   * returns and planning parameters, which both imports read, before running the shop import.
   */
  @VisibleForTesting
  ShopConfiguration createShopConfiguration() throws Exception {
    gorActions.clear();
    coopReturnInfos.clear();
    coopSrNames.clear();
    loadAddrProducts();
    loadCooperationReturns();
    loadPlanningParameters();
    return new ShopConfImport().call();
  }

  /**
   * A later row with the same name overwrites an earlier one, and the map is kept across calls.
   */
  private void loadPlanningParameters() throws IOException {
    for(Parameter param : loader.load(Parameter.class)) {
      planningParameters.put(param.name, param.value);
    }
  }

  /**
   * Returns the field itself, so callers see later loads.
   */
  public Map<String, String> getPlanningParameters(){
    return planningParameters;
  }

  /**
   * Each call rebuilds the configuration from the tables; it stays reachable through the returned
   * superplan.
   */
  public Superplan createEmptySuperplan() throws Exception {
    return new SuperplanImport(createShopConfiguration()).call();
  }

  /**
   * Returns non-null error log provided in constructor.
   */
  @Nonnull
  public ErrorLog getErrLog() {
    return errLog;
  }
}
