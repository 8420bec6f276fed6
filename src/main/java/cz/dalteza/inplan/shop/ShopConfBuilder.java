package cz.dalteza.inplan.shop;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.util.Triple;
import cz.dalteza.inplan.util.errlog.ErrorLog;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a {@link ShopConfiguration} from workplaces, materials, products, their actions, BOMs and producing
 * entries.
 *
 * Invalid data is reported to the error log and skipped. {@link #build()} throws {@link MaterialCycleException}
 * if material or producing cycles are found and the cycle mode does not permit them.
 */
public class ShopConfBuilder {

  /**
   * Call order matters. Property definitions come before materials, and workplaces or workcenters
   * before actions, because of the capability check. Materials also come before actions, actions
   * before their local alternatives, and all of these before sortActiongrams and the BOM, ALT and
   * producing entries.
   */
  private static final Logger log = LoggerFactory.getLogger(ShopConfBuilder.class);

  /** do you want to permit material cycles? */
  public enum CycleMode {
    /** No cycle checks; products in material cycles are kept. */
    NO_CHECKS,
    /** Products that are part of a material cycle are skipped with a warning. */
    BREAK_LOOPS,
    /** Fail on material cycles and on producing cycles grouped by action. */
    CHECK_ACTION,
    /** Fail on material cycles and on producing cycles grouped by product. */
    CHECK_PRODUCT
  }

  /** Which action to use when no action name is given. */
  private enum DefaultAction {
    FIRST, LAST;
  }

  private final Set<String> capabilities;
  private final Set<String> workcenterNames; // to check workcenter names
  private final Map<String, Workplace> workplaces;
  private final Map<String, Material> materials;
  private final Map<String, CbProduct> products;
  private final Map<Class<? extends Propertized>, PropertyDefinitions> propdefs;
  private final Map<String, RebuildType> rebuildTypes;
  private final Multimap<String, RebuildType> rebuildTypesCapmap; // capability -> rebuild types
  private final Material.Builder matBob;

  private final CycleMode cycleMode;
  private final ErrorLog errLog;

  /**
   * Example: ("W", 1) gives ["W"]; ("W", 3) gives ["W:1", "W:2", "W:3"]. getWorkcenterName maps
   * these back to "W". A units value below 1 gives an empty list.
   */
  public static Iterable<String> workplaceNames(String workcenterName, int units) {
    List<String> res;
    if (units == 1) {
      res = Collections.singletonList(workcenterName);
    } else {
      res = Lists.newArrayListWithCapacity(units);
      for (int i = 1; i <= units; i ++) {
        res.add(workcenterName + ":" + i);
      }
    }
    return res;
  }


  /**
   * Constructs the builder you use to finally produce a (hopefully consistent) shop configuration. Do prepare
   * error log so that there is a chance as to what to find out about the errors you (certainly) made.
   *
   * @param cycleMode what kind of product/material cycles do you permit?
   * @param errLog non-null error log.
   */
  public ShopConfBuilder(CycleMode cycleMode, @Nonnull ErrorLog errLog) {
    this.cycleMode = checkNotNull(cycleMode, "cycleMode");
    this.errLog = checkNotNull(errLog, "errLog");
    this.workplaces = Maps.newLinkedHashMap();
    this.capabilities = Sets.newHashSet();
    this.workcenterNames = Sets.newHashSet();
    this.materials = Maps.newHashMap();
    this.products = Maps.newHashMap();
    this.propdefs = Maps.newLinkedHashMap();
    this.rebuildTypes = Maps.newHashMap();
    this.rebuildTypesCapmap = HashMultimap.create();
    this.matBob = Material.newBuilder();
  }

  /** Strips the numeric ":n" unit suffix from a workplace name, giving the workcenter name. */
  public static String getWorkcenterName(String workplaceName) {
    checkNotNull(workplaceName);
    // Only the last ':' counts. Example: "W:2" gives "W", "a:b:3" gives "a:b", and "W:x" and "W:"
    // stay unchanged. parseInt accepts a sign, so "W:-1" also gives "W".
    int pos = workplaceName.lastIndexOf(':');
    String wcName;
    if (pos >= 0) {
      try {
        Integer.parseInt(workplaceName.substring(pos + 1, workplaceName.length()));
        wcName = workplaceName.substring(0, pos);
      } catch (Exception e) {
        wcName = workplaceName; // suffix after ':' is not a unit number
      }
    } else {
      wcName = workplaceName;
    }
    return wcName;
  }

  /**
   * Finds the action with given name in the list of actions of an alternative.
   *
   * @param ag list of actions, each a map of local alternative name to action
   * @param name name to search for, null to use {@code defaultAction}.
   * @param defaultAction what to return if action name is null.
   * @return map of local alternative names to actions of the found action, null if not found.
   */
  @Nullable
  private static Map<String, CbAction> getActionWithName(@Nonnull List<Map<String, CbAction>> ag,
      @Nullable String name, @Nonnull DefaultAction defaultAction) {
    // With a null name and an empty list, get() throws IndexOutOfBoundsException. Callers either
    // check that ag is non-empty first or pass a non-null name.
    if (name == null) {
      switch (defaultAction) {
        case FIRST: return ag.get(0);
        case LAST: return ag.get(ag.size() - 1);
      }
    }
    // Master actions are stored under "*". The first match in list order wins, so if names are
    // duplicated the earliest action is returned.
    for (Map<String, CbAction> action: ag) {
      if (name.equals(action.get("*").name)) {
        return action;
      }
    }
    return null;
  }

  /** Call this for all property definitions that you have. */
  public void addPropertyDefinitions(Collection<PropertyDefinition> propdefs) {
    checkNotNull(propdefs);
    this.propdefs.putAll(PropertyDefinitions.splitPropertyDefinitions(propdefs, true));
  }

  /** Adds a workplace with given capabilities. */
  public void addWorkplace(String name, Set<String> capabilities, String description) {
    checkNotNull(name);
    checkNotNull(capabilities);

    for (String capability: capabilities) {
      checkNotNull(capability);
      this.capabilities.add(capability);
    }

    Workplace.Builder bob = new Workplace.Builder();
    bob.setName(name);
    bob.addCapabilities(capabilities);
    if (description != null) {
      bob.setDescription(description);
    }
    for (String capability: capabilities) {
      // rebuildTypesCapmap is filled only by getRebuildType during build(), so this normally adds
      // nothing. rebuildWorkplaces() adds the types again at that point.
      bob.addRebuildTypes(rebuildTypesCapmap.get(capability));
    }

    Workplace wp = bob.build();
    // A duplicate name replaces the earlier workplace, and LinkedHashMap keeps the original
    // position. The capabilities stay registered either way.
    if (workplaces.put(name, wp) != null) {
      log.warn("Duplicate workplace name {}", name);
      errLog.add(-1, "workplace.duplicate", "workplace", name);
    }
  }

  public void addWorkcenter(String name, String capability, String description, int units) {
    checkArgument(units >= 1, "units => 1, %s", units);
    checkNotNull(capability, "capability");
    checkNotNull(name, "name");
    // A duplicate workcenter adds none of its workplaces. Workplace names can still clash with
    // other workcenters or with workplaces added directly, and addWorkplace reports those.
    if (!workcenterNames.add(name)) {
      log.warn("Duplicate workcenter name {}", name);
      errLog.add(-1, "workcenter.duplicate", "workcenter", name);
      return;
    }
    Set<String> wcCaps = Collections.singleton(capability);
    for (String wpName: workplaceNames(name, units)) {
      addWorkplace(wpName, wcCaps, description);
    }
  }

  /** adds a material definition. Called exactly once for every material. */
  public void addMaterial(String name, String description, long materialHorizon, Double safetyStock, Double minBatch, Double maxBatch,
      long aggHorizon, boolean constant, boolean consumed) {
    checkNotNull(name);
    // The builder is shared across calls, and reset() keeps values of the previous material from
    // leaking in.
    matBob.reset();
    matBob.setName(name);
    if (description != null) {
      matBob.setDescription(description);
    }
    // A negative horizon, null or non-positive batches and safety stock, and an aggHorizon of 0
    // leave the builder defaults in place.
    if (materialHorizon >= 0) {
      matBob.setMaterialHorizon(materialHorizon);
    }
    if (minBatch != null && minBatch > 0) {
      matBob.setMinBatch(minBatch);
    }
    if (maxBatch != null && maxBatch > 0) {
      matBob.setMaxBatch(maxBatch);
    }
    if (aggHorizon != 0) {
      matBob.setAggregationHorizon(aggHorizon);
    }
    if (safetyStock != null && safetyStock > 0) {
      matBob.setSafetyStock(safetyStock);
    }
    matBob.setConstant(constant);
    matBob.setConsumed(consumed);
    Material mat = matBob.build();
    // Material properties are set here, not in build(), so addPropertyDefinitions must come first
    // for materials to see the definitions.
    mat.setProperties(null, propdefs.get(Material.class));
    // A duplicate replaces the earlier material, so the latest call wins.
    if (materials.put(name, mat) != null) {
      log.warn("Duplicate material name {}", name);
      errLog.add(-1, "material.duplicate", "material", name);
    }
  }

  public void addProduct(String name, String description, long horizon, Double safetyStock, Double minBatch,
      Double maxBatch, long aggHorizon) {
    checkNotNull(name);
    // addAction creates products implicitly, so calling addProduct after addAction for the same
    // name is also reported as a duplicate. The existing CbProduct is updated either way.
    if (products.containsKey(name)) {
      log.warn("Duplicate product name {}", name);
      errLog.add(-1, "product.duplicate", "product", name);
    }

    CbProduct p = productForName(name);
    // Description, horizon and aggHorizon are always overwritten, negative values included.
    // Batches and safety stock are set only when positive, so a later null keeps an earlier value.
    p.description = description;
    p.horizon = horizon;
    if (safetyStock != null && safetyStock > 0) {
      p.safetyStock = safetyStock;
    }
    if (minBatch != null && minBatch > 0) {
      p.minBatch = minBatch;
    }
    if (maxBatch != null && maxBatch > 0) {
      p.maxBatch = maxBatch;
    }
    p.aggHorizon = aggHorizon;
  }

  /** Indication that a material represents a product, tool or material */
  public enum MatprodType {PRODUCT, MATERIAL, TOOL}

  /** @return type of the material, tool or product with given name, or {@link Optional#empty()} if the
   * name is unknown */
  @Nonnull
  public Optional<MatprodType> getMatprodType(String name) {
    // Materials are checked first, so a name defined as both material and product counts as a
    // material or tool. Non-consumed materials are tools.
    Material m = materials.get(name);
    if (m != null) {
      if (m.isConsumed()) {
        return Optional.of(MatprodType.MATERIAL);
      } else {
        return Optional.of(MatprodType.TOOL);
      }
    }
    if (products.containsKey(name)) {
      return Optional.of(MatprodType.PRODUCT);
    }
    return Optional.empty();
  }

  /**
   * Find an existing {@link CbProduct} with the right name or create a new one and insert it into
   * {@link #products}.
   */
  private CbProduct productForName(String name) {
    CbProduct product = this.products.get(name);
    if (product == null) {
      product = new CbProduct(name);
      this.products.put(name, product);
    }
    return product;
  }

  /**
   * Adds a master action to the end of given alternative of a product. Local alternatives of the action
   * are added using {@link #addAlternativeAction}.
   *
   * @param productName name of the produced product
   * @param alternative name of the alternative
   * @param name name of the action within one alternative
   * @param description description of the action
   * @param capability capability name (for now, only one)
   * @param unitTime time needed to produce one unit
   * @param rebuildTime time for rebuild
   * @param minTimeBefore minimum time before this action, added to minTimeAfter of the previous action
   * @param minTimeAfter minimum time between this and the next action.
   * @param granularity granularity of planning
   * @param divisibility divisibility of the action
   * @param transferBatch transfer batch size
   * @param producingBatch batch size at which you produce the product
   */
  public void addAction(String productName, String alternative, String name, String description,
      String capability, long unitTime, long rebuildTime, long minTimeBefore, long minTimeAfter,
      double granularity, Action.Divisibility divisibility, double transferBatch, double producingBatch) {
    checkNotNull(productName);
    checkNotNull(alternative);
    checkNotNull(name);
    checkNotNull(capability);
    // This check only sees materials added so far, and the capability check below only sees
    // workplaces added so far.
    if (materials.containsKey(productName)) {
      log.warn("Skipping {} {} {} because {} was specified as material", productName, alternative, name, productName);
      errLog.add(-1, "action.product_declared_as_material", "product", productName,
          "alternative", alternative, "action", name);
      return;
    }
    if (!capabilities.contains(capability)) {
      log.warn("Skipping {} {} {} because it requires unknown capability {}.", productName, alternative, name, capability);
      errLog.add(-1, "action.unknown_capability", "product", productName, "alternative", alternative,
          "action", name, "capability", capability);
      return;
    }

    CbAction a = new CbAction(name);
    a.description = description;
    a.capability = capability;
    a.unitTime = unitTime;
    a.rebuildTime = rebuildTime;
    a.minTimeBefore = minTimeBefore;
    a.minTimeAfter = minTimeAfter;
    a.granularity = granularity;
    a.divisibility = divisibility;
    a.transferBatch = transferBatch;
    a.producingBatch = producingBatch;
    HashMap<String, CbAction> act = Maps.newHashMap();
    // The master action is stored under the local alternative name "*". Its alternatives are later
    // added to this same map.
    act.put(a.localAltName, a);
    // Appended at the end. The list order decides the default first and last action until
    // sortActiongrams reorders it.
    productForName(productName).actiongramForName(alternative).add(act);
  }

  /**
   * Adds a local alternative for an action
   *
   * @param productName name of the produced product
   * @param alternative name of the alternative
   * @param name 'name' of the master action
   * @param localAltName local alternative name
   * @param description description of the action
   * @param capability capability name (for now, only one)
   * @param unitTime time needed to produce one unit
   * @param rebuildTime time for rebuild
   * @param minTimeBefore minimum time before this action, added to minTimeAfter of the previous action
   * @param granularity granularity of planning
   * @param divisibility divisibility of the action
   * @param transferBatch transfer batch size
   * @param producingBatch batch size at which you produce the product
   */
  public void addAlternativeAction(String productName, String alternative, String name, String localAltName,
      String description, String capability, long unitTime, long rebuildTime,
      long minTimeBefore, double granularity, Action.Divisibility divisibility, double transferBatch,
      double producingBatch) {
    checkNotNull(productName);
    checkNotNull(alternative);
    checkNotNull(name);
    checkNotNull(capability);
    if (materials.containsKey(productName)) {
      log.warn("Skipping {} {} {} because {} was specified as material", productName, alternative, name, productName);
      errLog.add(-1, "alt_action.product_declared_as_material", "product", productName,
          "alternative", alternative, "action", name, "la", localAltName);
      return;
    }
    if (!capabilities.contains(capability)) {
      log.warn("Skipping {} {} {} because it requires unknown capability {}.", productName, alternative, name, capability);
      errLog.add(-1, "alt_action.unknown_capability", "product", productName, "alternative",
          alternative, "action", name, "la", localAltName, "capability", capability);
      return;
    }
    // Alternatives get no minTimeAfter, and they start with empty BOM and producing maps. Entries
    // added before this call do not reach them.
    CbAction a = new CbAction(name, localAltName);
    a.description = description;
    a.capability = capability;
    a.unitTime = unitTime;
    a.rebuildTime = rebuildTime;
    a.minTimeBefore = minTimeBefore;
    a.granularity = granularity;
    a.divisibility = divisibility;
    a.transferBatch = transferBatch;
    a.producingBatch = producingBatch;

    List<Map<String, CbAction>> ag = productForName(productName).actiongrams.get(alternative); // all for this productName/alternative combo
    if (ag == null) {
      log.warn("Skipping {} {} {} {} because of non-existent alternative.", productName, alternative, name, localAltName);
      errLog.add(-1, "alt_action.unknown_alt", "product", productName, "alternative", alternative,
          "action", name, "la", localAltName);
      return;
    }
    // Before sortActiongrams, if master names are duplicated, the first matching action receives
    // the alternative.
    Map<String, CbAction> act = getActionWithName(ag, name, DefaultAction.LAST);
    if (ag.isEmpty() || act == null) {
      // defaultAction doesn't matter above, the name is non-null
      log.warn("Skipping {} {} {} {} because there is no matching master action.", productName, alternative, name,
          localAltName);
      errLog.add(-1, "alt_action.unknown_main_action", "product", productName, "alternative", alternative,
          "action", name, "la", localAltName);
      return;
    } else if (act.containsKey(a.localAltName)) {
      log.warn("Skipping {} {} {} {} because of conflicting local alternative name.", productName, alternative, name,
          localAltName);
      errLog.add(-1, "alt_action.duplicate_la", "product", productName, "alternative", alternative, "action", name,
          "la", localAltName);
      return;
    }

    act.put(a.localAltName, a);
  }

  /** Sorts actions of all actiongrams numerically by action name. Action names must be integers. */
  public void sortActiongrams() {
    // Call before addBom, addAltMat, addAltTool and addProducing. Their default first or last
    // action, and the implicit output of the last action in build(), depend on this order.
    for (CbProduct cbP: products.values()) {
      for (Map.Entry<String, List<Map<String, CbAction>>> entry: cbP.actiongrams.entrySet()) {
        String agName = entry.getKey();
        List<Map<String, CbAction>> actiongram = entry.getValue();
        // A non-integer name makes parseInt throw NumberFormatException, and it is not caught.
        // List.sort is stable, so equal names keep their order and end up next to each other,
        // which the duplicate check below relies on. Example: "10", "2", "10" becomes "2", "10",
        // "10".
        actiongram.sort((o1, o2) -> {
          int actNo1 = Integer.parseInt(o1.get("*").name);
          int actNo2 = Integer.parseInt(o2.get("*").name);
          return Integer.compare(actNo1, actNo2);
        });

        // check for duplicates and issue a warning
        {
          List<String> duplicateNames = Lists.newArrayList();
          for (int i = 1; i < actiongram.size(); i ++) {
            String name1 = actiongram.get(i - 1).get("*").name;
            String name2 = actiongram.get(i).get("*").name;
            // contains() keeps a name listed once even when it occurs three or more times.
            if (name1.equals(name2) && !duplicateNames.contains(name1)) {
              duplicateNames.add(name1);
            }
          }
          if (!duplicateNames.isEmpty()) {
            String dups = Joiner.on(", ").join(duplicateNames);
            log.warn("Product {}/{} has duplicate action names: {}", cbP.name, agName, dups);
            errLog.add(-1, "action.duplicate_name", "product", cbP.name, "alternative", agName, "actions", dups);
          }
        }
      }
    }
  }

  /**
   * Adds an entry in the BOM to one action of a product.
   *
   * @param productName name of the product for which you are adding the BOM.
   * @param alternativeName name of alternative for which you are adding the BOM or "" if you are adding for all
   * alternatives.
   * @param operationName operation within the alternative to which you are adding the BOM record,
   * <b>null</b> for the first action of given product/alternative.
   * @param materialName name of the material
   * @param qty quantity for a single action
   * @param batch batch size of the ingredient
   */
  @ParametersAreNonnullByDefault
  public void addBom(String productName, String alternativeName, @Nullable String operationName,
      String materialName, double qty, double batch) {
    checkNotNull(productName);
    checkNotNull(alternativeName);
    checkNotNull(materialName);
    CbProduct product = products.get(productName);
    if (product != null) {
      // Entries go into every local alternative that exists now. Alternatives added later start
      // without them.
      if (product.actiongrams.size() > 0) {
        // "" writes entries marked general into every alternative. A named alternative writes
        // entries not marked general.
        if ("".equals(alternativeName)) {
          for (Map.Entry<String, List<Map<String, CbAction>>> agEntry : product.actiongrams.entrySet()) {
            String agName = agEntry.getKey();
            List<Map<String, CbAction>> ag = agEntry.getValue();
            addBomHelper(agName, operationName, materialName, qty, batch, productName, true, ag);
          }
        } else {
          List<Map<String, CbAction>> ag = product.actiongrams.get(alternativeName);
          addBomHelper(alternativeName, operationName, materialName, qty, batch, productName, false, ag);
        }
      } else {
        log.warn("Product {} has no operations and is referenced from BOM.", productName);
        errLog.add(-1, "bom.product_no_alternative", "product", productName);
      }
    } else {
      log.warn("Unknown product {} referenced from BOM.", productName);
      errLog.add(-1, "bom.unknown_product", "product", productName);
    }
  }

  /**
   * Helper for {@link #addBom}
   *
   * @param alternativeName name of the alternative that we are writing in.
   * @param operationName operation name ({@link #addBom}).
   * @param materialName material name to add. Reports an error if the material does not exist.
   * @param qty quantity ({@link #addBom})
   * @param batch batch ({@link #addBom})
   * @param productName product name (for error message)
   * @param general whether you are writing in for all alternatives
   * @param ag actions of the alternative, null if the alternative does not exist
   */
  private void addBomHelper(String alternativeName, @Nullable String operationName, String materialName,
      double qty, double batch, String productName, boolean general, List<Map<String, CbAction>> ag) {
    if (ag != null) {
      if (ag.size() > 0) {
        // A null operation means the first action.
        Map<String, CbAction> actions = getActionWithName(ag, operationName, DefaultAction.FIRST);
        if (actions != null) {
          for(CbAction action : actions.values()) {
            Map<String, CbAction.BomEntry> bom = null;
            Optional<MatprodType> type = getMatprodType(materialName);
            if (!type.isPresent()) {
              log.warn("BOM entry for material {}, operation {}, alternative {}, product {} refers to an unknown material.",
                  materialName, operationName, alternativeName, productName);
              errLog.add(-1, "bom.unknown_matprod", "material", materialName, "action", operationName,
                  "alternative", alternativeName, "product", productName);
              continue;
            }

            switch (type.get()) {
              case PRODUCT:
                bom = action.bomProds;
                break;
              case MATERIAL:
                bom = action.bomMats;
                break;
              case TOOL:
                bom = action.bomTools;
                break;
            }

            CbAction.BomEntry prevEntry = bom.get(materialName);
            if (prevEntry == null) {
              bom.put(materialName, new CbAction.BomEntry(qty, batch, general));
            } else {
              // Kinds differ: a specific entry replaces a general one, and a general entry after a
              // specific one is ignored. Both cases are reported.
              if (general ^ prevEntry.general) {
                if (!general) {
                  bom.put(materialName, new CbAction.BomEntry(qty, batch, false));
                }
                log.warn("BOM entry for material {}, alternative {}, product {} overrides an entry for all alternatives of this product for this material.",
                    materialName, alternativeName, productName);
                errLog.add(0, "bom.suspicious_override", "material", materialName,
                    "alternative", alternativeName, "product", productName);
              } else {
                // Same kind: quantities add up and the newer batch wins. Example: 2 and then 3 of
                // M gives 5.
                bom.put(materialName, new CbAction.BomEntry(prevEntry.qty + qty, batch, general));
              }
            }
          }
        } else {
          log.error("Product {}, alternative {} has no action {} but it is referenced from BOM", productName,
              alternativeName, operationName);
          errLog.add(-1, "bom.unknown_action", "product", productName, "alternative", alternativeName,
              "action", operationName);
        }
      } else {
        log.warn("Product {} has an empty alternative {} and is referenced from BOM.", productName, alternativeName);
        errLog.add(-1, "bom.product_has_empty_alt", "product", productName, "alternative", alternativeName);
      }
    } else {
      log.warn("Unknown actiongram {} of product {} is referenced from BOM.", alternativeName, productName);
      errLog.add(-1, "bom.unknown_alternative", "product", productName, "alternative", alternativeName);
    }
  }

  /**
   * Adds custom material entries (or clears them) for a local alternative of an action.
   * The first call replaces the materials inherited from the BOM. If materialName is null, the local alternative
   * will have no materials.
   *
   * @param productName name of product
   * @param alternativeName name of the actiongram within the product, "" for all
   * @param operationName name of the operation within the actiongram, null for the first one
   * @param localAltName name of the local alternative that we are changing
   * @param materialName name of the new material for this local alternative or null to clear its materials
   * @param qty quantity
   * @param batch batch required for a single ALT-material
   */
  @ParametersAreNonnullByDefault
  public void addAltMat(String productName, String alternativeName, @Nullable String operationName,
      String localAltName, @Nullable String materialName, double qty, double batch) {
    checkNotNull(productName);
    checkNotNull(alternativeName);
    CbProduct product = products.get(productName);
    if (product != null) {
      if (product.actiongrams.size() > 0) {
        if ("".equals(alternativeName)) {
          for (Map.Entry<String, List<Map<String, CbAction>>> agEntry : product.actiongrams.entrySet()) {
            String agName = agEntry.getKey();
            List<Map<String, CbAction>> ag = agEntry.getValue();

            if (ag.size() > 0) {
              Map<String, CbAction> actions = getActionWithName(ag, operationName, DefaultAction.FIRST);
              if (actions != null) {
                CbAction action = actions.get(localAltName);
                if (action != null) {
                  if (!action.bomMatsLocal) {
                    action.bomMatsLocal = true;
                    // that clears the original non-local entry
                    action.bomMats.clear();
                  }
                  if (materialName == null) {
                    action.bomMats = null;
                  } else {
                    if (action.bomMats == null) {
                      log.error("Product {}, alternative {}, action {}, local alternative {} has specified material {} along with NULL entry",
                          product, alternativeName, operationName, localAltName, materialName);
                      errLog.add(-1, "alt_bom.suspicious_override", "product", product,
                          "alternative", alternativeName, "action", operationName, "la", localAltName,
                          "material", materialName);
                    } else {
                      // do like if the caller were addBom()
                      CbAction.BomEntry prevEntry = action.bomMats.get(materialName);
                      if (prevEntry == null) {
                        action.bomMats.put(materialName, new CbAction.BomEntry(qty, batch, true));
                      } else {
                        if (!prevEntry.general) {
                          log.warn("ALT_MATERIAL entry for material {}, alternative {}, product {} overrides"
                              + " an entry for all alternatives of this product for this material.",
                              materialName, alternativeName, productName);
                          errLog.add(-1, "alt_bom.suspicious_override", "material", materialName,
                              "product", product, "alternative", alternativeName, "action", operationName,
                              "la", localAltName);
                        } else {
                          log.error("Duplicate ALT_MATERIAL entry for material {} in alternative {} of product {}",
                              materialName, alternativeName, productName);
                          errLog.add(-1, "alt_bom.duplicate_material", "material", materialName,
                              "product", product, "alternative", alternativeName, "action", operationName,
                              "la", localAltName);
                        }
                      }
                    }
                  }
                } else {
                  log.error("Product {}, alternative {}, action {} has no local alternative {} but it is referenced from ALT_MATERIAL",
                      product, alternativeName, operationName, localAltName);
                  errLog.add(-1, "alt_bom.unknown_la", "product", product, "alternative", alternativeName,
                      "action", operationName, "la", localAltName);
                }
              } else {
                log.error("Product {}, alternative {} has no action {} but it is referenced from ALT_MATERIAL",
                    product, alternativeName, operationName);
                errLog.add(-1, "alt_bom.invalid_alternative", "product", productName, "alternative", alternativeName);
              }
            } else {
              log.warn("Product {} has an empty alternative {} and is referenced from ALT_MATERIAL.", productName, agName);
              errLog.add(-1, "alt_bom.unknown_alternative", "product", productName, "alternative", alternativeName);
            }
          }
        } else {
          List<Map<String, CbAction>> ag = product.actiongrams.get(alternativeName);
          if (ag != null) {
            if (ag.size() > 0) {
              Map<String, CbAction> actions = getActionWithName(ag, operationName, DefaultAction.FIRST);
              if (actions != null) {
                CbAction action = actions.get(localAltName);
                if (action != null) {
                  // The first ALT call for this local alternative drops the material entries
                  // inherited from addBom. Later calls add to the map that is now local.
                  if (!action.bomMatsLocal) {
                    action.bomMatsLocal = true;
                    // that clears the original non-local entry
                    action.bomMats.clear();
                  }
                  // A null clears the materials for good. Any later ALT material for this local
                  // alternative is reported and ignored, and normalizeBoms turns the null into an
                  // empty map.
                  if (materialName == null) {
                    action.bomMats = null;
                  } else if (action.bomMats == null) {
                    log.error("Product {}, alternative {}, action {}, local alternative {} has specified material {} along with NULL entry",
                        product, alternativeName, operationName, localAltName, materialName);
                    errLog.add(-1, "alt_bom.suspicious_override", "product", product,
                        "alternative", alternativeName, "action", operationName, "la", localAltName,
                        "material", materialName);
                  } else {
                    // do like if the caller were addBom()
                    CbAction.BomEntry prevEntry = action.bomMats.get(materialName);
                    // The map was emptied on the first ALT call, so its entries come from earlier
                    // ALT calls (stored with general set) or from later addBom calls. Material
                    // names are not checked here; buildActiongrams reports unknown ones.
                    if (prevEntry == null) {
                      action.bomMats.put(materialName, new CbAction.BomEntry(qty, batch, true)); // general=true: local entry
                    } else if (prevEntry.general) {
                      log.warn("ALT_MATERIAL entry for material {}, alternative {}, product {} overrides an entry for all alternatives of this product for this material.",
                          materialName, alternativeName, productName);
                      errLog.add(-1, "alt_bom.suspicious_override", "material", materialName,
                          "product", product, "alternative", alternativeName, "action", operationName,
                          "la", localAltName);
                      action.bomMats.put(materialName, new CbAction.BomEntry(qty, batch, true)); // general=true: local entry
                    } else {
                      log.error("Duplicate ALT_MATERIAL entry for material {} in alternative {} of product {}",
                          materialName, alternativeName, productName);
                      errLog.add(-1, "alt_bom.duplicate_material", "material", materialName,
                          "product", product, "alternative", alternativeName, "action", operationName,
                          "la", localAltName);
                    }
                  }
                } else {
                  log.error("Product {}, alternative {}, action {} has no local alternative {} but it is referenced from ALT_MATERIAL",
                      product, alternativeName, operationName, localAltName);
                  errLog.add(-1, "alt_bom.unknown_la", "product", product, "alternative", alternativeName,
                      "action", operationName, "la", localAltName);
                }
              } else {
                log.error("Product {}, alternative {} has no action {} but it is referenced from ALT_MATERIAL",
                    product, alternativeName, operationName);
                errLog.add(-1, "alt_bom.unknown_action", "product", product, "alternative", alternativeName,
                    "action", operationName);
              }
            } else {
              log.warn("Product {} has an empty alternative {} and is referenced from ALT_MATERIAL.",
                  productName, alternativeName);
              errLog.add(-1, "alt_bom.invalid_alternative", "product", productName, "alternative", alternativeName);
            }
          } else {
            log.warn("Unknown actiongram {} of product {} is referenced from ALT_MATERIAL.",
                alternativeName, productName);
            errLog.add(-1, "alt_bom.unknown_alternative", "product", productName, "alternative", alternativeName);
          }
        }
      } else {
        log.warn("Product {} has no operations and is referenced from ALT_MATERIAL.", productName);
        errLog.add(-1, "alt_bom.invalid_product", "product", productName);
      }
    } else {
      log.warn("Unknown product {} referenced from ALT_MATERIAL.", productName);
      errLog.add(-1, "alt_bom.unknown_product", "product", productName);
    }
  }

  /**
   * Adds custom tool entries (or clears them) for a local alternative of an action.
   * The first call replaces the tools inherited from the BOM. If toolName is null, the local alternative
   * will have no tools.
   *
   * @param productName name of product
   * @param alternativeName name of the actiongram within the product, "" for all
   * @param operationName name of the operation within the actiongram, null for the first one
   * @param localAltName name of the local alternative that we are changing
   * @param toolName name of the new tool for this local alternative or null to clear its tools
   * @param qty quantity
   * @param batch batch required for a single ALT-tool
   */
  @ParametersAreNonnullByDefault
  public void addAltTool(String productName, String alternativeName, @Nullable String operationName,
      String localAltName, @Nullable String toolName, double qty, double batch) {
    checkNotNull(productName);
    checkNotNull(alternativeName);
    CbProduct product = products.get(productName);
    if (product != null) {
      if (product.actiongrams.size() > 0) {
        if ("".equals(alternativeName)) {
          for (Map.Entry<String, List<Map<String, CbAction>>> agEntry : product.actiongrams.entrySet()) {
            String agName = agEntry.getKey();
            List<Map<String, CbAction>> ag = agEntry.getValue();

            if (ag.size() > 0) {
              Map<String, CbAction> actions = getActionWithName(ag, operationName, DefaultAction.FIRST);
              if (actions != null) {
                CbAction action = actions.get(localAltName);
                if (action != null) {
                  if (!action.bomToolsLocal) {
                    action.bomToolsLocal = true;
                    // that clears the original non-local entry
                    action.bomTools.clear();
                  }
                  if (toolName == null) {
                    action.bomTools = null;
                  } else {
                    if (action.bomTools == null) {
                      log.error("Product {}, alternative {}, action {}, local alternative {} has specified tool {} along with NULL entry",
                          product, alternativeName, operationName, localAltName, toolName);
                      errLog.add(-1, "alt_tool.suspicious_override", "product", product,
                          "alternative", alternativeName, "action", operationName, "la", localAltName,
                          "tool", toolName);
                    } else {
                      // do like if the caller were addBom()
                      CbAction.BomEntry prevEntry = action.bomTools.get(toolName);
                      if (prevEntry == null) {
                        action.bomTools.put(toolName, new CbAction.BomEntry(qty, batch, true));
                      } else {
                        if (!prevEntry.general) {
                          log.warn("ALT_TOOL entry for tool {}, alternative {}, product {} overrides"
                              + " an entry for all alternatives of this product for this tool.",
                              toolName, alternativeName, productName);
                          errLog.add(-1, "alt_tool.suspicious_override", "tool", toolName,
                              "product", product, "alternative", alternativeName, "action", operationName,
                              "la", localAltName);
                        } else {
                          log.error("Duplicate ALT_TOOL entry for tool {} in alternative {} of product {}",
                              toolName, alternativeName, productName);
                          errLog.add(-1, "alt_tool.duplicate_material", "tool", toolName,
                              "product", product, "alternative", alternativeName, "action", operationName,
                              "la", localAltName);
                        }
                      }
                    }
                  }
                } else {
                  log.error("Product {}, alternative {}, action {} has no local alternative {} but it is referenced from ALT_TOOL",
                      product, alternativeName, operationName, localAltName);
                  errLog.add(-1, "alt_tool.unknown_la", "product", product, "alternative", alternativeName,
                      "action", operationName, "la", localAltName);
                }
              } else {
                log.error("Product {}, alternative {} has no action {} but it is referenced from ALT_TOOL",
                    product, alternativeName, operationName);
                errLog.add(-1, "alt_tool.invalid_alternative", "product", productName, "alternative", alternativeName);
              }
            } else {
              log.warn("Product {} has an empty alternative {} and is referenced from ALT_TOOL.", productName, agName);
              errLog.add(-1, "alt_tool.unknown_alternative", "product", productName, "alternative", alternativeName);
            }
          }
        } else {
          List<Map<String, CbAction>> ag = product.actiongrams.get(alternativeName);
          if (ag != null) {
            if (ag.size() > 0) {
              Map<String, CbAction> actions = getActionWithName(ag, operationName, DefaultAction.FIRST);
              if (actions != null) {
                CbAction action = actions.get(localAltName);
                if (action != null) {
                  // The first ALT call for this local alternative drops the tool entries inherited
                  // from addBom. Later calls add to the map that is now local.
                  if (!action.bomToolsLocal) {
                    action.bomToolsLocal = true;
                    // that clears the original non-local entry
                    action.bomTools.clear();
                  }
                  // A null clears the tools for good. Any later ALT tool for this local
                  // alternative is reported and ignored, and normalizeBoms turns the null into an
                  // empty map.
                  if (toolName == null) {
                    action.bomTools = null;
                  } else if (action.bomTools == null) {
                    log.error("Product {}, alternative {}, action {}, local alternative {} has specified tool {} along with NULL entry",
                        product, alternativeName, operationName, localAltName, toolName);
                    errLog.add(-1, "alt_tool.suspicious_override", "product", product,
                        "alternative", alternativeName, "action", operationName, "la", localAltName,
                        "tool", toolName);
                  } else {
                    // do like if the caller were addBom()
                    CbAction.BomEntry prevEntry = action.bomTools.get(toolName);
                    // Tool names are not checked here; buildActiongrams reports unknown ones.
                    if (prevEntry == null) {
                      action.bomTools.put(toolName, new CbAction.BomEntry(qty, batch, true)); // general=true: local entry
                    } else if (prevEntry.general) {
                      log.warn("ALT_TOOL entry for tool {}, alternative {}, product {} overrides an entry for all alternatives of this product for this tool.",
                          toolName, alternativeName, productName);
                      errLog.add(-1, "alt_tool.suspicious_override", "tool", toolName,
                          "product", product, "alternative", alternativeName, "action", operationName,
                          "la", localAltName);
                      action.bomTools.put(toolName, new CbAction.BomEntry(qty, batch, true)); // general=true: local entry
                    } else {
                      log.error("Duplicate ALT_TOOL entry for tool {} in alternative {} of product {}",
                          toolName, alternativeName, productName);
                      errLog.add(-1, "alt_tool.duplicate_material", "tool", toolName,
                          "product", product, "alternative", alternativeName, "action", operationName,
                          "la", localAltName);
                    }
                  }
                } else {
                  log.error("Product {}, alternative {}, action {} has no local alternative {} but it is referenced from ALT_TOOL",
                      product, alternativeName, operationName, localAltName);
                  errLog.add(-1, "alt_tool.unknown_la", "product", product, "alternative", alternativeName,
                      "action", operationName, "la", localAltName);
                }
              } else {
                log.error("Product {}, alternative {} has no action {} but it is referenced from ALT_TOOL",
                    product, alternativeName, operationName);
                errLog.add(-1, "alt_tool.unknown_action", "product", product, "alternative", alternativeName,
                    "action", operationName);
              }
            } else {
              log.warn("Product {} has an empty alternative {} and is referenced from ALT_TOOL.",
                  productName, alternativeName);
              errLog.add(-1, "alt_tool.invalid_alternative", "product", productName, "alternative", alternativeName);
            }
          } else {
            log.warn("Unknown actiongram {} of product {} is referenced from ALT_TOOL.",
                alternativeName, productName);
            errLog.add(-1, "alt_tool.unknown_alternative", "product", productName, "alternative", alternativeName);
          }
        }
      } else {
        log.warn("Product {} has no operations and is referenced from ALT_TOOL.", productName);
        errLog.add(-1, "alt_tool.invalid_product", "product", productName);
      }
    } else {
      log.warn("Unknown product {} referenced from ALT_TOOL.", productName);
      errLog.add(-1, "alt_tool.unknown_product", "product", productName);
    }
  }

  /**
   * Adds a PRODUCING record to all local alternatives of an action.
   *
   * @param productName name of product
   * @param alternativeName name of the alternative in the products that we are updating. "" means all alternatives.
   * @param operationName name of the operation within the actiongram, null for the last action.
   * @param producedProductName name of the produced product.
   * @param qty quantity
   * @param batch producing batch
   */
  @ParametersAreNonnullByDefault
  public void addProducing(String productName, String alternativeName, @Nullable String operationName,
      String producedProductName, double qty, double batch) {
    checkNotNull(productName);
    checkNotNull(alternativeName);
    checkNotNull(producedProductName);
    CbProduct product = products.get(productName);
    if (product != null) {
      if (product.actiongrams.size() > 0) {
        if ("".equals(alternativeName)) {
          for (Map.Entry<String, List<Map<String, CbAction>>> agEntry : product.actiongrams.entrySet()) {
            String agName = agEntry.getKey();
            List<Map<String, CbAction>> ag = agEntry.getValue();
            if (ag.size() > 0) {
              // A null operation means the last action, while BOM and ALT entries default to the
              // first.
              Map<String, CbAction> actions = getActionWithName(ag, operationName, DefaultAction.LAST);
              if (actions != null) {
                for (CbAction action: actions.values()) {
                  // do like if the caller were addBom()
                  CbAction.ProducingEntry prevEntry = action.producing.get(producedProductName);
                  if (prevEntry == null) {
                    // Entries for all alternatives are stored with general set. An existing entry
                    // is never replaced here: a specific one is kept with a warning, and a general
                    // one is kept and reported as a duplicate.
                    action.producing.put(producedProductName, new CbAction.ProducingEntry(qty, batch, true));
                  } else {
                    if (!prevEntry.general) {
                      log.warn("PRODUCED_PRODUCT entry for produced product {}, alternative {}, product {} overrides"
                          + " an entry for all alternatives of this product for this material.",
                          producedProductName, alternativeName, productName);
                      errLog.add(0, "producing.suspicious_override", "produced_product", producedProductName,
                          "product", productName, "alternative", alternativeName);
                    } else {
                      log.error("Duplicate PRODUCED_PRODUCT entry for produced product {} in alternative {} of product {}",
                          producedProductName, alternativeName, productName);
                      errLog.add(-1, "producing.duplicate_prod_prod", "produced_product", producedProductName,
                          "product", productName, "alternative", alternativeName);
                    }
                  }
                }
              } else {
                log.error("Product {}, alternative {} has no action {} but it is referenced from PRODUCED_PRODUCT",
                    product, alternativeName, operationName);
                errLog.add(-1, "producing.unknown_action", "product", product, "alternative", alternativeName,
                    "action", operationName);
              }
            } else {
              log.warn("Product {} has an empty alternative {} and is referenced from PRODUCED_PRODUCT.", productName, agName);
              errLog.add(-1, "producing.empty_alternative", "product", productName, "alternative", agName);
            }
          }
        } else {
          List<Map<String, CbAction>> ag = product.actiongrams.get(alternativeName);
          if (ag != null) {
            if (ag.size() > 0) {
              Map<String, CbAction> actions = getActionWithName(ag, operationName, DefaultAction.LAST);
              if (actions != null) {
                for (CbAction action: actions.values()) {
                  // do like if the caller were addBom()
                  CbAction.ProducingEntry prevEntry = action.producing.get(producedProductName);
                  // A specific entry replaces a general one. A second specific entry is reported
                  // and the first stays. Unlike addBom, quantities are never added up.
                  if (prevEntry == null) {
                    action.producing.put(producedProductName, new CbAction.ProducingEntry(qty, batch, false));
                  } else if (prevEntry.general) {
                    action.producing.put(producedProductName, new CbAction.ProducingEntry(qty, batch, false));
                    log.warn("PRODUCED_PRODUCT entry for produced product {}, alternative {}, product {} overrides"
                        + " an entry for all alternatives of this product for this material.",
                        producedProductName, alternativeName, productName);
                    errLog.add(0, "producing.suspicious_override", "produced_product", producedProductName,
                        "product", productName, "alternative", alternativeName);
                  } else {
                    log.error("Duplicate PRODUCED_PRODUCT entry for produced product {} in alternative {} of product {}",
                        producedProductName, alternativeName, productName);
                    errLog.add(-1, "producing.duplicate_prod_prod", "produced_product", producedProductName,
                        "product", productName, "alternative", alternativeName);
                  }
                }
              } else {
                log.error("Product {}, alternative {} has no action {} but it is referenced from PRODUCED_PRODUCT",
                    productName, alternativeName, operationName);
                errLog.add(-1, "producing.unknown_action", "product", productName, "alternative", alternativeName,
                    "action", operationName);
              }
            } else {
              log.warn("Product {} has an empty alternative {} and is referenced from PRODUCED_PRODUCT.",
                  productName, alternativeName);
              errLog.add(-1, "producing.empty_alternative", "product", productName, "alternative", alternativeName);
            }
          } else {
            log.warn("Unknown actiongram {} of product {} is referenced from PRODUCED_PRODUCT.",
                alternativeName, productName);
            errLog.add(-1, "producing.unknown_alternative", "product", productName, "alternative", alternativeName);
          }
        }
      } else {
        log.warn("Product {} has no operations and is referenced from PRODUCED_PRODUCT.", productName);
        errLog.add(-1, "producing.invalid_product", "product", productName);
      }
    } else {
      log.warn("Unknown product {} referenced from PRODUCED_PRODUCT.", productName);
      errLog.add(-1, "producing.unknown_product", "product", productName);
    }
  }

  /** Updates incoming feeds. Complexity is around {@code O(#actions)}. */
  private void updateFeeds() {
    for (CbProduct p: products.values()) {
      for (List<Map<String, CbAction>> ag: p.actiongrams.values()) {
        for (Map<String, CbAction> lag: ag) {
          // Only BOMs of master actions ("*") count. A product listed in n master actions of p
          // adds p to its feeds n times and raises p.inFeeds by n, and the topo sort releases the
          // same number. Example: P uses Q in actions 10 and 20, giving Q.feeds = [P, P] and
          // P.inFeeds = 2.
          for (Map.Entry<String, CbAction.BomEntry> mq: lag.get("*").bomProds.entrySet()) {
            CbProduct fp = products.get(mq.getKey());
            if (fp != null) { // otherwise the product does not exist
              fp.feeds.add(p);
              p.inFeeds ++;
            }
          }
        }
      }
    }
  }

  /** Does topo sorting of products using their BOM and incoming feeds. Complexity is around {@code O(#actions)} */
  private List<CbProduct> topoSortProducts() {
    List<CbProduct> res = Lists.newArrayListWithCapacity(products.size());
    Deque<CbProduct> noFeeds = new ArrayDeque<>();
    // start with products with zero incoming feeds (BOM empty or BOM matprods not existing)
    for (CbProduct p: products.values()) {
      if (p.inFeeds == 0) {
        noFeeds.add(p);
      }
    }
    // add() appends and pop() takes the head, so noFeeds works as a FIFO queue. The result lists
    // ingredient products before the products that use them, and buildProducts relies on that when
    // it resolves BOM entries.
    while(!noFeeds.isEmpty()) {
      CbProduct p = noFeeds.pop();
      res.add(p);
      // Walking the reversed view with remove() empties p.feeds as it goes. updateFeeds counted
      // each BOM occurrence once, so a consumer reaches zero, and joins the queue, only after
      // every occurrence of each of its ingredient products has been released.
      for (Iterator<CbProduct> it = Lists.reverse(p.feeds).iterator(); it.hasNext();) {
        CbProduct fp = it.next();
        it.remove(); // feeds are consumed in reverse insertion order
        fp.inFeeds --;
        if (fp.inFeeds == 0) {
          noFeeds.add(fp);
        }
      }
    }
    return res;
  }

  /**
   * Handles products left in material cycles after topo sorting, depending on the cycle mode: adds them to the
   * sorted list, skips them or throws an exception.
   *
   * @param sortedProducts list of topo-sorted products.
   */
  private void checkProductCycles(List<CbProduct> sortedProducts) {
    List<CbProduct> inCycles = Lists.newArrayList();
    for (CbProduct p: products.values()) {
      // A count above zero covers both products on a cycle and every product that uses one of
      // them, directly or indirectly, because the sort never releases their counts.
      if (p.inFeeds > 0) {
        inCycles.add(p);
      }
    }
    switch (cycleMode) {
      case NO_CHECKS:
        // These products come after the sorted ones in HashMap iteration order, so their BOM may
        // name products not built yet. buildActiongrams then reports those entries as unknown and
        // leaves them out.
        sortedProducts.addAll(inCycles);
        return;
      case BREAK_LOOPS:
        // skip all unsorted products and hope that we'll be OK
        for (CbProduct p: inCycles) {
          // Skipped products are never built, and neither are the products that depend on them,
          // since those are in inCycles too.
          log.warn("Skipping product {} because it is part of a material cycle.", p.name);
          errLog.add(-1, "product.in_cycle", "product", p.name);
        }
        return;
      case CHECK_PRODUCT:
      case CHECK_ACTION:
        // fail
        for (CbProduct p: inCycles) {
          log.warn("Product {} is part of a material cycle.", p.name);
          errLog.add(-1, "product.in_cycle", "product", p.name);
        } if (!inCycles.isEmpty()) {
          throw new MaterialCycleException("There are " + inCycles.size() + " products in material cycles. See log for details.");
        }
        return;
      default:
        throw new IllegalStateException("Unknown cycle check mode " + cycleMode);
    }
  }

  private void checkProducingCycles(ShopConfiguration conf, ProducingCycleDetector.GroupedBy groupedBy) {
    Collection<ProducingCycleDetector.CycleInfo> cycles = new ProducingCycleDetector(conf, groupedBy).detectCycles();
    if (!cycles.isEmpty()) {
      for (ProducingCycleDetector.CycleInfo cycle: cycles) {
        log.error("Producing cycle was detected: {}", cycle);
        errLog.add(-1, "product.in_producing_cycle", "cycle", cycle);
      }
      throw new MaterialCycleException("There are " + cycles.size() + " producing cycles in the configuration. See log for details.");
    }
  }

  /** Are there some cycles in graphs made using producing loops? Checked depending on the cycle mode. */
  private void checkProducingCycles(ShopConfiguration conf) {
    switch (cycleMode) {
      case NO_CHECKS: return;
      case BREAK_LOOPS: return;
      case CHECK_ACTION:
        checkProducingCycles(conf, ProducingCycleDetector.GroupedBy.ACTION);
        return;
      case CHECK_PRODUCT:
        checkProducingCycles(conf, ProducingCycleDetector.GroupedBy.PRODUCT);
        return;
      default:
        throw new IllegalStateException("Unknown cycle check mode " + cycleMode);
    }
  }

  /** Removes any technological process without actions and any product without technological processes. */
  private void removeEmptyProducts() {
    for (Iterator<CbProduct> it = products.values().iterator(); it.hasNext();) {
      CbProduct p = it.next();
      for (Iterator<Map.Entry<String, List<Map<String, CbAction>>>> agIt = p.actiongrams.entrySet().iterator();
          agIt.hasNext();) {
        Map.Entry<String, List<Map<String, CbAction>>> ag = agIt.next();
        if (ag.getValue().isEmpty()) {
          log.warn("Removing technological process {} of product {} because it has no technological processes.",
              ag.getKey(), p.name);
          errLog.add(-1, "product.empty_alternative", "product", p.name, "alternative", ag.getKey());
          agIt.remove();
        }
      }
      // Products that were added but never given actions are removed here. BOM references to them
      // are then reported as unknown when actions are built.
      if (p.actiongrams.isEmpty()) {
        log.warn("Removing product {} because it has no technological processes.", p.name);
        errLog.add(-1, "product.no_alternative", "product", p.name);
        it.remove();
      }
    }
  }

  /**
   * Create a new rebuild type or check an existing rebuild type against given rebuild time. Add to
   * {@link #rebuildTypesCapmap}. They will be later added to all workplaces with that capability.
   *
   * @param capability capability for which the rebuild type is created
   * @param name rebuild type name
   * @param time rebuild time
   * @return non null rebuild type
   */
  private RebuildType getRebuildType(String capability, String name, long time) {
    RebuildType rt = rebuildTypes.get(name);
    if (rt == null) {
      rt = new RebuildType(name, time, null);
      rt.setProperties(null, propdefs.get(RebuildType.class));
      rebuildTypes.put(name, rt);
    } else {
      // The first registered time is kept. A later, different time only causes a warning.
      if (time != rt.getTime()) {
        log.warn("Rebuild type {} has several rebuild times. {} used.", rt.getName(), rt.getTime());
        errLog.add(-1, "rebuild_type.multiple_times", "rt", rt.getName(), "time", time, "used_time", rt.getTime());
      }
    }

    // HashMultimap stores each (capability, rebuild type) pair once, so repeated lookups add no
    // duplicates.
    rebuildTypesCapmap.put(capability, rt);
    return rt;
  }

  /**
   * Builds actiongrams of the product being built and sets them on the product.
   *
   * @param p product being built.
   * @param cbp builder-time product.
   * @param products map of already built products by name.
   * @param allMags list to which all built action groups are added.
   */
  private void buildActiongrams(Product p, CbProduct cbp, Map<String, Product> products, List<Action> allMags) {
    List<Actiongram> actiongrams = Lists.newArrayListWithCapacity(cbp.actiongrams.size());

    // add actions to actiongram
    for (Map.Entry<String, List<Map<String, CbAction>>> agE: cbp.actiongrams.entrySet()) {
      String agName = agE.getKey();
      List<Map<String, CbAction>> ag = agE.getValue();

      List<Action> mags = Lists.newArrayListWithCapacity(ag.size());
      long lastMinTimeAfter = 0;
      boolean withProducing = false;
      for (int i = 0; i < ag.size(); i++) {
        boolean isLast = i == ag.size() - 1;
        LocalAlternativeGroup.Builder lagb = LocalAlternativeGroup.builder();
        Map<String, CbAction> lag = ag.get(i);
        List<CbAction> actions = Lists.newArrayListWithCapacity(lag.size());
        // add in order master-action then alternative actions
        actions.add(lag.get("*"));
        for (Map.Entry<String, CbAction> entry: lag.entrySet()) {
          if ("*".equals(entry.getKey())) {
            continue;
          }
          actions.add(entry.getValue());
        }

        // One builder serves every local alternative of the group. Every setter below runs on each
        // pass, so nothing carries over from the previous alternative.
        Action.Builder ab = new Action.Builder();
        long currentMinTimeAfter = 0;
        for (int j = 0; j < actions.size(); j ++) {
          boolean isMaster = j == 0;
          CbAction a = actions.get(j);

          ab.setName(a.name);
          ab.setLocalAltName(a.localAltName);
          ab.setDescription(a.description);
          ab.setCapabilityReq(a.capability);
          ab.setProductionTime(a.unitTime);
          // Example: product "P", alternative "A", action "10" and master "*" give the name
          // "PA10*". The parts are joined without a separator.
          ab.setRebuildType(getRebuildType(a.capability,
              p.getName() + agName + a.name + a.localAltName, a.rebuildTime).getName());
          // Example: the previous master's minTimeAfter of 30 plus this minTimeBefore of 10 gives
          // 40. The first action of each actiongram adds 0, because lastMinTimeAfter restarts for
          // every actiongram.
          ab.setMinTimeToPrepare(lastMinTimeAfter + a.minTimeBefore);
          if (isMaster) {
            // Only the master's minTimeAfter carries over to the next action. Local alternatives
            // never get one from addAlternativeAction.
            currentMinTimeAfter = a.minTimeAfter;
          }
          ab.setMaxTimeToPrepare(-1); // not yet
          ab.setGranularity(a.granularity);
          ab.setDivisibility(a.divisibility);
          ab.setTransferBatch(a.transferBatch);

          // add bom. Needs all products.
          List<MaterialQuantity> ingredients = Lists.newArrayListWithCapacity(a.bomProds.size() + a.bomMats.size() + a.bomTools.size());
          HashMap<String, CbAction.BomEntry> allBoms = Maps.newHashMapWithExpectedSize(a.bomProds.size() + a.bomMats.size() + a.bomTools.size());
          allBoms.putAll(a.bomProds);
          allBoms.putAll(a.bomMats);
          allBoms.putAll(a.bomTools);
          // If a name is in several maps, the later putAll wins: tools over materials over
          // products.
          for (Map.Entry<String, CbAction.BomEntry> be: allBoms.entrySet()) {
            Material m = materials.get(be.getKey());
            if (m == null) {
              // products is the parameter holding the products built so far, not the builder
              // field. The topo order puts ingredient products in it before their consumers, and a
              // name that is neither a material nor a built product is reported below and dropped.
              m = products.get(be.getKey());
            }
            if (m == null) {
              log.warn("Unknown material/tool/product {} in BOM for {} {} {}.", be.getKey(), cbp.name, agName, a.name);
              errLog.add(-1, "bom.unknown_matprod", "material", be.getKey(), "product", cbp.name,
                  "alternative", agName, "action", a.name);
              continue;
            }
            ingredients.add(new MaterialQuantity(m, be.getValue().qty, be.getValue().batch));
          }
          ab.setBom(new Bom(ingredients));

          // add producing
          List<Triple<String, Double, Double>> prods;
          if (a.producing.isEmpty()) {
            // the last action implicitly produces a single unit of the product unless producing was given
            if (isLast && !withProducing) {
              prods = Collections.singletonList(Triple.create(cbp.name, 1D, a.producingBatch));
            } else {
              // do not add anything
              prods = Collections.emptyList();
            }
          } else {
            // Set before the quantity filter below, so an action whose entries are all dropped
            // still suppresses the implicit output of the last action.
            withProducing = true;
            prods = Lists.newArrayListWithCapacity(a.producing.size());
            for (Map.Entry<String, CbAction.ProducingEntry> entry: a.producing.entrySet()) {
              double qty = entry.getValue().qty;
              double batch = entry.getValue().batch;
              // quantities not above 1e-7 are ignored
              if (qty > 1e-7) {
                prods.add(Triple.create(entry.getKey(), qty, batch));
              }
            }
          }
          ab.setProducesNames(prods);

          ab.setProduct(p);

          Action action = ab.build();
          action.setProperties(null, propdefs.get(Action.class));
          lagb.addAction(action);
        }
        // Updated only after all local alternatives of the group, so they all share the previous
        // master's value.
        lastMinTimeAfter = currentMinTimeAfter;
        mags.add(lagb.build());
      }
      actiongrams.add(new Actiongram(mags, agName));

      allMags.addAll(mags);
    }
    // Sorting happens after allMags was filled, so allMags keeps the map iteration order rather
    // than this order.
    actiongrams.sort(Actiongram.defaultComparator());
    p.changeActiongrams(actiongrams);
  }

  /**
   * Takes the intermediate configuration in {@link #products} and builds real products.
   *
   * @param sortedProducts list of products sorted by references to BOM or feeds of products.
   * @return non-null list of materials and products.
   */
  @Nonnull
  private ImmutableList<Material> buildProducts(List<CbProduct> sortedProducts) {
    Map<String, Product> products = Maps.newHashMap();
    List<Action> allMags = Lists.newArrayList();
    for (CbProduct cbp: sortedProducts) {
      Product.Builder bob = Product.newBuilder();
      bob.setName(cbp.name);
      bob.setDescription(cbp.description);
      bob.setMaterialHorizon(cbp.horizon);
      bob.setMinBatch(cbp.minBatch);
      bob.setMaxBatch(cbp.maxBatch);
      bob.setAggregationHorizon(cbp.aggHorizon);
      bob.setSafetyStock(cbp.safetyStock);
      Product p = bob.build();
      p.setProperties(null, propdefs.get(Product.class));
      products.put(cbp.name, p);

      buildActiongrams(p, cbp, products, allMags);
    }
    Map<String, Material> matprods = Maps.newHashMap();
    matprods.putAll(materials);
    // Materials and products share one namespace here, and a product replaces a material with the
    // same name.
    matprods.putAll(products);
    // Runs only after every product exists, because producing entries may name products built
    // later, or not at all, in topo order.
    for (Action a: allMags) {
      a.resolveProducibles(matprods);
    }

    return ImmutableList.copyOf(matprods.values());
  }

  /**
   * Creates a new shop configuration from the added data. This method will
   * <ul>
   *   <li>Remove technological processes without actions, products without technological processes
   *   <li>Check for material cycles (depending on mode)
   *   <li>Check for producing cycles (depending on mode).
   * </ul>
   *
   * @return non-null shop configuration if building the shop configuration does not throw an exception.
   */
  public ShopConfiguration build() {
    // Fills propdefs through splitPropertyDefinitions even when no definitions were added, before
    // the setProperties calls during the build.
    if (propdefs.isEmpty()) {
      addPropertyDefinitions(Collections.emptyList());
    }
    // Must run before buildActiongrams, which calls size() on all three BOM maps of every action.
    normalizeBoms(); // replaces null BOM maps with empty ones
    // Runs before updateFeeds, so BOM references to removed products no longer count as incoming
    // feeds.
    removeEmptyProducts();
    updateFeeds();
    List<CbProduct> sortedProducts = topoSortProducts();
    checkProductCycles(sortedProducts);
    List<Material> matprods = buildProducts(sortedProducts);

    ShopConfiguration conf = new ShopConfiguration(rebuildWorkplaces(), matprods, propdefs);
    // Producing cycles are checked on the finished configuration. In the CHECK modes the exception
    // means no configuration is returned.
    checkProducingCycles(conf);
    return conf;
  }

  /**
   * Creates new workplace list with appropriate rebuild types and sets their properties.
   *
   * @return new list of workplaces.
   */
  private List<Workplace> rebuildWorkplaces() {
    List<Workplace> res = Lists.newArrayListWithCapacity(workplaces.values().size());
    for(Workplace workplace: workplaces.values()) {
      Workplace.Builder builder = new Workplace.Builder();
      builder.updateFrom(workplace);
      for (String capability: workplace.getCapabilities()) {
        builder.addRebuildTypes(rebuildTypesCapmap.get(capability));
      }
      Workplace wp = builder.build();
      wp.setProperties(null, propdefs.get(Workplace.class));
      res.add(wp);
    }
    return res;
  }

  /** Replaces null BOM maps (cleared by ALT entries) of all actions with empty maps. */
  private void normalizeBoms() {
    for (CbProduct cbProduct: products.values()) {
      for (List<Map<String, CbAction>> ag: cbProduct.actiongrams.values()) {
        for (Map<String, CbAction> act: ag) {
          for (CbAction la: act.values()) {
            if (la.bomTools == null) {
              la.bomTools = Collections.emptyMap();
            }
            if (la.bomProds == null) {
              la.bomProds = Collections.emptyMap();
            }
            if (la.bomMats == null) {
              la.bomMats = Collections.emptyMap();
            }
          }
        }
      }
    }
  }


  /** Builder-time data of a {@link Product}. */
  private static class CbProduct {
    final String name;
    String description;
    long horizon; // initially Long.MIN_VALUE + 100
    double safetyStock; // initially 0
    double minBatch; // initially 0
    double maxBatch; // initially 0
    long aggHorizon; // initially 0
    Map<String, List<Map<String, CbAction>>> actiongrams; // alternative name -> actions, each a map of local alternative name -> action
    /** Products that have this product in the BOM of their master actions. */
    List<CbProduct> feeds;
    /**
     * Counts BOM occurrences, not distinct ingredient products.
     */
    int inFeeds; // number of BOM references to existing products

    CbProduct(String name) {
      this.name = name;
      // Alternatives are kept in HashMap order, which is unspecified. buildActiongrams sorts the
      // built actiongrams.
      this.actiongrams = Maps.newHashMapWithExpectedSize(1); // usually only one
      this.feeds = Lists.newArrayListWithCapacity(0);
      this.horizon = Material.DEFAULT_MATERIAL_HORIZON;
      this.safetyStock = 0;
      this.minBatch = 0;
      this.maxBatch = 0;
      this.aggHorizon = 0;
    }

    /** @return non-null actiongram for name (any string) */
    List<Map<String, CbAction>> actiongramForName(String agName) {
      return actiongrams.computeIfAbsent(agName, k -> Lists.newArrayListWithCapacity(4));
    }
  }

  /** Builder-time data of an action or of one of its local alternatives. */
  private static class CbAction {
    final String name;
    final String localAltName;
    String description;
    String capability;
    long unitTime;
    long rebuildTime;
    long minTimeBefore;
    long minTimeAfter;
    double granularity;
    Action.Divisibility divisibility;
    double transferBatch;
    double producingBatch;
    /** BOM entries keyed by product, material and tool name. */
    Map<String, BomEntry> bomProds;
    Map<String, BomEntry> bomMats;
    /**
     * Set by the first ALT_MATERIAL call. From then on bomMats holds only ALT data, or null once
     * cleared.
     */
    boolean bomMatsLocal = false; // are bomMats specific for this local action?
    Map<String, BomEntry> bomTools;
    /**
     * Set by the first ALT_TOOL call. From then on bomTools holds only ALT data, or null once
     * cleared.
     */
    boolean bomToolsLocal = false; // are bomTools specific for this local action?
    Map<String, ProducingEntry> producing;

    CbAction(String name, String localAltName) {
      this.name = name;
      this.localAltName = localAltName;
      this.bomProds = Maps.newHashMap();
      this.bomMats = Maps.newHashMap();
      this.bomTools = Maps.newHashMap();
      this.producing = Maps.newHashMap();
    }

    /** Construct the master action with default local alternative name. */
    CbAction(String name) {
      // "*" marks the master action. Lookups by name and the build order both rely on it.
      this(name, "*");
    }

    /** value type for maps in {@link CbAction#bomProds}, {@link CbAction#bomMats} and {@link CbAction#bomTools} */
    private static class BomEntry {
      double qty;
      public double batch;
      /** general entry flag, see {@link ShopConfBuilder#addBom} */
      boolean general;

      BomEntry(double qty, double batch, boolean general) {
        this.qty = qty;
        this.batch = batch;
        this.general = general;
      }
    }

    private static class ProducingEntry {
      double qty;
      double batch;
      boolean general;

      ProducingEntry(double qty, double batch, boolean general) {
        this.qty = qty;
        this.batch = batch;
        this.general = general;
      }
    }
  }
}
