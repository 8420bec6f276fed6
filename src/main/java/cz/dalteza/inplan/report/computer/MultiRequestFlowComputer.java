/*
 * Collects, for a chosen order or customer request node, every chain of order-request predecessors
 * in the store-dependency graph and wraps each chain as a flow path. A depth-first walk from the
 * root follows only direct predecessors that are generalized order nodes. Each node where the walk
 * stops ends one chain, which becomes a path unless empty. setRootObject must be called before
 * compute.
 */
package cz.dalteza.inplan.report.computer;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.report.LinkedNode;
import cz.dalteza.inplan.report.result.MultiRequestFlowPath;
import cz.dalteza.inplan.report.result.MultiRequestFlowResult;
import cz.dalteza.inplan.sdgraph.SdgCrNode;
import cz.dalteza.inplan.sdgraph.SdgGorNode;
import cz.dalteza.inplan.sdgraph.SdgNode;
import cz.dalteza.inplan.sdgraph.SdgNodeVisitors;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class MultiRequestFlowComputer extends AbstractReportComputer<MultiRequestFlowResult> {
    private SdgNode root = null;

    public MultiRequestFlowComputer() {
    }

    public void setRootObject(SdgGorNode gorNode) {
        this.root = gorNode;
    }

    public void setRootObject(SdgCrNode crNode) {
        this.root = crNode;
    }

    /**
     * Every path runs setup with the full list before any path is initialized; the two separate
     * loops keep that order.
     */
    @Override
    public MultiRequestFlowResult compute(Superplan superplan) {
        if (root == null) {
            throw new IllegalStateException();
        }
        StoreDependencyGraph sdg = superplan.getSDGraph();
        List<MultiRequestFlowPath> paths = Lists.newArrayList(findPaths(sdg, root));
        for (MultiRequestFlowPath path : paths) {
            path.setup(paths);
        }
        for (MultiRequestFlowPath path : paths) {
            path.initialize();
        }
        return new MultiRequestFlowResult(paths);
    }

    private static Set<MultiRequestFlowPath> findPaths(StoreDependencyGraph sdg, SdgNode root) {
        List<LinkedNode<SdgNode>> leaves = Lists.newLinkedList();
        findPathsRecursive(sdg, new LinkedNode<>(root), leaves);
        // LinkedHashSet keeps discovery order and drops paths equal to one already found.
        Set<MultiRequestFlowPath> paths = Sets.newLinkedHashSet();
        for (LinkedNode<SdgNode> leaf : leaves) {
            MultiRequestFlowPath path = new MultiRequestFlowPath(leaf, sdg);
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        return Collections.unmodifiableSet(paths);
    }

    /**
     * A node reached by several routes is walked once per route, so each route to a leaf yields
     * its own chain linked back to the root.
     */
    private static void findPathsRecursive(StoreDependencyGraph sdg, LinkedNode<SdgNode> parent, Collection<LinkedNode<SdgNode>> leaves) {
        Set<SdgNode> dependencies = parent.getValue().getDirectPredecessors();
        boolean isLeaf = true;
        if (!dependencies.isEmpty()) {
            for (SdgNode node : dependencies) {
                if (isNodeSupported(node)) {
                    isLeaf = false;
                    LinkedNode<SdgNode> child = new LinkedNode<>(node, parent);
                    findPathsRecursive(sdg, child, leaves);
                }
            }
        }
        if (isLeaf) {
            leaves.add(parent);
        }
    }

    private static boolean isNodeSupported(SdgNode node) {
        return node.accept(SdgNodeVisitors.IS_GOR);
    }
}
