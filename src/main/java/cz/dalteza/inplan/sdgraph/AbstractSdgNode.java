/*
 * Graph node whose edge indexes are built elsewhere and read here: per-neighbour multimaps answer
 * neighbour and edge-lookup queries, and flat lists answer whole-direction queries. Quantity
 * queries add up edge quantities of one material. Material-transfer queries are passed to the
 * owning graph. The probabilistic query walks successors recursively and splits the flow by edge
 * quantity.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.shop.Material;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

abstract class AbstractSdgNode implements SdgNode {

  /**
   * Never set in this class; it, and every edge index below, must be assigned before any getter
   * runs.
   */
  StoreDependencyGraphImpl graph;

  /**
   * Keyed by neighbour node, so several edges to the same neighbour stay grouped in insertion
   * order.
   */
  ImmutableListMultimap<SdgNode, SdgEdge> outgoingEdges;
  ImmutableListMultimap<SdgNode, SdgEdge> incomingEdges;
  ImmutableList<SdgEdge> allOutgoingEdges;
  ImmutableList<SdgEdge> allIncomingEdges;

  @Override
  public Set<SdgNode> getDirectSuccessors() {
    // Key set of the multimap: each neighbour reached by at least one edge, once, even when
    // several edges lead to it.
    return outgoingEdges.keySet();
  }

  @Override
  public Set<SdgNode> getDirectPredecessors() {
    return incomingEdges.keySet();
  }

  @Override
  public List<SdgEdge> getOutgoingEdges() {
    return allOutgoingEdges;
  }

  @Override
  public List<SdgEdge> getIncomingEdges() {
    return allIncomingEdges;
  }

  @Override
  public List<SdgEdge> getEdgesTo(SdgNode other) {
    // An unrelated node has no key in the multimap, so this gives an empty list, not null.
    return outgoingEdges.get(other);
  }

  @Override
  public List<SdgEdge> getEdgesFrom(SdgNode other) {
    return incomingEdges.get(other);
  }

  @Override
  public boolean isLeaf() {
    return outgoingEdges.isEmpty();
  }

  @Override
  public boolean isRoot() {
    return incomingEdges.isEmpty();
  }

  @Override
  public double getTotalIncomingQty(@Nonnull Material material) {
    return getTotalQty(getIncomingEdges(), material);
  }

  @Override
  public double getTotalOutgoingQty(@Nonnull Material material) {
    return getTotalQty(getOutgoingEdges(), material);
  }

  @Override
  public double getMttQty(@Nonnull Material material, Collection<? extends SdgNode> destinationNodes) {
    return graph.getMttQty(this, material, destinationNodes);
  }

  @Override
  public double getMttQty(Collection<? extends SdgNode> destinationNodes) {
    return graph.getMttQty(this, destinationNodes);
  }

  @Override
  public Set<SdgNode> getMttDestinations() {
    return graph.getMttRelated(this, StoreDependencyGraph.Direction.TO_FINALS);
  }

  @Override
  public Set<SdgNode> getMttSources() {
    return graph.getMttRelated(this, StoreDependencyGraph.Direction.TO_SOURCES);
  }

  /** Total outgoing qty weighted by the fraction of it that reaches the destinations. */
  @Override
  public double getProbabilisticMttQty(Set<SdgNode> destinations) {
    double outgoing = 0d;
    // A set of materials is used because getTotalOutgoingQty already sums every edge of a
    // material; two edges of one material listed twice would count it twice.
    for (Material material : getOutgoingMaterials()) {
      outgoing += getTotalOutgoingQty(material);
    }
    // Example: outgoing edges of 3 and 1 with fraction 0.75 give 4 * 0.75 = 3.
    return outgoing * getProbabilisticMttFraction(destinations);
  }

  private Set<Material> getOutgoingMaterials() {
    Set<Material> materials = Sets.newHashSet();
    for (SdgEdge edge : getOutgoingEdges()) {
      materials.add(edge.getMaterial());
    }
    return materials;
  }

  /** Fraction of the flow from this node reaching the destinations, split by edge qty. */
  private double getProbabilisticMttFraction(Set<SdgNode> destinations) {
    if (destinations.contains(this)) return 1d;
    // A leaf that is not a destination sends nothing onward.
    if (isLeaf()) return 0d;
    double totalQty = 0d;
    double frac = 0d;
    for (SdgNode successor : getDirectSuccessors()) {
      double nodeQty = 0d;
      for (SdgEdge edge : getEdgesTo(successor)) {
        nodeQty += edge.getQty();
        totalQty += edge.getQty();
      }
      // Weights each successor's own fraction by the quantity on the edges to it. Example: 3 to a
      // destination (1.0) and 1 to a non-destination leaf (0.0) give (3 + 0) / 4 = 0.75.
      frac += ((AbstractSdgNode) successor).getProbabilisticMttFraction(destinations) * nodeQty;
    }
    // With zero total quantity every term is already zero, so the guard just avoids dividing by
    // zero.
    if (totalQty > 0) frac /= totalQty;
    return frac;
  }

  private static double getTotalQty(List<SdgEdge> edges, @Nonnull Material material) {
    double q = 0;
    for (SdgEdge edge : edges) {
      // Compares materials by identity, not equals.
      if (material == edge.getMaterial()) q += edge.getQty();
    }
    return q;
  }
}
