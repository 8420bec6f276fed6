/*
 * Creates a virtual generalized order request for a named product and actiongram, optionally plans
 * it on its own, and can undo this by removing it. execute first adds the gor under a random
 * unused id. Then, if doPlanning is set, it selects only that gor, runs the planner with material
 * horizons turned off, and removes the gor again if any amount is left unplanned. generatedGorId
 * links execute, the result text and unexecute, so unexecute needs a prior successful creation.
 * Each execute moves the previous result text into lastResult, so the description can show both.
 */
package cz.dalteza.inplan.command;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.planning.mokos.MaterialBoundUpdater;
import cz.dalteza.inplan.planning.mokos.MokosRunner;
import cz.dalteza.inplan.planning.mokos.Scheduler;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.Date;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that creates a virtual generalized order request and optionally
 * plans it.
 */
public class CreateVirtualGorCommand implements UndoableCommand {

    private static final Logger log = LoggerFactory.getLogger(CreateVirtualGorCommand.class);

    private static final long serialVersionUID = 1L;

    /**
     * Combined with five zero-padded digits, this gives ids from V00001 to V99999.
     */
    private static final String VIRTUAL_ID_PREFIX = "V";

    private String productName;
    private String actiongramName;
    private double qty;
    private long releaseDate;
    private long dueDate;

    private String destStoreId;
    private boolean doPlanning = true;
    
    /**
     * Id of the gor added by the latest successful creation. It stays null until then, and
     * unexecute refuses to run while it is null.
     */
    private String generatedGorId;
    /**
     * Result texts of the latest and the previous execute. Empty values are left out of the
     * description.
     */
    private String currentResult = "";
    private String lastResult = "";

    @Override
    public String getDescription() {
        String description = Localizer.getString("command.cvg.desc", generatedGorId, productName, qty, new Date(dueDate));
        
        // Before any execute, both results are empty and only the base text is returned. After the
        // first execute, only the current result is appended, because lastResult was copied from
        // the empty initial value.
        if (currentResult != null && !currentResult.isEmpty()) {
            description = description + " - " + Localizer.getString("command.cvg.result_current", currentResult);
        }
        
        if (lastResult != null && !lastResult.isEmpty()) {
            description = description + " - " + Localizer.getString("command.cvg.result_last", lastResult);
        }
        
        return description;
    }

    @Override
    public List<Problem> execute(Superplan superplan) {
        Preconditions.checkNotNull(superplan);

        List<Problem> problems = Problem.createList();

        // Planning runs only when the gor was actually added. A missing product or actiongram
        // leaves a problem and adds no gor.
        if (createGor(superplan, problems)) {
            if (doPlanning)
                planGor(superplan, problems);
        }
        
        // The result is recomputed even when creation failed. It is then read for whatever
        // generatedGorId holds, which may come from an earlier run.
        lastResult = currentResult;
        currentResult = getResult(superplan);
        
        return problems;
    }

    /**
     * Obtains and formats evaluation result of created virtual gor.
     * @return formatted end date of the gor, or a "no date" text
     */
    private String getResult(Superplan superplan) {
        GeneralizedOrderRequest gor = superplan.getGor(generatedGorId);
        
        if (gor != null) {
            // A gor that is missing, or whose end date is not valid (for example, because it
            // stayed unplanned and was removed), yields the no-date text.
            if (GeneralizedRequest.isDateValid(gor.getEndDate())) {
                return Formatter.formatShortDateTime(gor.getEndDate());
            }
        }
        
        return Localizer.getString("command.cvg.result_no_date");
        
    }

    /**
     * Creates the virtual generalized order request
     *
     * @return true if the gor was created and added, false otherwise
     */
    private boolean createGor(Superplan superplan, List<Problem> problems) {
        ShopConfiguration conf = superplan.getShopConf();

        //Find a free id for the new gor
        String virtualId;
        // Draws numbers from 1 to 99999 until getGor finds nothing under the id; for example, 42
        // gives V00042. The id is picked before the product and actiongram are checked.
        Random rand = new Random();
        do {
            virtualId = String.format("%s%05d", VIRTUAL_ID_PREFIX, rand.nextInt(99999) + 1);
        } while (superplan.getGor(virtualId) != null);

        Product product = conf.getProduct(productName);
        if (product == null) {
            // Problem 03900 reports an unknown product name, and 03925 reports an actiongram that
            // the product lacks; in both cases nothing is added.
            problems.add(Problem.createProblem2("03900", productName));
            return false;
        }
        
        Actiongram actiongram = product.getActiongram(actiongramName);
        if (actiongram == null) {
            problems.add(Problem.createProblem2("03925", actiongramName, productName));
            return false;
        }

        GeneralizedOrderRequest virtualGor
                = new GeneralizedOrderRequest(virtualId, product, qty, releaseDate, dueDate,
                        GeneralizedOrderRequest.State.VIRTUAL);
        virtualGor.setActiongram(actiongram);

        // generatedGorId is set only after the gor is in the superplan, so a failed creation keeps
        // the previous id.
        superplan.addGor(virtualGor);
        generatedGorId = virtualId;
        
        log.info("Created and added gor {}", generatedGorId);

        return true;
    }

    /**
     * Plans the generated gor.
     */
    private void planGor(Superplan superplan, List<Problem> problems) {
        // Remembers which gors the user had selected, then clears every selection, so that only
        // the virtual gor is selected while the planner runs.
        List<GeneralizedOrderRequest> origSelection = Lists.newArrayList();
        
        //Deselect all gors and remember original selection
        for (GeneralizedOrderRequest gor : superplan.getGors()) {
            if (gor.isUserSelected())
                origSelection.add(gor);
            
            gor.setUserSelected(false);
        }
        
        //Select the virtual gor
        GeneralizedOrderRequest gor = superplan.getGor(generatedGorId);
        gor.setUserSelected(true);

        //Run the planner
        try {
            MokosRunner runner = new MokosRunner();
            runner.setSuperplan(superplan);
            
            // The cast and the run are both inside the try, so a planning algorithm that is not a
            // Scheduler, or a failing run, becomes problem 03950 and the method goes on to the
            // amount check.
            Scheduler scheduler = (Scheduler) runner.getPlanningAlgorithm();
            // Sets every MaterialBoundUpdater of the scheduler to ignore material horizons for
            // this run.
            scheduler.getProcessors(MaterialBoundUpdater.class).forEach(
                    (mbu) -> mbu.setMatHorizonTreatment(StoreSchedule.MatHorizonTreatment.NO_HORIZONS));
            
            runner.run();
        } catch (Exception e) {
            problems.add(Problem.createProblem2("03950", generatedGorId, e.getLocalizedMessage()));
                    
        }
        
        // An amount above 1e-7 counts as not planned, which tolerates floating-point leftovers.
        // For example, 0.5 left of the quantity removes the gor, repairs rebuilds and reports
        // 04000. generatedGorId keeps the removed id, so a later unexecute reports 04050.
        if (gor.getAmount() > 1.0E-7) {
            //Not planned, remove the gor
            problems.add(Problem.createProblem2("04000", generatedGorId));
            superplan.removeGor(gor);
            RebuildPlannerUtils.fixAndRegister(superplan.getPlan());
            log.info("Unplanned gor {} removed from superplan.", generatedGorId);
        } else {
            log.info("Planned gor {}", generatedGorId);
        }
        
        //Restore original selection
        gor.setUserSelected(false);
        for (GeneralizedOrderRequest selGor : origSelection) {
            selGor.setUserSelected(true);
        }
    }

    @Override
    public List<Problem> unexecute(Superplan superplan) {
        Preconditions.checkNotNull(superplan);
        Preconditions.checkState(generatedGorId != null);

        List<Problem> problems = Lists.newArrayList();

        GeneralizedOrderRequest gor = superplan.getGor(generatedGorId);

        if (gor != null) {
            superplan.removeGor(gor);
            RebuildPlannerUtils.fixAndRegister(superplan.getPlan());
            log.info("Gor {} removed from superplan.", generatedGorId);
        } else {
            
            //TODO is it really a problem?
            Problem prob = Problem.createProblem2("04050", generatedGorId);
            problems.add(prob);
            prob.logProblem(log);
        }

        return problems;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productId) {
        this.productName = productId;
    }
    
    public String getActiongramName() {
        return actiongramName;
    }

    public void setActiongramName(String actiongramName) {
        this.actiongramName = actiongramName;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(long releaseDate) {
        this.releaseDate = releaseDate;
    }

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }

    public String getDestStoreId() {
        return destStoreId;
    }

    public void setDestStoreId(String destStoreId) {
        this.destStoreId = destStoreId;
    }

    public boolean isDoPlanning() {
        return doPlanning;
    }

    public void setDoPlanning(boolean doPlanning) {
        this.doPlanning = doPlanning;
    }

    public String getGeneratedGorId() {
        return generatedGorId;
    }
    
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("destStoreId", destStoreId)
                .add("generatedGorId", generatedGorId)
                .add("doPlanning", doPlanning)
                .add("dueDate", dueDate)
                .add("productName", productName)
                .add("qty", qty)
                .add("releaseDate", releaseDate)
                .toString();
    }

}
