package cz.dalteza.inplan.sdgraph;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public interface SdgNode {
    Set<SdgNode> getDirectSuccessors();

    default <T extends SdgNode> Set<T> getDirectSuccessors(Class<T> nodeType) {
        // Guards raw or unchecked callers; with generics intact the bound already holds. Returns a
        // fresh mutable copy.
        Preconditions.checkArgument(SdgNode.class.isAssignableFrom(nodeType), "%s is not a subclass of SdgNode.", nodeType.getSimpleName());
        return Sets.newHashSet(Iterables.filter(getDirectSuccessors(), nodeType));
    }

    default Set<SdgNode> getTransitiveSuccessors() {
        // There is no visited set, so the graph must be acyclic or this recurses without end. A
        // node reached by several paths is walked once per path.
        Set<SdgNode> successors = Sets.newHashSet();
        for (SdgNode sdgNode : getDirectSuccessors()) {
            successors.add(sdgNode);
            successors.addAll(sdgNode.getTransitiveSuccessors());
        }
        return successors;
    }

    default <T extends SdgNode> Set<T> getTransitiveSuccessors(Class<T> nodeType) {
        Preconditions.checkArgument(SdgNode.class.isAssignableFrom(nodeType), "%s is not a subclass of SdgNode.", nodeType.getSimpleName());
        return Sets.newHashSet(Iterables.filter(getTransitiveSuccessors(), nodeType));
    }

    default Set<SdgNode> getTransitiveSuccessors(Predicate<SdgNode> filter) {
        // Sets.filter gives a view, but over a freshly built set, so later graph changes don't
        // show.
        return Sets.filter(getTransitiveSuccessors(), filter::test);
    }

    Set<SdgNode> getDirectPredecessors();

    default <T extends SdgNode> Set<T> getDirectPredecessors(Class<T> nodeType) {
        Preconditions.checkArgument(SdgNode.class.isAssignableFrom(nodeType), "%s is not a subclass of SdgNode.", nodeType.getSimpleName());
        return Sets.newHashSet(Iterables.filter(getDirectPredecessors(), nodeType));
    }

    default Set<SdgNode> getTransitivePredecessors() {
        // Same acyclic rule as getTransitiveSuccessors.
        Set<SdgNode> predecessors = Sets.newHashSet();
        for (SdgNode sdgNode : getDirectPredecessors()) {
            predecessors.add(sdgNode);
            predecessors.addAll(sdgNode.getTransitivePredecessors());
        }
        return predecessors;
    }

    default <T extends SdgNode> Set<T> getTransitivePredecessors(Class<T> nodeType) {
        Preconditions.checkArgument(SdgNode.class.isAssignableFrom(nodeType), "%s is not a subclass of SdgNode.", nodeType.getSimpleName());
        return Sets.newHashSet(Iterables.filter(getTransitivePredecessors(), nodeType));
    }

    default Set<SdgNode> getTransitivePredecessors(Predicate<SdgNode> filter) {
        return Sets.filter(getTransitivePredecessors(), filter::test);
    }

    List<SdgEdge> getOutgoingEdges();

    List<SdgEdge> getIncomingEdges();

    List<SdgEdge> getEdgesTo(SdgNode node);

    List<SdgEdge> getEdgesFrom(SdgNode node);

    /**
     * @return {@code true} if node has no outgoing edges
     */
    boolean isLeaf();

    /**
     * @return {@code true} if node has no incoming edges
     */
    boolean isRoot();

    double getTotalIncomingQty(@Nonnull Material material);

    double getTotalOutgoingQty(@Nonnull Material material);

    /**
     * returns the time the last incoming edge started:
     *
     * <p>
     * if the node doesn't have any predecessors, it was initially present (you could say it was created at {@code -inf}).
     * </p>
     *
     * @return the time this node was prepared
     */
    default long getMatprodPreparedTime() {
        if (isRoot()) {
            // Roots return UNSET_DATE rather than Long.MIN_VALUE. A non-root has an incoming edge,
            // so the loop below sets a real time.
            return GeneralizedRequest.UNSET_DATE;
        }
        long time = Long.MIN_VALUE;
        for (SdgEdge edge : getIncomingEdges()) {
            time = Math.max(time, edge.getStartTime());
        }
        return time;
    }

    /**
     * returns the time the last consumed material was delivered to this node:
     * <p>
     * if the node doesn't have any predecessors, it was initially present (you could say it was created at {@code -inf}).
     * </p>
     *
     * @return the time the last consumed material was delivered
     */
    default long getMaterialPreparedTime() {
        if (isRoot()) {
            return GeneralizedRequest.UNSET_DATE;
        }
        long time = Long.MIN_VALUE;
        for (SdgEdge edge : getIncomingEdges()) {
            // Products are skipped; if every incoming edge carries a Product, Long.MIN_VALUE comes
            // back.
            if (edge.getMaterial() instanceof Product) continue;
            time = Math.max(time, edge.getStartTime());
        }
        return time;
    }

    /**
     * returns the time the last produced material was delivered to this node:
     * <p>
     * if the node doesn't have any predecessors, it was initially present (you could say it was created at {@code -inf}).
     * </p>
     *
     * @return the time the last produced material was delivered
     */
    default long getProductPreparedTime() {
        if (isRoot()) {
            return GeneralizedRequest.UNSET_DATE;
        }
        long time = Long.MIN_VALUE;
        for (SdgEdge edge : getIncomingEdges()) {
            // Mirror of getMaterialPreparedTime: only Product edges count, and having none yields
            // Long.MIN_VALUE.
            if (!(edge.getMaterial() instanceof Product)) continue;
            time = Math.max(time, edge.getStartTime());
        }
        return time;
    }

    default boolean isComplete() {
        return true;
    }

    default boolean isProductionLeaf() {
        // Also true when there are no successors at all.
        for (SdgNode s : getDirectSuccessors()) {
            if (!(s instanceof SdgMatprodNode)) return false;
        }
        return true;
    }

    default MaterialSource getMaterialSource() {
        // Folds every incoming edge's source node into one source; with no incoming edges the
        // result stays UNAVAILABLE.
        MaterialSource source = MaterialSource.UNAVAILABLE;
        for(SdgEdge edge : getIncomingEdges()) {
            source = MaterialSource.combineSources(source, edge.getSourceNode());
        }
        return source;
    }

    default long getProductionStart(){
        // Earliest start date among all GOR nodes upstream, or -1 when there is none.
        long start = Long.MAX_VALUE;
        for(SdgGorNode node : getTransitivePredecessors(SdgGorNode.class)){
            start = Math.min(start, node.getGor().getStartDate());
        }
        if (start == Long.MAX_VALUE) return -1;
        return start;
    }


    double getMttQty(@Nonnull Material material, Collection<? extends SdgNode> destinationNodes);

    default double getMttQty(@Nonnull Material material, SdgNode destinationNode) {
        // Single-destination forms wrap the node in a one-element collection and delegate.
        return getMttQty(material, Collections.singletonList(destinationNode));
    }

    double getMttQty(Collection<? extends SdgNode> destinationNodes);

    default double getMttQty(SdgNode destinationNode) {
        return getMttQty(Collections.singletonList(destinationNode));
    }

    Set<SdgNode> getMttDestinations();

    Set<SdgNode> getMttSources();

    double getProbabilisticMttQty(Set<SdgNode> destinationNodes);

    default double getProbabilisticMttQty(SdgNode destination) {
        return getProbabilisticMttQty(Sets.newHashSet(destination));
    }

    <T> T accept(SdgNodeVisitor<T> visitor);
}
