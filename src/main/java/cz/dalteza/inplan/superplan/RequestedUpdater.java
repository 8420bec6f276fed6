/*
 * Sets requested quantities on visited requests. An order request takes the given quantity as is.
 * An action request takes the quantity its action derives from it.
 */
package cz.dalteza.inplan.superplan;

/**
 * Updates requested quantities through an entire PTN.
 */
public class RequestedUpdater extends ProductionTreeVisitorAdapter {

	private double requestedQty;

	public RequestedUpdater(double requestedQty) {
		this.requestedQty = requestedQty;
	}

	@Override
	public void visit(GeneralizedActionRequest gar) {
		gar.unsafeSetRequestedQty(gar.getAction().computeRequestedQty(this.requestedQty));
	}

	@Override
	public void visit(GeneralizedOrderRequest gor) {
		updateRequestedQty(gor);
	}
	
	private void updateRequestedQty(GeneralizedRequest gr) {
		gr.unsafeSetRequestedQty(requestedQty);
	}
}
