package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An edge in SDG. Edge is an abstraction of a relation "A needs X" e.g. "order request needs to receive
 * or consume the material".
 *
 * @see SdgNode
 * @see StoreDependencyGraph
 * @see StoreDependencyGraphBuilder
 */
abstract class AbstractSdgEdge implements SdgEdge {

  /** Order in which the edge was added. */
  private final int orderKey;

  private final SdgNode sourceNode;

  private final SdgNode destinationNode;

  /**
   * Constructor.
   * @param orderKey order key of edges
   * @param sourceNode The source node. Must not be null.
   * @param destinationNode The destination node. Must not be null.
   */
  AbstractSdgEdge(int orderKey,
                  @Nonnull SdgNode sourceNode,
                  @Nonnull SdgNode destinationNode) {
    // orderKey is not checked; whoever creates edges is responsible for its uniqueness and order.
    this.orderKey = orderKey;
    // A null node throws NullPointerException here, so the getters never return null.
    this.sourceNode = Preconditions.checkNotNull(sourceNode);
    this.destinationNode = Preconditions.checkNotNull(destinationNode);
  }

  int getOrderKey() {
    return orderKey;
  }

  @Override
  public @Nonnull SdgNode getSourceNode() {
    return sourceNode;
  }

  @Override
  public @Nonnull SdgNode getDestinationNode() {
    return destinationNode;
  }
}
