/*
 * Tells where a material comes from, judged from the kind of graph node that supplies it. Sources
 * of several nodes are merged into one value. Each value shows as a localized label.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.util.Localizer;

public enum MaterialSource {
  SUPPLY_REQUEST,
  STORE,
  PRODUCTION,
  COMBINED,
  UNAVAILABLE,
  INCOMPL_SUPPLY_REQUEST,
  INCOMPL_STORE,
  INCOMPL_PRODUCTION,
  INCOMPL_COMBINED;

  /**
   * Maps a supply request node to SUPPLY_REQUEST, a GOR or GAR node to PRODUCTION, and an ESA node
   * to STORE.
   */
  private static SdgNodeVisitor<MaterialSource>
      SOURCE_VISITOR = new SdgNodeVisitorAdapter<MaterialSource>() {
    @Override public MaterialSource visit(SdgSrNode node) {
      return SUPPLY_REQUEST;
    }

    @Override public MaterialSource visit(SdgGorNode node) {
      return PRODUCTION;
    }

    @Override public MaterialSource visit(SdgGarNode node) {
      return PRODUCTION;
    }

    @Override public MaterialSource visit(SdgEsaNode node) {
      return STORE;
    }
  };

  public static MaterialSource fromNode(SdgNode node) {
    // A missing supplier node means the material is unavailable.
    if (node == null) return UNAVAILABLE;
    return node.accept(SOURCE_VISITOR);
  }

  public static MaterialSource combineSources(MaterialSource source1, SdgNode node) {
    MaterialSource source2 = fromNode(node);
    // Folds the sources of nodes one at a time. Example: null then STORE gives STORE, STORE then
    // STORE stays STORE, and STORE then a GAR node gives COMBINED. COMBINED then stays COMBINED,
    // because fromNode never returns it.
    if (source1 == null || source1 == UNAVAILABLE) return source2;
    if (source1 == source2) return source1;
    return COMBINED;
  }

  @Override public String toString() {
    // Every constant has its own case with its own localizer key, so the default branch is not
    // reached.
    switch (this) {
      case COMBINED:
        return Localizer.getString("material_request_manager.columns.source.combined");
      case PRODUCTION:
        return Localizer.getString("material_request_manager.columns.source.production");
      case STORE:
        return Localizer.getString("material_request_manager.columns.source.store");
      case SUPPLY_REQUEST:
        return Localizer.getString("material_request_manager.columns.source.supply_request");
      case UNAVAILABLE:
        return Localizer.getString("material_request_manager.columns.source.unavailable");
      case INCOMPL_COMBINED:
        return Localizer.getString("material_request_manager.columns.source.incompl_combined");
      case INCOMPL_PRODUCTION:
        return Localizer.getString("material_request_manager.columns.source.incompl_production");
      case INCOMPL_STORE:
        return Localizer.getString("material_request_manager.columns.source.incompl_store");
      case INCOMPL_SUPPLY_REQUEST:
        return Localizer.getString("material_request_manager.columns.source.incompl_supply_request");
      default:
        throw new IllegalArgumentException();
    }
  }
}
