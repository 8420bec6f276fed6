package cz.dalteza.inplan.planning.mokos;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.util.ChangeTrackingSet;
import cz.dalteza.inplan.util.DefaultChangeTrackingSet;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.UnmodifiableChangeTrackingSet;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link Processor} implementation that keeps a lower bound for each workplace and passes it to
 * the operations that can be planned there.
 *
 * This processor has several roles:
 * <ul>
 * <li>Computes the lower bound for each {@link Operation} for each possible workplace and 
 * 		updates the composite bound of the {@code Operation} in response
 * <li>Tracks the changes of an input {@link ChangeTrackingSet} and passes the current operations
 * 		on to its successor.
 * </ul>
 * <p>
 * The idea behind lower bound is to limit the amount of computed planning every {@link Operation} 
 * would have to compute. On a non-cumulative workplace, the earliest the operation can be planned
 * is the first free space (bubble) in its schedule after the already planned activities. All the
 * planning done prior to this bound would be fruitless.
 * <p>
 * This processor is stateful, which means it has to be informed every time an operation is
 * planned. For implementation details, see the {@link #onOperationPlanned} method.
 * 
 * @see Scheduler
 */
public class WorkplaceBoundUpdater extends Processor 
{
	/** Stores lower bounds computed for individual workplaces. */
	private final Map<Workplace,Long> workplaceBounds = Maps.newIdentityHashMap();
	
	/** Current operations, used as output. */
	private final Set<Operation> outputOps = DefaultChangeTrackingSet.create();
	/**
	 * Read-only view handed to successors: they can read the tracked changes but cannot alter
	 * outputOps.
	 */
	private final Set<Operation> outputOpsView = new UnmodifiableChangeTrackingSet<Operation>(
			(ChangeTrackingSet<Operation>)outputOps);

	/**
	 * Operations not yet planned, indexed by every workplace they could run on; bound changes of a
	 * workplace are pushed to these.
	 */
	private final Multimap<Workplace, Operation> workplaceOperations = HashMultimap.create();
	
	private ShopConfiguration conf;
	private Plan plan;

	public WorkplaceBoundUpdater() 
	{

	}
	
	/**
	 * Also initializes the bounds of all workplaces.
	 */
	@Override
	public void setScheduler(Scheduler scheduler) 
	{
		super.setScheduler(scheduler);
		this.conf = getScheduler().getSuperplan().getShopConf();
		this.plan = getScheduler().getSuperplan().getPlan(); 

		// First initialize workplaceBounds: cumulative workplaces start at the fixation date,
		// other workplaces at the first bubble after it.
		long fix = scheduler.getSuperplan().getFixationDate();
		if (!GeneralizedRequest.isDateValid(fix)) {
			// An invalid fixation date falls back to 0, so bounds start at the beginning of each
			// schedule.
			fix = 0;
		}
		for (Workplace wp : scheduler.getSuperplan().getShopConf().getWorkplaces()) {
			workplaceBounds.put(wp, wp.isCumulative() ? fix : firstBubbleStart(wp, fix));
		}
	}
	
	@Override
	public void setSuccessors(List<Processor> successors) 
	{
		super.setSuccessors(successors);
		checkOneSuccessor();
	}
	
	/**
	 * Keeps the bounds up to date for future planning. For every workplace span of the planned
	 * {@link Operation}, the bound of a non-cumulative workplace is moved to the first bubble of the 
	 * appropriate {@link WorkplaceSchedule} starting at the end of the span; cumulative workplaces
	 * are handled by {@link #onCumOperationPlanned}.
	 */
	@Override
	public void onOperationPlanned(Operation op) 
	{
		Preconditions.checkState(op.isPlanned(), "Operation %s in not planned.", op);
		
		// Only the first planning of a planned operation is examined.
		for (Operation.WorkplaceSpan wpSpan : op.getPlannings().get(0).getWorkplaceAaSpans()) {
			Workplace opWp = wpSpan.getWorkplace();

			if (opWp.isCumulative()) {
				// Cumulative workplaces are solved through a very restrictive approximation of timespan 
				// between ActionActivity matching same criteria according to their cumulative/rebuild 
				// types.
				onCumOperationPlanned(op, opWp, wpSpan.getStart(), wpSpan.getEnd());
			} else {
				onNormalOperationPlanned(op, opWp, wpSpan.getEnd());
			}
		}
	}
	
	/**
	 * Handles operation planned on non-cumulative workplace.
	 */
	private void onNormalOperationPlanned(Operation pOp, Workplace wp, long end) 
	{
		long bound = firstBubbleStart(wp, end);
		workplaceBounds.put(wp, bound);
		// The planned operation is unregistered from all its possible workplaces so later bound
		// updates skip it.
		removeFromPossibleWps(pOp);
		// Update lower bound of all operations, that can be done on workplace
		for (Operation op : workplaceOperations.get(wp)) {
			op.updateCompositeBound(this, wp, bound);
		}
	}
	
	/**
	 * Handles operation planned on cumulative workplace.
	 */
	private void onCumOperationPlanned(Operation pOp, Workplace wp, long start, long end) 
	{
		CumulativeAction pOpAct = (CumulativeAction) pOp.getAction();
		// Cumulative actions are assumed here; the cast fails for any other action type.
		ActionActivity aa = Util.getLastPlannedAa(pOp);

		// Get the workplace activity at the start of the *last* planned ActionActivity of the
		// operation.
		Plan plan = getScheduler().getSuperplan().getPlan();
		WorkplaceActivity cwa = plan.getWorkplaceSchedule(wp).getActivity(aa.getStart(),
				WorkplaceSchedule.ActivityMatch.START_INCLUSIVE);
		// Consumption above 0.9999999 counts as full, which absorbs floating-point rounding of a
		// fully used capacity.
		boolean cwaFull = (cwa instanceof CumulativeWorkplaceActivity) && 
				((CumulativeWorkplaceActivity)cwa).getConsumption() > 0.9999999;

		// Bound operations with the same cumulation parameters by the end of the span if the
		// cumulative activity is full, by its start otherwise.
		String cumType = pOpAct.getCumulationType();
		String rebuildType = pOpAct.getRebuildType();
		long productionTime = pOpAct.getProductionTime();
		for (Operation op : workplaceOperations.get(wp)) {
			CumulativeAction opAct = (CumulativeAction) op.getAction();
			if (productionTime == opAct.getProductionTime() && 
							cumType.equals(opAct.getCumulationType()) &&
							rebuildType.equals(opAct.getRebuildType())) {
				// A full activity accepts no more operations, so matching operations may start
				// only after the span. Otherwise they may still join it at its start.
				op.updateCompositeBound(this, wp, cwaFull ? end : start);
			}
		}
	}

	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) 
	{
		// For a ChangeTrackingSet only the delta is applied, and the same read-only view is
		// returned on every call.
		if (ops instanceof ChangeTrackingSet) {
			ChangeTrackingSet.Changes<Operation> changes = ((ChangeTrackingSet<Operation>) ops).getChanges();
			// Simulate a batch update atop ChangeTrackingSet - the changes come in bulk, but are
			// further processed by the successors of this processor.
			for (Operation op : changes.getAdded()) {
				for (Workplace wp : getPossibleWorkplaces(op)) {
					// Newly added operations take the current bound of every capable workplace and
					// are registered for later updates.
					op.updateCompositeBound(this, wp, workplaceBounds.get(wp));
					workplaceOperations.put(wp, op);
				}
				outputOps.add(op);
			}
			
			for (Operation op : changes.getRemoved()) {
				outputOps.remove(op);
				for (Workplace wp : getPossibleWorkplaces(op)) {
					workplaceOperations.remove(wp, op);
				}
			}
			return Tuple.create(getDefaultSuccessor(), outputOpsView);
			
		} else {
			// A plain set only refreshes bounds; its operations are not registered, so planning
			// events never update them.
			for (Operation op : ops) {
				for (Workplace wp : getPossibleWorkplaces(op)) {
					op.updateCompositeBound(this, wp, workplaceBounds.get(wp));
				}
			}
			return Tuple.create(getDefaultSuccessor(), ops);
		}	
	}

	private Iterable<Workplace> getPossibleWorkplaces(Operation op) 
	{
		String cap = op.getAction().getCapabilityReq();
		List<Workplace> res = conf.getWorkplaces(cap);
		// An operation no workplace can run is a state error, not skipped.
		Preconditions.checkState(!res.isEmpty(), "Operation %s cannot be positioned on any workplace.", op);
		return res;
	}
	
	private void removeFromPossibleWps(Operation op) 
	{
		for (Workplace wp : getPossibleWorkplaces(op)) {
			workplaceOperations.remove(wp, op);
		}
	}

	@VisibleForTesting
	protected long firstBubbleStart(Workplace wp, long t) 
	{
		long res = t;
		Iterator<WorkplaceActivity> it = plan.getWorkplaceSchedule(wp).forwardIterator(t, true);
		WorkplaceActivity wpa;
		// Activities starting at or before res are consumed and res jumps to their end; the first
		// gap stops the walk. Example: t=10, activities [5,20), [20,30), [40,50) give 30. An empty
		// schedule gives t.
		while (it.hasNext()) {
			if ((wpa = it.next()).getStart() > res)
				// We got a bubble! Return.
				break;
			else 
				res = wpa.getEnd();
		}
		return res;
	}

}
