/*
 * Builds an immutable store dependency graph from a superplan. Nodes are created lazily per
 * planning object and kept in one map per kind. Each edge is recorded in three collections: the
 * destination's incoming list, the source's outgoing list, and the full edge list. build() first
 * optionally chains GAR nodes, then lets the factory-made EdgeMaker call back into the
 * package-private getXxxNode and addEdge methods. It then rejects cycles, adds nodes for requests
 * with no edges, and copies everything into a StoreDependencyGraphImpl. NodeMode decides whether
 * GAR nodes or GOR nodes may be created.
 */
package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class StoreDependencyGraphBuilder {
  public enum NodeMode {
    GAR,
    GOR,
  }

  private final Superplan superplan;
  private final NodeMode nodeMode;
  /**
   * The factory receives this builder so the edge maker can create nodes and add edges through the
   * package-private methods.
   */
  @Nonnull private final Function<StoreDependencyGraphBuilder, EdgeMaker> edgeMakerFactory;

  private final Map<Material, SdgMatprodNode> materialNodes;
  private final Map<GeneralizedActionRequest, SdgGarNode> garNodes;
  private final Map<GeneralizedOrderRequest, SdgGorNode> gorNodes;
  private final Map<SupplyRequest, SdgSrNode> srNodes;
  private final Map<CustomerRequest, SdgCrNode> crNodes;
  private final Map<ExternalStoreActivity, SdgEsaNode> esaNodes;
  /**
   * Keyed by node with duplicates allowed; addEdge and addGarEdges put every edge into both
   * multimaps and allEdges together.
   */
  private final ListMultimap<SdgNode, AbstractSdgEdge> incomingEdges;
  private final ListMultimap<SdgNode, AbstractSdgEdge> outgoingEdges;
  private final List<SdgEdge> allEdges;

  private StoreDependencyGraphBuilder(
      @Nonnull Superplan superplan,
      @Nonnull NodeMode nodeMode,
      @Nonnull Function<StoreDependencyGraphBuilder, EdgeMaker> edgeMakerFactory) {
    this.superplan = Preconditions.checkNotNull(superplan, "superplan");
    this.nodeMode = Preconditions.checkNotNull(nodeMode, "nodeMode");
    this.edgeMakerFactory = Preconditions.checkNotNull(edgeMakerFactory, "edgeMakerFactory");

    materialNodes = Maps.newHashMap();
    garNodes = Maps.newHashMap();
    gorNodes = Maps.newHashMap();
    srNodes = Maps.newHashMap();
    crNodes = Maps.newHashMap();
    esaNodes = Maps.newHashMap();
    incomingEdges = ArrayListMultimap.create();
    outgoingEdges = ArrayListMultimap.create();
    allEdges = Lists.newArrayList();
  }

  public static StoreDependencyGraphBuilder createWithPriorityFifo(
      Superplan superplan, NodeMode nodeMode) {
    return new StoreDependencyGraphBuilder(superplan, nodeMode, PriorityFifoEdgeMaker::new);
  }

  /**
   * Always uses GOR mode, so getGarNode would fail for this builder and no inter-GAR edges are
   * made.
   */
  public static StoreDependencyGraphBuilder createForUnplanned(
      Superplan superplan, Iterable<UnplannedEdgeMaker.ExternalEdge> edges) {
    return new StoreDependencyGraphBuilder(
        superplan, NodeMode.GOR, builder -> new UnplannedEdgeMaker(builder, edges));
  }

  public StoreDependencyGraph build() {
    // A repeat call is refused only when an earlier build recorded at least one edge.
    Preconditions.checkState(
        allEdges.isEmpty(), "build must be called only once per builder instance");

    if (nodeMode == NodeMode.GAR) {
      addGarEdges();
    }

    edgeMakerFactory.apply(this).makeEdges();
    // Runs after every edge exists. The isolated nodes added next have no edges, so they cannot
    // form a cycle.
    checkForCycles();
    addIsolatedNodes();
    return createGraph();
  }

  @Nonnull
  public Superplan getSuperplan() {
    return superplan;
  }

  @Nonnull
  public NodeMode getNodeMode() {
    return nodeMode;
  }

  /**
   * Live concatenation of the map values, not a copy, so nodes added later are included.
   */
  private Iterable<SdgNode> getAllNodes() {
    return Iterables.concat(
        ImmutableList.of(
            materialNodes.values(),
            garNodes.values(),
            gorNodes.values(),
            srNodes.values(),
            crNodes.values(),
            esaNodes.values()));
  }

  /**
   * Depth-first search from every node. The stack holds the current path, and the identity map
   * marks finished nodes, so each node's successors are explored only once.
   */
  private void checkForCycles() {
    Deque<SdgNode> stack = new ArrayDeque<>();
    Map<SdgNode, Void> checkedNodes = new IdentityHashMap<>();

    for (SdgNode node : getAllNodes()) {
      checkNodeForCycles(node, stack, checkedNodes);
    }
  }

  /**
   * Checks recursively whether the subgraph starting in {@code node} contains any cycles.
   *
   * @throws IllegalStateException when a cycle is found
   */
  private void checkNodeForCycles(
      SdgNode node, Deque<SdgNode> stack, Map<SdgNode, Void> checkedNodes) {

    // A finished node was already shown to reach no cycle.
    if (checkedNodes.containsKey(node)) {
      return;
    }

    // Reaching a node already on the current path means a back edge, which closes a cycle.
    if (stack.contains(node)) {
      throw new IllegalStateException("Graph contains cycles.");
    }

    stack.addLast(node);
    for (AbstractSdgEdge edge : outgoingEdges.get(node)) {
      SdgNode succ = edge.getDestinationNode();
      checkNodeForCycles(succ, stack, checkedNodes);
    }

    stack.removeLast();
    // A node is marked finished only after all its successors are done.
    checkedNodes.put(node, null);
  }

  /**
   * Within each GOR, consecutive complete GARs are linked from earlier to later. An incomplete GAR
   * resets the chain. For example, GARs A(complete), B(incomplete), C(complete), D(complete) yield
   * only the edge C→D. Every GAR still gets a node, even one with no edges.
   */
  private void addGarEdges() {
    // One counter serves all GORs and rises by one per edge, so order keys are unique and ascend
    // in creation order.
    int interGarOrderKey = Integer.MIN_VALUE + 1;

    for (GeneralizedOrderRequest gor : superplan.getGors()) {
      SdgGarNode prevGarNode = null;

      for (GeneralizedActionRequest gar : gor.getGars()) {
        SdgGarNode garNode = getGarNode(gar);
        // For example, requested 10 with 10 out of plan is incomplete, while 9 out of plan is
        // complete.
        boolean isComplete = gar.getOutOfPlanQty() < gar.getRequestedQty();

        if (prevGarNode != null && isComplete) {
          InterGarSdgEdge edge = new InterGarSdgEdge(interGarOrderKey++, prevGarNode, garNode);
          incomingEdges.put(garNode, edge);
          outgoingEdges.put(prevGarNode, edge);
          allEdges.add(edge);
        }

        prevGarNode = isComplete ? garNode : null;
      }
    }
  }

  /**
   * computeIfAbsent keeps nodes the edge maker already created. It adds the missing ones for every
   * SR and CR, and for every GOR in GOR mode. Material, GAR and ESA nodes exist only if created
   * earlier.
   */
  private void addIsolatedNodes() {
    for (SupplyRequest sr : superplan.getSupplyRequests()) {
      srNodes.computeIfAbsent(sr, SdgSrNode::new);
    }
    if (nodeMode == NodeMode.GOR) {
      for (GeneralizedOrderRequest gor : superplan.getGors()) {
        gorNodes.computeIfAbsent(gor, SdgGorNode::new);
      }
    }
    for (CustomerRequest cr : superplan.getCustomerRequests()) {
      crNodes.computeIfAbsent(cr, SdgCrNode::new);
    }
  }

  /**
   * Each node gets immutable copies of its edge lists, plus multimaps keyed by the neighbouring
   * node, so parallel edges to one neighbour stay grouped in insertion order. Node order is
   * material, GAR, GOR, SR, CR, ESA, with hash-map order inside each group.
   */
  private StoreDependencyGraph createGraph() {
    StoreDependencyGraphImpl graph = new StoreDependencyGraphImpl(superplan);

    List<AbstractSdgNode> nodes =
        Lists.newArrayListWithCapacity(
            materialNodes.size()
                + garNodes.size()
                + gorNodes.size()
                + srNodes.size()
                + crNodes.size()
                + esaNodes.size());
    nodes.addAll(materialNodes.values());
    nodes.addAll(garNodes.values());
    nodes.addAll(gorNodes.values());
    nodes.addAll(srNodes.values());
    nodes.addAll(crNodes.values());
    nodes.addAll(esaNodes.values());

    for (AbstractSdgNode node : nodes) {
      ImmutableListMultimap.Builder<SdgNode, SdgEdge> incomingEdgesBuilder =
          ImmutableListMultimap.builder();
      node.allIncomingEdges = ImmutableList.copyOf(incomingEdges.get(node));
      for (SdgEdge edge : node.allIncomingEdges) {
        incomingEdgesBuilder.put(edge.getSourceNode(), edge);
      }
      node.incomingEdges = incomingEdgesBuilder.build();

      ImmutableListMultimap.Builder<SdgNode, SdgEdge> outgoingEdgesBuilder =
          ImmutableListMultimap.builder();
      node.allOutgoingEdges = ImmutableList.copyOf(outgoingEdges.get(node));
      for (SdgEdge edge : node.allOutgoingEdges) {
        outgoingEdgesBuilder.put(edge.getDestinationNode(), edge);
      }
      node.outgoingEdges = outgoingEdgesBuilder.build();

      // Nodes point at the graph before its maps are filled. The maps are assigned right after
      // this loop, before the graph is returned.
      node.graph = graph;
    }

    graph.srNodes = ImmutableMap.copyOf(srNodes);
    graph.esaNodes = ImmutableMap.copyOf(esaNodes);
    graph.gorNodes = ImmutableMap.copyOf(gorNodes);
    graph.garNodes = ImmutableMap.copyOf(garNodes);
    graph.crNodes = ImmutableMap.copyOf(crNodes);
    graph.materialNodes = ImmutableMap.copyOf(materialNodes);
    graph.allNodes = ImmutableList.copyOf(nodes);
    graph.allEdges = ImmutableList.copyOf(allEdges);

    return graph;
  }

  /* package-private */
  void addEdge(AbstractSdgEdge edge) {
    // Called by edge makers. There is no duplicate check, so adding the same edge twice stores it
    // twice.
    incomingEdges.put(edge.getDestinationNode(), edge);
    outgoingEdges.put(edge.getSourceNode(), edge);
    allEdges.add(edge);
  }

  /* package-private */
  SdgMatprodNode getMaterialNode(Material mat) {
    // Returns the existing node for this key or creates one, so each distinct key maps to exactly
    // one node.
    return materialNodes.computeIfAbsent(mat, SdgMatprodNode::new);
  }

  /* package-private */
  SdgGarNode getGarNode(GeneralizedActionRequest gar) {
    // Throws IllegalStateException in GOR mode.
    Preconditions.checkState(nodeMode == NodeMode.GAR);
    return garNodes.computeIfAbsent(gar, SdgGarNode::new);
  }

  /* package-private */
  SdgGorNode getGorNode(GeneralizedOrderRequest gor) {
    // Throws IllegalStateException in GAR mode.
    Preconditions.checkState(nodeMode == NodeMode.GOR);
    return gorNodes.computeIfAbsent(gor, SdgGorNode::new);
  }

  /* package-private */
  SdgCrNode getCrNode(CustomerRequest cr) {
    return crNodes.computeIfAbsent(cr, SdgCrNode::new);
  }

  /* package-private */
  SdgSrNode getSrNode(SupplyRequest sr) {
    return srNodes.computeIfAbsent(sr, SdgSrNode::new);
  }

  /* package-private */
  SdgEsaNode getEsaNode(ExternalStoreActivity esa) {
    return esaNodes.computeIfAbsent(esa, SdgEsaNode::new);
  }
}
