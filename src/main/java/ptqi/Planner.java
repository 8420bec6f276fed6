/*
 * Runs a fixed sequence of planning steps that all mutate one shared Superplan and report into one
 * ErrorLog. It drops GORs with no remaining quantity, runs MRP, moves release dates by a
 * preproduction horizon, computes pull ordering and copies it to GARs, adds missing tools, delays
 * cooperation actions, and schedules with a chain of processors. It then adds supply requests and
 * logs what stayed unplanned. The steps must run in this order because each one reads what the
 * earlier ones wrote. The interrupt flag is checked between steps, and scheduling progress is
 * forwarded to registered listeners as a fraction.
 */
package ptqi;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp2.DayTimeRounder;
import cz.dalteza.inplan.mrp2.DefaultMaterialChangesCollector;
import cz.dalteza.inplan.mrp2.DefaultSupplyFactory;
import cz.dalteza.inplan.mrp2.GorSupply;
import cz.dalteza.inplan.mrp2.MaterialAggHorizonTimeRounder;
import cz.dalteza.inplan.mrp2.MaterialIncrementalMrpNamingStrategy;
import cz.dalteza.inplan.mrp2.Mrp;
import cz.dalteza.inplan.mrp2.MrpNamingStrategy;
import cz.dalteza.inplan.mrp2.PrDdSortKeyExtractor;
import cz.dalteza.inplan.mrp2.PrioPropertyTransferer;
import cz.dalteza.inplan.mrp2.PullOrdering;
import cz.dalteza.inplan.mrp2.SortedPairingAlgorithm;
import cz.dalteza.inplan.mrp2.SrAdder;
import cz.dalteza.inplan.mrp2.Supply;
import cz.dalteza.inplan.mrp2.SupplyCreationException;
import cz.dalteza.inplan.mrp2.TimeRounder;
import cz.dalteza.inplan.planning.PlanningAdapter;
import cz.dalteza.inplan.planning.PlanningAlgorithmController;
import cz.dalteza.inplan.planning.PlanningProgressEvent;
import cz.dalteza.inplan.planning.PlanningRunner;
import cz.dalteza.inplan.planning.mokos.ActiongramBoundUpdater;
import cz.dalteza.inplan.planning.mokos.AlwaysRebuildStrategy;
import cz.dalteza.inplan.planning.mokos.DefaultPositioner;
import cz.dalteza.inplan.planning.mokos.GorLongPropertyScorer;
import cz.dalteza.inplan.planning.mokos.IdScorer;
import cz.dalteza.inplan.planning.mokos.LexicographicSelector;
import cz.dalteza.inplan.planning.mokos.MaterialBoundUpdater2;
import cz.dalteza.inplan.planning.mokos.MinBoundUpdater;
import cz.dalteza.inplan.planning.mokos.MokosScoreDefinition;
import cz.dalteza.inplan.planning.mokos.OperationDependencyFilter;
import cz.dalteza.inplan.planning.mokos.ParallelPositioningProcessor;
import cz.dalteza.inplan.planning.mokos.PlanningEndScorer;
import cz.dalteza.inplan.planning.mokos.Processor;
import cz.dalteza.inplan.planning.mokos.RebuildPositioningStart;
import cz.dalteza.inplan.planning.mokos.SameWorkplaceBoundUpdater;
import cz.dalteza.inplan.planning.mokos.Scheduler;
import cz.dalteza.inplan.planning.mokos.WeakFixationScorer;
import cz.dalteza.inplan.planning.mokos.WorkplaceBoundUpdater;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.sdgraph.SdgCrNode;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.StarvingGors;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.errlog.ErrorLog;
import cz.dalteza.inplan.util.problems.Problem;
import cz.dalteza.inplan.validation.PlanNotValidException;
import cz.dalteza.inplan.validation.ValidationResult;

import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ptqi.mokos.WeakJoinedOperationScorer;

public class Planner {

	private static final Logger log = LoggerFactory.getLogger(Planner.class);
	
	private static final boolean USE_NEW_MRP = true;
	/**
	 * The same property name is passed to the new MRP and to the scheduler's positioner, so both
	 * read fixed production time from one property.
	 */
	static final String FIXED_PRODUCTION_TIME_PROPERTY =  "FIXED_PRODUCTION_TIME";
	
	private final Superplan superplan;
	private final ErrorLog errorLog;
	private final List<PlannerProgressListener> listeners;
	/**
	 * Only the CHECK_TOOLS_AVAILABILITY key is read here, by addMissingTools.
	 */
	private final Map<String, String> planningParameters;
	
	public Planner(Superplan superplan, ErrorLog errorLog, Map<String, String>  planningParameters) {
		this.superplan = superplan;
		this.errorLog = errorLog;
		this.listeners = Lists.newArrayList();
		this.planningParameters = planningParameters;
	}

	/**
	 * A GOR counts as complete when its amount is below 1e-07 and it either has no GAR "-1" or
	 * that GAR's amount is also below 1e-07. Matches are collected into a list first, so the GOR
	 * collection is not changed while it is being streamed.
	 */
	private void removeCompletedGors() {
		List<GeneralizedOrderRequest> toRemove = superplan.getGors().stream()
		.filter(gor -> gor.getAmount() < 1e-07 && (gor.getGar("-1") == null || gor.getGar("-1").getAmount() < 1e-07)).toList();
		
		for (GeneralizedOrderRequest gor : toRemove) {
			superplan.removeGor(gor);
			errorLog.add(0, "completed_gor.removed", "mo", gor.getId());
		}
	}
	
	private void addMissingTools() {
		// The step is skipped only for the exact value "DO_NOT_CHECK"; a missing key still runs
		// the check.
		if(("DO_NOT_CHECK").equals(planningParameters.get("CHECK_TOOLS_AVAILABILITY")))
			return;
		
		List<Problem> toolProblems = StarvingGors.fixTools(superplan);
		for (Problem p : toolProblems) {
			// Problems with code "34000" are logged with their material reference; every other
			// problem gets a generic entry without details.
			if ("34000".equals(p.getErrorCode())) {
				errorLog.add(1, "missing_tool.add", "material", p.getReference());
			}
			else {
				errorLog.add(1, "missing_tool.other");
			}
		}
	}
	
	/**
	 * Release dates are only raised, never lowered; for example, release 100, fixation 50 and
	 * preparation time 80 give max(100, 130) = 130.
	 */
	private void shiftCooperations() {
		long fixationDate = superplan.getFixationDate();
		for (GeneralizedOrderRequest gor : superplan.getGors()) {
			for (GeneralizedActionRequest gar : gor.getGars()) {
				Action action = gar.getAction();
				if (action.getCapabilityReq().equals("_cooperation")) {
					gar.setReleaseDate(Math.max(gar.getReleaseDate(), fixationDate + action.getMinTimeToPrepare()));
				}
			}
		}
	}
	
	private boolean runMokos() {
		// An AtomicBoolean is used because the anonymous listener can only capture a final
		// variable but must still flip the result.
		final AtomicBoolean mokosResult = new AtomicBoolean(false);
		
		SimpleMokosRunner runner = new SimpleMokosRunner();
		try {
			runner.setSuperplan(superplan);
		} catch (PlanNotValidException e) {
			// validation is a no-op in SimpleMokosRunner
		}
		PlanningAlgorithmController pac = runner.getPlanningAlgorithmController();
		pac.addPlanningListener(new PlanningAdapter() {
			@Override
			public void onProgress(PlanningProgressEvent e) {
				// This guards against division by zero; for example, unit 3 of 12 reports 0.25,
				// and a unitCount of 0 reports 1.0.
				if (0 != e.getUnitCount()) {
					notifyProgressChanged((double) e.getUnit() / e.getUnitCount());
				}
				else {
					notifyProgressChanged(1.0);
				}
				
				// The result is true only if some progress event reported unit equal to unitCount.
				if (e.getUnit() == e.getUnitCount()) {
					mokosResult.set(true);
				}
				// Thread.interrupted() clears the flag. The unchecked exception leaves through
				// runner.run(), and run() turns it back into an InterruptedException.
				if (Thread.interrupted()) {
					throw new RuntimeInterruptedException();
				}
			}
		});
		runner.run();
		
		return mokosResult.get();
	}
	
	private void logUnplannedGors() {
		for (GeneralizedOrderRequest gor : superplan.getGors()) {
			// Runs after scheduling; any user-selected GOR whose amount is still above 1e-07 is
			// reported as not planned.
			if (gor.isUserSelected() && gor.getAmount() > 1e-07) {
				errorLog.add(1, "plan.cannot_plan", "gor", gor.getId());
			}
		}
	}
	
	private void logIncompleteCrs() {
		StoreDependencyGraph sdg = superplan.getSDGraph();
				
		for (CustomerRequest cr : superplan.getCustomerRequests()) {
			SdgCrNode n = sdg.getNode(cr);
			if (!n.isComplete()) {
				// The shortfall is the requested quantity minus the incoming quantity of the CR's
				// material; for example, 10 requested and 7 incoming logs missing 3.
				double miss = cr.getQty() - n.getTotalIncomingQty(cr.getMaterial());
				errorLog.add(1, "plan.incomplete_cr", "cr_name", cr.getId(), "missing", miss, "total", cr.getQty());
			}
		}
	}
	
	private void logBrokenMaterials() {
		StoreSchedule ss = superplan.getPlan().getStoreSchedule(StoreType.POSSIBLE_ESTIMATE_VIEW);
		
		for (Material m : superplan.getShopConf().getMaterials()) {
			// Only materials without a valid horizon date are checked. A negative quantity at
			// infinite time is reported as its positive value, so -4 logs missing 4.
			if (!GeneralizedOrderRequest.isDateValid(m.getMaterialHorizon())) {
				double q = ss.getInfTimeQty(m);
				if (q < -1e-07) {
					errorLog.add(2, "plan.unorderable_material", "material", m.getName(), "missing", -q);
				}
			}
		}
	}
	
	private void addSrs() {
		// Rounding combines day rounding with rounding by the material aggregation horizon before
		// supply requests are aggregated.
		TimeRounder timeRounder = new CombinedTimeRounder(
			Arrays.asList(
				new DayTimeRounder(),
				new MaterialAggHorizonTimeRounder()
			)
		);
		SrAdder srAdder = new SrAdder(superplan)
			.setAggregate(true)
			.setTimeRounder(timeRounder)
			.setUseSafetyStock(true)
			.setFillSafetyStockAtHorizon(true)
			.setUseBatches(true)
			.setRespectMaterialHorizon(true)
			.setAddSrsToPlan(true);
		
		srAdder.run();
	}
	
	/**
	 * Accepts a GOR supply only when the selected actiongram's name starts with "*". Otherwise it
	 * logs the product and throws, so that supply is not created. It is an inner class so it can
	 * write to this planner's errorLog.
	 */
	private class SupplyFactory extends DefaultSupplyFactory {
		SupplyFactory(@Nonnull Superplan superplan, @Nonnull MrpNamingStrategy namingStrategy) {
			super(superplan, namingStrategy);
		}
		
		@Override
		@Nonnull
		public Supply createGorSupply(@Nonnull Product product, double qty) throws SupplyCreationException {
			// The cast expects the default factory to return a GorSupply here.
			GorSupply gorSupply = (GorSupply) super.createGorSupply(product, qty);
	
			String agName = gorSupply.getGor().getSelectedActiongram().getName();
			if (!agName.startsWith("*")) {
				errorLog.add(2, "mrp.no_valid_alternative", "product", product.getName());
				throw new SupplyCreationException("No valid alternative for product " + product.getName());
			}
			return gorSupply;
		}
	}
	
	private void runMrp() {
		Mrp.fixGorDds(superplan);
		
		// The logged count is the size of the collection Mrp.run returns, which is reported as the
		// number of GORs added.
		int cnt = new Mrp<>(
				superplan,
				new DefaultMaterialChangesCollector(),
				new SortedPairingAlgorithm<>(new PrDdSortKeyExtractor()),
				new PrioPropertyTransferer(superplan), 
				new SupplyFactory(superplan, new MaterialIncrementalMrpNamingStrategy(superplan))
			).run(Mrp.ModifySuperplan.MODIFY).size();
		
		log.info("MRP done. {} GORs added.", cnt);
	}

	private void runNewMrp() {
		// GOR due dates are fixed before MRP runs, as in runMrp.
		Mrp.fixGorDds(superplan);
		
		new PlantuneDllMrp(superplan, errorLog, FIXED_PRODUCTION_TIME_PROPERTY).run();
	}
	
	/**
	 * Pulls the release date of proposed GORs with priority below 10 back toward a preproduction
	 * horizon before the first GAR's latest possible start. For example, release 1000, LPS 5000
	 * and horizon 3000 give rd = max(1000, 2000) = 2000. That date is set only if it is after the
	 * fixation date, so a fixation of 2500 leaves the GOR unchanged.
	 */
	private void setRds() {
		PropertyDefinition preprodHorizonPd = superplan.getShopConf().getPropertyDefinition(Product.class, "preprodHorizon");
		// A Superplan whose Product has no preprodHorizon property definition fails here with a
		// NullPointerException.
		Preconditions.checkNotNull(preprodHorizonPd, "%s property not defined", "preprodHorizon");
		
		for (GeneralizedOrderRequest gor : superplan.getGors()) {
			if (gor.getState() != GeneralizedOrderRequest.State.PROPOSED || gor.getPriority() >= 10) {
				continue;
			}
			
			Product prod = gor.getProduct();
			Long preprodHorizon = (Long) prod.getProperty(preprodHorizonPd);
			if (preprodHorizon != null && preprodHorizon > 0 && !gor.getGars().isEmpty()) {
				long minLps = gor.getGars().get(0).getLatestPossibleStart();
				long rd = Math.max(gor.getReleaseDate(), minLps - preprodHorizon);
				if (rd > superplan.getFixationDate()) {
					gor.setReleaseDate(rd);
				}
			}
		}
	}
	
	/**
	 * Runs the main algorithm.
	 * @return True if planning was successful.
	 * @throws InterruptedException if the thread is interrupted during planning
	 */
	public boolean run() throws InterruptedException {	
		try {
			checkInterrupted();
			removeCompletedGors();
			log.info("Removed completed GORs.");
			
			checkInterrupted();
			// MRP runs before setRds, so GORs it creates also get their release dates adjusted.
			runNewMrp();
			
			checkInterrupted();
			setRds();
			
			checkInterrupted();
			// Pull ordering is computed after release dates are final; the scheduler's pull scorer
			// ranks GORs by the pullOrdering property.
			PullOrdering.calculate(superplan, PullOrdering.Method.LPS);
			copyPullToGar(superplan);
			log.info("Pull ordering calculated.");
			
			checkInterrupted();
			addMissingTools();
			log.info("Added missing tools.");
		
			checkInterrupted();
			shiftCooperations();
			log.info("Shifted cooperation GARs.");
			
			checkInterrupted();
			// A false result does not stop the later steps: supply requests and problem logs are
			// still produced.
			boolean res = runMokos();
			log.info("Planning finished.");
			
			checkInterrupted();
			addSrs();
			log.info("Added supply requests.");
		
			// These logging steps run without interrupt checks between them.
			logUnplannedGors();
			logBrokenMaterials();
			logIncompleteCrs();
			log.info("Planning problems logged.");
			
			return res;
		} catch (RuntimeInterruptedException ex) {
			throw new InterruptedException();
		}
		
	}
	/**
	 * Copies pullOrdering from each GOR to its GARs.
	 */
	public void copyPullToGar(Superplan superplan)
	{
		 // If GARs have no pullOrder property definition, nothing is copied. Otherwise each GAR
		 // receives its GOR's pullOrdering value as is.
		 PropertyDefinition pullGarPd = superplan.getShopConf().getPropertyDefinition(GeneralizedActionRequest.class, "pullOrder");
	        
		 if (pullGarPd != null)
	        {
			 for (GeneralizedOrderRequest gor : superplan.getGors())
		        {
				 for (GeneralizedActionRequest gar : gor.getGars())
			        {
					gar.setProperty(pullGarPd, gor.getProperty("pullOrdering"));
			        }

		        }
	        }		
	}
	/**
	 * Only listeners added before run() reaches scheduling receive its progress.
	 */
	public void addProgressListener(PlannerProgressListener l) {
		listeners.add(l);
	}
	
	private void notifyProgressChanged(double progress) {
		for (PlannerProgressListener listener : listeners) {
			listener.onProgressChanged(progress);
		}
	}
	
	private void checkInterrupted() throws InterruptedException {
		// Thread.interrupted() clears the flag as it tests it, so each interrupt is turned into
		// one exception.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}
	
	public interface PlannerProgressListener extends EventListener {
		/**
		 * Receives unit/unitCount from each scheduling progress event, or 1.0 when unitCount is 0.
		 */
		void onProgressChanged(double progress);
	}
	

	/**
	 * Skips validation by returning an empty result, and builds a Scheduler whose processors form
	 * one linear chain.
	 */
	private static class SimpleMokosRunner extends PlanningRunner<Scheduler> {
		
		@Override
		protected ValidationResult validate(Superplan superplan) {
			return new ValidationResult();
		}
	
		@Nonnull
		@Override
		protected Scheduler createPlanningAlgorithm() {
			
			GorLongPropertyScorer pullScorer = new GorLongPropertyScorer();
			pullScorer.setScoreProperty("pullOrdering");
			// GORs without pullOrdering score 100000; since that score is sorted smallest first,
			// they rank behind GORs with smaller values.
			pullScorer.setDefaultVal(100_000L);
			
			MaterialBoundUpdater2 materialBoundUpdater = new MaterialBoundUpdater2();
			materialBoundUpdater.setMatHorizonTreatment(StoreSchedule.MatHorizonTreatment.MATERIAL_SPECIFIC);
			materialBoundUpdater.setStealingMaterials(MaterialBoundUpdater2.StealingMaterials.PROPERTY_BASED);
			
			LexicographicSelector lexicographicSelector = new LexicographicSelector();
			// Every score is sorted smallest first except id_score, which is sorted largest first.
			lexicographicSelector.setScoreDefs(
				new MokosScoreDefinition("weak_fix_score", MokosScoreDefinition.Ordering.SMALL_FIRST),
				new MokosScoreDefinition("WEAK_JOINED_OPERATION_SCORE", MokosScoreDefinition.Ordering.SMALL_FIRST),
				new MokosScoreDefinition("pullOrdering", MokosScoreDefinition.Ordering.SMALL_FIRST),
				new MokosScoreDefinition("end_score", MokosScoreDefinition.Ordering.SMALL_FIRST),
				new MokosScoreDefinition("id_score", MokosScoreDefinition.Ordering.LARGE_FIRST)
			);
			
			ParallelPositioningProcessor positioningProcessor = new ParallelPositioningProcessor();
			positioningProcessor.setRebuildPositioningStart(RebuildPositioningStart.AT_OPERATION_BOUND);
			positioningProcessor.setToolsLimit(ParallelPositioningProcessor.ToolsLimit.USE_START_TIME_QTY);
			positioningProcessor.setRebuildPlanningStrategy(new AlwaysRebuildStrategy());
			DefaultPositioner positioner = new DefaultPositioner();
			positioner.setFixedProductionTimePropertyName(FIXED_PRODUCTION_TIME_PROPERTY);
			positioningProcessor.setSinglePositioner(positioner);
			
			// The list order is the processing order, because each processor's only successor is
			// the next entry. Filtering and bound updates come before positioning, and scoring and
			// selection come after it.
			List<Processor> processors = ImmutableList.of(
				pullScorer,
				new OperationDependencyFilter(),
				new ActiongramBoundUpdater(),
				new WorkplaceBoundUpdater(),
				new SameWorkplaceBoundUpdater(),
				materialBoundUpdater,
				new MinBoundUpdater(),
				positioningProcessor,
				new IdScorer(),
				new PlanningEndScorer(),
				new WeakFixationScorer(),
				new WeakJoinedOperationScorer(),
				lexicographicSelector
			);
			
			// chain each processor to the next one
			for (int i = 1; i < processors.size(); i++) {
				// Each processor except the last gets exactly one successor; the selector at the
				// end gets none.
				processors.get(i-1).setSuccessors(ImmutableList.of(processors.get(i)));
			}
			
			Scheduler scheduler = new Scheduler();
			scheduler.setProcessors(processors);
			scheduler.setSuperplan(superplan);
			
			// afterPropertiesSet() is called only after the processors and superplan are set.
			scheduler.afterPropertiesSet();
			
			return scheduler;
		}
		
		@Override
		protected void doRun() {
			Scheduler scheduler = getPlanningAlgorithm();
			scheduler.schedule();
			// The store dependency graph is invalidated once scheduling has changed the plan,
			// before logIncompleteCrs reads it.
			superplan.invalidateSDGraph();
		}
		
	}
}
