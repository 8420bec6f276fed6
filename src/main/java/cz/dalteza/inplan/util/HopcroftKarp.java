package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

/**
 * Hopcroft-Karp algorithm.
 * <p>
 * It tries to match vertices on the left side of a graph with vertices on the right side.
 * Vertices from the left have unique identifiers so they can be distinguished from each other.
 * The same applies to the vertices on the right. But vertices from the left and right may be
 * represented by the same kind of objects (the same key).
 *
 * @param <V> Type of keys for vertices in the left-hand side.
 * @param <U> Type of keys for vertices in the right-hand side.
 */
public class HopcroftKarp<V, U> {

    /**
     * Adjacency lists.
     */
    private Multimap<V, U> adj;

    /**
     * A mapping from vertices on the left to vertices on the right.
     */
    private Map<V, U> pairG1;

    /**
     * A mapping from vertices on the right to vertices on the left.
     */
    private Map<U, V> pairG2;

    /**
     * A mapping from vertices on the left to their "level" in the graph.
     * Every time a vertex is reached from one side of the graph, its "level"
     * is recorded here.
     */
    private Map<V, Integer> dist;

    /**
     * Constructs an object. Instances are usually obtained via {@link #create()}.
     */
    public HopcroftKarp() {
        adj = ArrayListMultimap.create();
        pairG1 = Maps.newHashMap();
        pairG2 = Maps.newHashMap();
        dist = Maps.newHashMap();
    }

    /**
     * Factory method.
     *
     * @param <V> Type of keys for vertices in the left-hand side.
     * @param <U> Type of keys for vertices in the right-hand side.
     * @return An instance.
     */
    public static <V, U> HopcroftKarp<V, U> create() {
        return new HopcroftKarp<V, U>();
    }

    /**
     * Adds a single edge.
     *
     * @param v The key of an vertex on the left.
     * @param u The key of an vertex on the right.
     */
    public void addEdge(V v, U u) {
        Preconditions.checkNotNull(v);
        Preconditions.checkNotNull(u);
        // Both endpoints are registered as unmatched (null value); only pairG1 keys are iterated
        // by bfs and run.
        pairG1.put(v, null);
        pairG2.put(u, null);
        adj.put(v, u);
    }

    /**
     * Runs a breadth-first search.
     * <p>
     * Performs a grouping of vertices from the left-hand side according to their
     * distance from unmatched vertices. It returns true if there exists an
     * augmenting path.
     *
     * @return True if there exists an augmenting path, false otherwise.
     */
    private boolean bfs() {
        LinkedList<V> q = Lists.newLinkedList();
        for (Map.Entry<V, U> entry : pairG1.entrySet()) {
            V v = entry.getKey();
            U pairU = entry.getValue();
            // Free left vertices are the BFS roots at level 0; matched ones start unreached (-1).
            if (pairU == null) {
                dist.put(v, 0);
                q.addLast(v);
            } else {
                dist.put(v, -1);
            }
        }
        // setting up the root
        dist.put(null, -1);
        // start searching
        while (!q.isEmpty()) {
            V v = q.pop();
            Collection<U> vec = adj.get(v);
            for (U u : vec) {
                V nextV = pairG2.get(u);
                // dist always holds nextV, because pairG2 values are either null or left vertices
                // already keyed in dist.
                if (dist.get(nextV).intValue() == -1) {
                    dist.put(nextV, dist.get(v).intValue() + 1);
                    // if pair[u] was NIL reaching NIL again means a shortest path was found
                    if (nextV != null) {
                        q.addLast(nextV);
                    }
                }
            }
        }
        return dist.get(null).intValue() != -1;
    }

    /**
     * Finds an augmenting path.
     *
     * @param v Vertex on the left which is expected to be part of a new match.
     * @return True if v has been matched, false otherwise.
     */
    private boolean dfs(V v) {
        if (v != null) {
            Collection<U> vec = adj.get(v);
            for (U u : vec) {
                V nextV = pairG2.get(u);
                // Only edges into the next BFS layer are followed. dfs(null) is true, meaning a
                // free right vertex was reached.
                if (dist.get(nextV).intValue() == dist.get(v).intValue() + 1 && dfs(nextV)) {
                    pairG1.put(v, u);
                    pairG2.put(u, v);
                    return true;
                }
            }
            // A dead end is removed from the layered graph so it is not searched again in this
            // phase.
            dist.put(v, -1);
            return false;
        }
        return true;
    }

    /**
     * Performs the magic. This algorithm can be run only once so the second run
     * will result in an {@code IllegalStateException}.
     *
     * @return Number of matched vertices.
     */
    public int run() {
        // pairG1 is filled only by addEdge, so an empty map means no edges were added.
        Preconditions.checkState(!pairG1.isEmpty(), "There are no edges.");
        // The first bfs fills dist, so a non-empty dist means run already happened.
        Preconditions.checkState(dist.isEmpty(), "HopcroftKarp.run() cannot be executed multiple times.");
        int matching = 0;
        // Loop while an augmenting path exists
        while (bfs()) {
            // augment along shortest paths from unmatched vertices
            for (Map.Entry<V, U> entry : pairG1.entrySet()) {
                V v = entry.getKey();
                U u = entry.getValue();
                if (u == null && dfs(v)) {
                    // Each successful dfs adds exactly one pair, so the count equals the final
                    // matching size.
                    matching++;
                }
            }
        }
        return matching;
    }

    /**
     * Returns the resulting matching map. Make sure to call {@link #run()}
     * before calling this method.
     *
     * @return The matching map.
     */
    public Map<V, U> getPairing() {
        // A live read-only view; before run every value is null.
        return Collections.unmodifiableMap(pairG1);
    }

}
