/*
 * Supplies the keys by which activities of an overriding schedule and a target schedule are
 * paired. Target activities are keyed by their in-plan owner. Overriding activities are keyed by
 * their owner, by getNearestGor's result for production tree owners, by a transaction's target, or
 * by null.
 */
package cz.dalteza.inplan.store;

import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.ProductionTreeNode;

public class EstimatePairingStoreView extends PairingStoreView {
	
	public EstimatePairingStoreView(StoreSchedule targetSchedule, StoreSchedule overridingSchedule) {
		super(targetSchedule, overridingSchedule);
	}
	
	@Override
	protected Object getPairingKeyFromOverriding(StoreActivity sa) {
		Object key;
		if (sa instanceof InPlanStoreActivity) {
			StoreActivityOwner owner = ((InPlanStoreActivity) sa).getOwner();
			if (owner instanceof ProductionTreeNode)
				key = ProductionTreeAlgorithms.getNearestGor((ProductionTreeNode) owner);
			else
				key = owner;
		} else if (sa instanceof TransactionStoreActivity) {
			key = ((TransactionStoreActivity) sa).getTarget();
		} else
			key = null;
		return key;
	}
	
	@Override
	protected Object getPairingKeyFromTarget(StoreActivity sa) {
		// A target schedule may hold only in-plan activities; anything else throws
		// IllegalStateException.
		if (!(sa instanceof InPlanStoreActivity))
			throw new IllegalStateException("Unexpected type of activity: " + sa.getClass());
		
		return ((InPlanStoreActivity) sa).getOwner();
	}
	
	/**
	 * Copies the structure of both underlying schedules into a new view of the same kind.
	 */
	@Override
	public PairingStoreView copyStoreStructure() {
		return new EstimatePairingStoreView(targetSchedule.copyStoreStructure(),
				overridingSchedule.copyStoreStructure());	
	}
}
