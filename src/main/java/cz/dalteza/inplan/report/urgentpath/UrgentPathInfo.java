/*
 * Holds the result of an urgent-path analysis for one customer request: the GARs on the path,
 * per-GAR production and waiting records, one material waiting, MTO quantities per GOR and the
 * request's finish time. The constructor copies every map and the GAR list into immutable Guava
 * collections and computes the total production and waiting times once, so later getters and the
 * value-added index only read stored values. The static builder methods return an
 * UrgentPathInfoBuilder tied to a superplan.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.sdgraph.MaterialSource;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Immutable.
 * 
 */
public class UrgentPathInfo {
	
	private final CustomerRequest cr;
	
	private final long fixationDate;
	
	/** The latest source of the material for the corresponding customer request */
	private final MaterialSource crMaterialSource;
	
	private final long crFinishedTime;
	
	/** GARs of the urgent path from the deepest dependent GAR to the customer request. */
	private final ImmutableList<GeneralizedActionRequest> gars;
	
	private final Map<GeneralizedOrderRequest, Double> mtoQtys;
	
	private final ImmutableMap<GeneralizedActionRequest, ReleaseDateWaiting> releaseDateWaiting;
	
	private final ImmutableMap<GeneralizedActionRequest, AuthorizationWaiting> authorizationWaiting;

	private final ImmutableMap<GeneralizedActionRequest, CapacityWaiting> capacityWaiting;
	
	private final ImmutableMap<GeneralizedActionRequest, ToolWaiting> toolWaiting;
	
	private final MaterialWaiting materialWaiting;
	
	private final ImmutableMap<GeneralizedActionRequest, Production> production;
	
	private final long totalWaitingTime;
	
	private final long totalProductionTime;
	
	public static UrgentPathInfoBuilder builder( Superplan superplan) {
		// The one-argument form uses the QUOTA initial waiting analyzer.
		return builder(superplan, InitialWaitingAnalyzers.QUOTA);
	}
	
	public static UrgentPathInfoBuilder builder( Superplan superplan, InitialWaitingAnalyzers initialWaitingAnalyzer) {
		return new UrgentPathInfoBuilder(superplan, initialWaitingAnalyzer);
	}

	public UrgentPathInfo(
			List<GeneralizedActionRequest> gars,
			Map<GeneralizedActionRequest, Production> production,
			MaterialWaiting materialWaiting,
			Map<GeneralizedActionRequest, CapacityWaiting> capacityWaiting,
			Map<GeneralizedActionRequest, ToolWaiting> toolWaiting,
			Map<GeneralizedActionRequest, ReleaseDateWaiting> releaseDateWaiting,
			Map<GeneralizedActionRequest, AuthorizationWaiting> authorizationWaiting,
			Map<GeneralizedOrderRequest, Double> mtoQtys,
			long fixationDate,
			CustomerRequest cr,
			MaterialSource crMaterialSource,
			long crFinishedTime) {
		
		// ImmutableMap.copyOf and ImmutableList.copyOf throw NullPointerException on null keys,
		// values or elements, so every map and list passed in must be null-free. materialWaiting
		// is kept without a copy and may be null, which the waiting total below allows for.
		this.production = ImmutableMap.copyOf(production);
		this.materialWaiting = materialWaiting;
		this.capacityWaiting = ImmutableMap.copyOf(capacityWaiting);
		this.toolWaiting = ImmutableMap.copyOf(toolWaiting);
		this.releaseDateWaiting = ImmutableMap.copyOf(releaseDateWaiting);
		this.authorizationWaiting = ImmutableMap.copyOf(authorizationWaiting);
		this.gars = ImmutableList.copyOf(gars);
		this.mtoQtys = ImmutableMap.copyOf(mtoQtys);
		this.fixationDate = fixationDate;
		this.cr = cr;
		this.crMaterialSource = crMaterialSource;
		this.crFinishedTime = crFinishedTime;
		
		// compute totals
		// total production
		long prodTime = 0L;
		for (Production prod : production.values()) {
			// Each production step counts its own length plus its logistic time.
			prodTime += prod.getLength() + prod.getLogisticTime();
		}
		totalProductionTime = prodTime;
		
		// The waiting total is the material waiting (zero when absent) plus every capacity and
		// authorization waiting; tool and release-date waitings are stored but not summed. For
		// example, material 5, capacity 3 and 2, and authorization 1 give 11.
		long waitTime = materialWaiting == null ? 0L : materialWaiting.getLength();
		for (CapacityWaiting cw : capacityWaiting.values()) {
			waitTime += cw.getLength();
		}
		for (AuthorizationWaiting aw : authorizationWaiting.values()) {
			waitTime += aw.getLength();
		}
		totalWaitingTime = waitTime;
	}
	
	public long getFixationDate() {
		return fixationDate;
	}

	public CustomerRequest getCr() {
		return cr;
	}
	
	public MaterialSource getCrMaterialSource() {
		return crMaterialSource;
	}
	
	public long getCrFinishedTime() {
		return crFinishedTime;
	}
	
	public boolean isCrDelayed() {
		return getCrDelay() > 0;
	}
	
	public long getCrDelay() {
		// Positive means the request finishes late: finishing at 120 against a request time of 100
		// gives 20, and equal times give 0, which isCrDelayed treats as not delayed.
		return crFinishedTime - cr.getTime();
	}
	
	/**
	 * Gets the time of the corresponding customer request.
	 * 
	 * @return time of CR
	 */
	public long getCrTime() {
		return cr.getTime();
	}
	
	/**
	 * Gets GORs on the urgent path.
	 * 
	 * @return list of GORs from top to bottom
	 */
	public ImmutableList<GeneralizedOrderRequest> getGors() {
		// The linked set drops repeated GORs while keeping the order in which they first appear
		// along gars.
		LinkedHashSet<GeneralizedOrderRequest> gors = Sets.newLinkedHashSet();
		for (GeneralizedActionRequest gar : this.gars) {
			gors.add(ProductionTreeAlgorithms.getNearestGor(gar));
		}
		return ImmutableList.copyOf(gors);
	}
	
	public List<GeneralizedActionRequest> getGarsOfGor(String gorId) {
		List<GeneralizedActionRequest> res = Lists.newArrayList();
		for (GeneralizedActionRequest gar : this.gars) {
			// GARs without a nearest GOR are skipped, and GORs are matched by id rather than by
			// identity.
			GeneralizedOrderRequest gor = ProductionTreeAlgorithms.getNearestGor(gar);
			if (gor != null && gor.getId().equals(gorId)) {
				res.add(gar);
			}
		}
		return res;
	}
	
	/**
	 * Gets GARs on the urgent path.
	 * 
	 * @return list of GARs from top to bottom, does not have to be continuous
	 */
	public ImmutableList<GeneralizedActionRequest> getGars() {
		return this.gars;
	}
	
	public double getGorMtoQty(GeneralizedOrderRequest gor) {
		// The stored Double is unboxed, so a GOR with no entry throws NullPointerException.
		return mtoQtys.get(gor);
	}
	
	public ReleaseDateWaiting getReleaseDateWaiting(GeneralizedActionRequest gar) {
		return releaseDateWaiting.get(gar);
	}
	
	public AuthorizationWaiting getAuthorizationWaiting(GeneralizedActionRequest gar) {
		return authorizationWaiting.get(gar);
	}
	
	public MaterialWaiting getMaterialWaiting() {
		return materialWaiting;
	}
	
	public CapacityWaiting getCapacityWaiting(GeneralizedActionRequest gar) {
		return capacityWaiting.get(gar);
	}
	
	public ToolWaiting getToolWaiting(GeneralizedActionRequest gar) {
		return toolWaiting.get(gar);
	}
	
	public Production getProduction(GeneralizedActionRequest gar) {
		return production.get(gar);
	}
	
	public Collection<Waiting> getAllWaitings() {
		// The order is the material waiting first, if present, then authorization, capacity and
		// tool waitings; release-date waitings are not included. The extra slot in the capacity is
		// for the material waiting.
		List<Waiting> res = Lists.newArrayListWithCapacity(
				1 + authorizationWaiting.size() + capacityWaiting.size() + toolWaiting.size());
		if (materialWaiting != null) {
			res.add(materialWaiting);
		}
		res.addAll(authorizationWaiting.values());
		res.addAll(capacityWaiting.values());
		res.addAll(toolWaiting.values());
		return res;
	}
	
	public void accept(WaitingVisitor visitor) {
		// Waitings are visited in the order getAllWaitings returns them, so the visitor never
		// receives release-date waitings.
		for (Waiting waiting : getAllWaitings()) {
			waiting.accept(visitor);
		}
	}
	
	public long getTotalWaitingTime() {
		return totalWaitingTime;
	}
	
	public long getTotalProductionTime() {
		return totalProductionTime;
	}
	
	public double getValueAddedIndex() {
		// Share of production in production plus waiting: 30 production and 10 waiting give 0.75;
		// when both totals are zero the division yields NaN.
		return (double) getTotalProductionTime() / ((double) getTotalWaitingTime() + (double) getTotalProductionTime());
	}
	
}
