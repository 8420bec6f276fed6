package cz.dalteza.inplan.report.usage;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Bubble;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Flood island capacity, fill free time after t with some normtime.
 */
public class IslandFlooder {
	private List<Iterator<WorkplaceActivity>> iterators;
	private List<WorkplaceActivity> currentWas;
	private long t;
	private long remaining;
	private final int n;
	
	
	public IslandFlooder(@Nonnull Superplan superplan, @Nonnull CapabilityIsland island, long from, long normtime) {
		// A normtime of 0 makes flood return from unchanged.
		Preconditions.checkArgument(normtime >= 0, "normtime cannot be negative");
		Preconditions.checkNotNull(island, "island cannot be null");
		Preconditions.checkNotNull(superplan, "superplan cannot be null");
				
		Plan plan = superplan.getPlan();
		List<Workplace> wps = island.getWorkplaces();
		n = wps.size();
		this.iterators = Lists.newArrayListWithCapacity(n);
		this.currentWas = Lists.newArrayListWithCapacity(n);
		
		for (int i = 0; i < n; i++) {
			// Each workplace gets a forward iterator from `from`. currentWas holds that
			// workplace's current capacity activity, or null once it is exhausted.
			iterators.add(plan.getWorkplaceSchedule(wps.get(i)).forwardIteratorWithBubbles(from, true));
			currentWas.add(null);//initially set null, v iterToNextFree(i) se nastavi na první valid (free) wpa	
			iterToNextFree(i);
		}
		this.remaining = normtime;
		this.t = from;		
	}

	/**
	 * Returns time when normtime is completed.
	 */
	public long flood(){
		while (remaining > 0){
			long minEnd = Long.MAX_VALUE;
			int activeCnt = 0;
			for (int i = 0; i < n; i++) {
				WorkplaceActivity wa = currentWas.get(i);
				if (wa == null){
					//no more activities on this workplace
				} else if (wa.getStart() <= t){
					activeCnt++;
					if (wa.getEnd() < minEnd){
						minEnd = wa.getEnd();						
					}
				} else if (wa.getStart() < minEnd){
					// minEnd is the nearest point where the number of active workplaces changes,
					// so consumption is linear up to it.
					minEnd = wa.getStart();
				}
			}
			
			if (activeCnt == 0){
				//neni zadny kandidat -> jdi na další skupinu
				t = Long.MAX_VALUE;
				for (int i = 0; i < n; i++) {
					WorkplaceActivity wa = currentWas.get(i);
					if (wa != null && wa.getStart() < t){
						t = wa.getStart();
					}
				}

				// Every workplace is exhausted, so Long.MAX_VALUE is returned: the normtime cannot
				// be placed.
				if (t == Long.MAX_VALUE){
					//v dane iteraci neni de facto kam jit -> cyklus skoncil (minEnd je Long.MAX_VALUE)
					break;
				}
			} else {
				// Active workplaces consume in parallel. Example: 2 active, t=0, minEnd=10 gives
				// spent 20. When minEnd is Long.MAX_VALUE, spent is unused.
				long spent = activeCnt * (minEnd - t);
				if (minEnd != Long.MAX_VALUE && remaining - spent >= 0){
					t = minEnd;
					remaining -= spent;
					for (int i = 0; i < n; i++) {
						WorkplaceActivity wa = currentWas.get(i);
						// Only workplaces whose activity ends exactly at minEnd move on.
						// Activities that are still pending are kept.
						if (wa != null && wa.getEnd() == minEnd){
							iterToNextFree(i);
						}
					}					
				} else {
					//remaining normtime ends within this interval, split among active workplaces
					t += (long) Math.ceil((double) remaining / activeCnt);
					break;
				}
			}
		}		
		return t;
	}

	/**
	 * Iteruje až a nastaví se na první volný WA.
	 */
	private void iterToNextFree(int i){
		WorkplaceActivity wa = null;
		Iterator<WorkplaceActivity> iter = iterators.get(i);
		while (iter.hasNext()) {
			WorkplaceActivity next = iter.next();
			
			// Only these activity kinds count as capacity. Every other activity is skipped.
			if (next instanceof RebuildActivity ||
				next instanceof ActionActivity ||
				next instanceof Bubble){
				
				wa = next;
				break;
			}
		}
		currentWas.set(i, wa);
	}
	
	public static long flood(@Nonnull Superplan superplan, @Nonnull CapabilityIsland island, long from, long normtime){
		return new IslandFlooder(superplan, island, from, normtime).flood();
	}

}
