/*
 * Ready-made visitors and visitor combinators for SDG nodes. The IS_ constants test a node's kind,
 * and the GET_ constants pull out the wrapped object. The two factory methods turn such a Boolean
 * test into a recursive walk along predecessors or successors that continues only through nodes
 * passing the test.
 */
package cz.dalteza.inplan.sdgraph;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

public class SdgNodeVisitors {
    /**
     * The adapter default of false means every kind except the overridden one answers false; the
     * other IS_ visitors follow the same pattern.
     */
    public static final SdgNodeVisitor<Boolean> IS_GOR = new SdgNodeVisitorAdapter<Boolean>(false) {
        @Override
        public Boolean visit(SdgGorNode node) {
            return true;
        }
    };
    /**
     * Throws UnsupportedOperationException on any non-GOR node; use GET_GOR_OR_NULL where other
     * kinds may occur.
     */
    public static final SdgNodeVisitor<GeneralizedOrderRequest> GET_GOR = new SdgNodeVisitorExceptionThrowingAdapter<GeneralizedOrderRequest>() {
        @Override
        public GeneralizedOrderRequest visit(SdgGorNode node) {
            return node.getGor();
        }
    };

    /**
     * The no-argument adapter default makes every non-GOR node answer null.
     */
    public static final SdgNodeVisitor<GeneralizedOrderRequest> GET_GOR_OR_NULL = new SdgNodeVisitorAdapter<GeneralizedOrderRequest>() {
        @Override
        public GeneralizedOrderRequest visit(SdgGorNode node) {
            return node.getGor();
        }
    };

    public static final SdgNodeVisitor<Boolean> IS_GAR = new SdgNodeVisitorAdapter<Boolean>(false) {
        @Override
        public Boolean visit(SdgGarNode node) {
            return true;
        }
    };

    public static final SdgNodeVisitor<Boolean> IS_CR = new SdgNodeVisitorAdapter<Boolean>(false) {
        @Override
        public Boolean visit(SdgCrNode node) {
            return true;
        }
    };

    /**
     * Same split as for GOR: this one throws on any other kind, while the variant below returns
     * null.
     */
    public static final SdgNodeVisitor<CustomerRequest> GET_CR = new SdgNodeVisitorExceptionThrowingAdapter<CustomerRequest>() {
        @Override
        public CustomerRequest visit(SdgCrNode node) {
            return node.getCustomerRequest();
        }
    };
    public static final SdgNodeVisitor<CustomerRequest> GET_CR_OR_NULL = new SdgNodeVisitorAdapter<CustomerRequest>() {
        @Override
        public CustomerRequest visit(SdgCrNode node) {
            return node.getCustomerRequest();
        }
    };

    public static final SdgNodeVisitor<Boolean> IS_SR = new SdgNodeVisitorAdapter<Boolean>(false) {
        @Override
        public Boolean visit(SdgSrNode node) {
            return true;
        }
    };

    public static final SdgNodeVisitor<Boolean> IS_ESA = new SdgNodeVisitorAdapter<Boolean>(false) {
        @Override
        public Boolean visit(SdgEsaNode node) {
            return true;
        }
    };

    /**
     * True only for SdgMatprodNode, the node standing for a material.
     */
    public static final SdgNodeVisitor<Boolean> IS_MATERIAL = new SdgNodeVisitorAdapter<Boolean>(false) {
        @Override
        public Boolean visit(SdgMatprodNode node) {
            return true;
        }
    };

    /**
     * Returns the wrapped object typed as Object, leaving the caller to check its type; each
     * content overload simply hands back what it receives.
     */
    public static final SdgNodeVisitor<Object> GET_CONTENTS = new SdgNodeContentsVisitor<Object>() {

        @Override
        public Object visit(SupplyRequest sr) {
            return sr;
        }

        @Override
        public Object visit(ExternalStoreActivity esa) {
            return esa;
        }

        @Override
        public Object visit(GeneralizedOrderRequest gor) {
            return gor;
        }

        @Override
        public Object visit(GeneralizedActionRequest gar) {
            return gar;
        }

        @Override
        public Object visit(CustomerRequest cr) {
            return cr;
        }

        @Override
        public Object visit(Material material) {
            return material;
        }
    };


    /**
     * Creates a visitor which visits predecessors of SDG nodes.
     * <p>
     * The visitor visits all predecessors, if a node satisfies a given visitor.
     * </p>
     *
     * @param baseVisitor base visitor for predecessor nodes
     * @return visitor that visits predecessors of nodes satisfying the baseVisitor
     */
    public static SdgNodeVisitor<Void> predecessorsVisitor(SdgNodeVisitor<Boolean> baseVisitor) {
        // Each overload first asks the base visitor about this node, calling it directly so the
        // overload for the node's own class is picked, and recurses into direct predecessors only
        // on true. With IS_GOR, for example, a walk starting at a GOR node goes back through
        // predecessor GOR nodes and halts at the first non-GOR node, which is tested but not
        // expanded. The composite always returns null, so any result must be gathered as a side
        // effect of the base visitor.
        return new SdgNodeVisitor<Void>() {

            @Override
            public Void visit(SdgSrNode node) {
                if (baseVisitor.visit(node)) {
                    visitPredecessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgCrNode node) {
                if (baseVisitor.visit(node)) {
                    visitPredecessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgGorNode node) {
                if (baseVisitor.visit(node)) {
                    visitPredecessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgGarNode node) {
                if (baseVisitor.visit(node)) {
                    visitPredecessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgEsaNode node) {
                if (baseVisitor.visit(node)) {
                    visitPredecessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgMatprodNode node) {
                if (baseVisitor.visit(node)) {
                    visitPredecessors(node);
                }
                return null;
            }

            // No visited set is kept: a node reachable through several paths is tested once per
            // path, and its ancestors are walked again each time.
            private void visitPredecessors(SdgNode node) {
                for (SdgNode pred : node.getDirectPredecessors()) {
                    pred.accept(this);
                }
            }
        };
    }

    /**
     * Mirror of predecessorsVisitor that walks direct successors instead. The same rules apply:
     * the start node is tested too, a false answer stops expansion at that node, the result is
     * null, and shared descendants are visited once per path.
     */
    public static SdgNodeVisitor<Void> successorsVisitor(SdgNodeVisitor<Boolean> baseVisitor) {
        return new SdgNodeVisitor<Void>() {

            @Override
            public Void visit(SdgSrNode node) {
                if (baseVisitor.visit(node)) {
                    visitSuccessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgCrNode node) {
                if (baseVisitor.visit(node)) {
                    visitSuccessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgGorNode node) {
                if (baseVisitor.visit(node)) {
                    visitSuccessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgGarNode node) {
                if (baseVisitor.visit(node)) {
                    visitSuccessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgEsaNode node) {
                if (baseVisitor.visit(node)) {
                    visitSuccessors(node);
                }
                return null;
            }

            @Override
            public Void visit(SdgMatprodNode node) {
                if (baseVisitor.visit(node)) {
                    visitSuccessors(node);
                }
                return null;
            }

            // Recursion goes through accept so each successor reaches the overload for its
            // concrete class.
            private void visitSuccessors(SdgNode node) {
                for (SdgNode pred : node.getDirectSuccessors()) {
                    pred.accept(this);
                }
            }
        };
    }
}
