/*
 * Read-only view of a built store dependency graph. It exposes the superplan, every node and edge,
 * and a lookup from each planning object to its node. It can also sort a chosen set of nodes
 * topologically toward sources or toward finals, pairing each node with a level. Nodes can be
 * fetched by concrete node class as well.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public interface StoreDependencyGraph {
  enum Direction {
    TO_SOURCES,
    TO_FINALS,
  }

  /**
   * Pairs a node with the level assigned by topologicallySortNodes; the constructor is
   * package-private, so only code in this package creates instances.
   */
  class NodeLevel {
    private final SdgNode node;
    private final int level;

    // package-private
    NodeLevel(SdgNode node, int level) {
      this.node = node;
      this.level = level;
    }

    public SdgNode getNode() {
      return node;
    }

    public int getLevel() {
      return level;
    }

    @Override
    public String toString() {
      return "NodeLevel{" + "node=" + node + ", level=" + level + "}";
    }
  }

  /**
   * Interface fields are implicitly public static final, so every caller shares the single
   * InterGarMaterial instance held by the implementation.
   */
  Material INTER_GAR_MATERIAL = StoreDependencyGraphImpl.InterGarMaterial.INSTANCE;

  @Nonnull
  Superplan getSuperplan();

  @Nonnull
  Collection<SdgNode> getAllNodes();

  @Nonnull
  List<SdgEdge> getAllEdges();

  /**
   * The precondition rejects a raw or unchecked Class that is not an SdgNode type.
   * Iterables.filter keeps nodes that are instances of the type, including subclasses. The result
   * is a new HashSet, so the original order is lost.
   */
  default <T extends SdgNode> Collection<T> getNodes(Class<T> type) {
    Preconditions.checkArgument(
        SdgNode.class.isAssignableFrom(type),
        "%s is not a subclass of SdgNode.",
        type.getSimpleName());

    return Sets.newHashSet(Iterables.filter(getAllNodes(), type));
  }

  @Nonnull
  SdgSrNode getNode(@Nonnull SupplyRequest supplyRequest) throws IllegalArgumentException;

  @Nonnull
  SdgEsaNode getNode(@Nonnull ExternalStoreActivity activity) throws IllegalArgumentException;

  @Nonnull
  SdgGorNode getNode(@Nonnull GeneralizedOrderRequest gor) throws IllegalArgumentException;

  @Nonnull
  SdgGarNode getNode(@Nonnull GeneralizedActionRequest gar) throws IllegalArgumentException;

  @Nonnull
  SdgCrNode getNode(@Nonnull CustomerRequest cr) throws IllegalArgumentException;

  @Nonnull
  SdgMatprodNode getNode(@Nonnull Material material) throws IllegalArgumentException;

  List<NodeLevel> topologicallySortNodes(Collection<SdgNode> nodes, Direction direction);
}
