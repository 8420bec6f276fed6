/*
 * Scores an operation by the negated requested quantity of its nearest generalized order request,
 * so a larger order scores lower: a quantity of 250 gives -250.0.
 */
package cz.dalteza.inplan.planning.mokos;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;

public class QtyScorer extends AbstractOperationScorer<Double> {
    
    public QtyScorer() {
        super("qty_score");
    }
    
    @Override
    protected Double getOperationScore(Operation op) {
        GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(op.getGar());
        return -gor.getRequestedQty();
    }
}
