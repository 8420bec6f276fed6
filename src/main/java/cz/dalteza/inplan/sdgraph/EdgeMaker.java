/*
 * Base for the steps that add edges to a graph under construction. The builder, its superplan and
 * its node mode are captured once, and subclasses use them in makeEdges.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.superplan.Superplan;

abstract class EdgeMaker {

  protected final StoreDependencyGraphBuilder b;
  protected final Superplan superplan;
  protected final StoreDependencyGraphBuilder.NodeMode nodeMode;

  EdgeMaker(StoreDependencyGraphBuilder b) {
    this.b = b;
    this.superplan = b.getSuperplan();
    this.nodeMode = b.getNodeMode();
  }

  protected abstract void makeEdges();
}
