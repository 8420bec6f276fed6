/*
 * Creates a customer request for a product, runs an MRP pass whose new order and supply requests
 * are marked virtual and collected, then runs the scheduler on only those new orders. execute
 * picks the path by mode. DIRECT makes one pass. CAN_DO_QUOTING tries the full quantity first; if
 * any generated order ends after the request's due time, it searches for a smaller quantity by
 * executing and unexecuting repeatedly. The fields crId, generatedGors and generatedSrs carry the
 * ids from the latest doExecute to doUnexecute, so an undo removes only what the most recent pass
 * created.
 */
package cz.dalteza.inplan.mrp;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.command.UndoableCommand;
import cz.dalteza.inplan.mrp4.Mrp;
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
import cz.dalteza.inplan.util.CalendarHelper;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to create new CustomerRequest and run MRP.
 */
public class CtpCommand implements UndoableCommand {
    private static final Logger log = LoggerFactory.getLogger(CtpCommand.class);
    private static final long serialVersionUID = 1l;
    /**
     * Used unless setPriority gets a value in 1..10; the CustomerRequest constructor rejects
     * anything outside that range.
     */
    private static final int DEFAULT_CTP_PRIORITY= 9;

    /**
     * A successful CAN_DO_QUOTING run switches the mode to DIRECT, so a later unexecute really
     * removes what the quote left in the superplan.
     */
    public enum Mode { DIRECT, CAN_DO_QUOTING };

    // Input:
    private String productId;
    private String actiongramName;
    private double qty;
    private long releaseDate;
    private long dueDate;
    private int priority = DEFAULT_CTP_PRIORITY;
    private Mode mode = Mode.DIRECT;

    // Output:
    private String crId;
    /**
     * Ids recorded by the latest doExecute for doUnexecute and isDelayed. They are null before the
     * first run and after a failed quote. The early returns in doExecute leave them unchanged.
     */
    private List<String> generatedGors;
    private List<String> generatedSrs;

    /**
     * doExecute only reads these flags to log a warning unless all three are true; batching is not
     * applied either way.
     */
    private boolean defaultMinBatch = false;
    private boolean defaultMaxBatch = false;
    private boolean defaultBatchStep = false;
    /**
     * Formatted latest end date of the newest run, and of the run before it; getDescription
     * appends each one only when non-empty.
     */
    private String currentResult = "";
    private String lastResult = "";

    @Override
    public String getDescription() {
        String description = "";

        if (mode == Mode.DIRECT) {
            description += Localizer.getString("command.ctp.desc",
                    crId, productId, qty, new Date(dueDate));
        } else {
            // Note, that we ignore the possibly very long actiongram name.
            description += Localizer.getString("command.ctp.desc_cdq",
                    productId, new Date(dueDate));
        }

        if (currentResult != null && !currentResult.isEmpty()) {
            description += " - " + Localizer.getString("command.ctp.result_current", currentResult);
        }

        if (lastResult != null && !lastResult.isEmpty()) {
            description += " - " + Localizer.getString("command.ctp.result_last", lastResult);
        }

        return description;
    }

    /**
     * Validates the input, adds the customer request, runs CtpMrp and then the scheduler, and
     * records the created ids. A missing product, a non-positive qty or an unknown actiongram
     * returns a single problem before anything is added. A taken crId is replaced rather than
     * rejected.
     */
    private List<Problem> doExecute(Superplan superplan) {
        List<Problem> problems = Lists.newArrayList();

        // Check and get parent product.
        ShopConfiguration conf = superplan.getShopConf();
        Product p = conf.getProduct(productId);

        if (p == null) {
            problems.add(Problem.createProblem("03200", null, null, false, productId));
            return problems;
        }

        // Quantities at or below 1e-07 count as zero; without this check the CustomerRequest
        // constructor would throw on a qty that is not positive.
        if (qty <= 1e-07) {
            problems.add(Problem.createProblem("03250", null, null, false, qty));
            return problems;
        }

        // Autogenerate CR id if needed.
        if (crId == null) {
            crId = generateCrId(superplan, p);
        } else if (superplan.getCustomerRequest(crId) != null) {
            String newCrId = generateCrId(superplan, p);
            problems.add(Problem.createProblem("03300", null, null, false, crId, newCrId));
            crId = newCrId;
        }

        // Check actiongram.
        Actiongram ag = p.getActiongram(actiongramName);

        // Returning here leaves crId possibly set but adds nothing to the superplan.
        if (ag == null) {
            problems.add(Problem.createProblem("03325", null, null, false, actiongramName, productId));
            return problems;
        }

        // Create CR and add to superplan's plan.
        CustomerRequest cr = new CustomerRequest(crId, p, dueDate, qty, priority);
        // The request must be in the superplan before MRP runs, so that its demand drives the new
        // orders.
        superplan.addCustomerRequest(cr);

        // Run MRP.
        if (!MrpAlgorithms.checkSanity(superplan, /* checkOnlyProposed */ false)) {
            log.warn("Superplan is not sane from MRP perspective before running CTP. Expect strange things to happen.");
        }

        if (!defaultBatchStep || !defaultMinBatch || !defaultMaxBatch) {
            log.warn("CtpCommand does not support material batching. Ignoring settings.");
        }

        CtpMrp mrp = new CtpMrp(superplan);
        mrp.run();

        // gors used by Scheduler should be a subset of virtual gors created by CtpMrp
        for (GeneralizedOrderRequest gor : superplan.getGors()) {
            gor.setUserSelected(false);
        }

        for (GeneralizedOrderRequest gor : mrp.newGors) {
            gor.setUserSelected(true);
        }

        try {
            // Run Scheduler.
            MokosRunner runner = new MokosRunner();
            runner.setSuperplan(superplan);
            ((Scheduler) runner.getPlanningAlgorithm()).getProcessors(MaterialBoundUpdater.class)
                    .forEach(mbu -> mbu.setMatHorizonTreatment(StoreSchedule.MatHorizonTreatment.NO_HORIZONS));
            runner.run();
        } catch (Exception e) {
            problems.add(Problem.createProblem("03350", null, null, false, e.getLocalizedMessage()));
        }

        // Finalize.
        generatedGors = Lists.newArrayListWithCapacity(mrp.newGors.size());

        for (GeneralizedOrderRequest gor : mrp.newGors) {
            generatedGors.add(gor.getId());
        }

        generatedSrs = Lists.newArrayList();

        for (SupplyRequest sr : mrp.newSrs) {
            generatedSrs.add(sr.getId());
        }

        // Keeps the previous run's result, so after a quote the description shows both the last
        // and the current end date.
        lastResult = currentResult;
        currentResult = getResult(mrp.newGors);

        return problems;
    }

    /**
     * Takes the latest valid end date among the given orders; for example, ends at 10:00 and 14:00
     * give 14:00, formatted. Invalid dates are skipped. An empty list, or one with no valid dates,
     * gives the localized no-date text.
     */
    private String getResult(Collection<GeneralizedOrderRequest> gors) {
        Long maxDate = null;
        for (GeneralizedOrderRequest gor : gors) {
            if (GeneralizedRequest.isDateValid(gor.getEndDate())) {
                if (maxDate == null || gor.getEndDate() > maxDate) {
                    maxDate = gor.getEndDate();
                }
            }
        }

        if (maxDate == null) {
            return Localizer.getString("command.ctp.result_no_date");
        }

        return Formatter.formatShortDateTime(maxDate);
    }

    /**
     * Counts as delayed when the request is gone, when a recorded order is gone, or when one ends
     * after the request's due time. This relies on generatedGors having been set by doExecute.
     */
    private boolean isDelayed(Superplan superplan) {
        CustomerRequest cr = superplan.getCustomerRequest(crId);

        if (cr == null) {
            return true;
        }

        for (String gorId : generatedGors) {
            GeneralizedOrderRequest gor = superplan.getGor(gorId);

            if (gor == null || gor.getEndDate() > cr.getTime()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets dueDate to the day start (via CalendarHelper.setDayStart) of the day after the latest
     * due time among requests whose material name equals productId. The fixation date is the
     * floor, and it is the only value used when the product is unknown.
     */
    private void latestDueDate(Superplan superplan)
    {
        ShopConfiguration conf = superplan.getShopConf();
        Product p = conf.getProduct(productId);
        long latestDd = superplan.getFixationDate();
        if (p != null) {
            for (CustomerRequest cr : superplan.getCustomerRequests()) {
                if (cr.getMaterial().getName().equals(productId) && cr.getTime() > latestDd) {
                    latestDd = cr.getTime();
                }
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(latestDd);
        c.add(Calendar.DAY_OF_YEAR, 1);

        CalendarHelper.setDayStart(c);
        dueDate = c.getTimeInMillis();
    }

    /**
     * Returns the problems of the last attempt. Executions that are not kept are undone before the
     * next one, so at most one attempt stays in the superplan.
     */
    private List<Problem> canDoQuoting(Superplan superplan) {
        List<Problem> problems = doExecute(superplan);

        // These match the early returns in doExecute, in which nothing was added, so there is
        // nothing to search or undo.
        if (superplan.getShopConf().getProduct(productId) == null || qty <= 1e-07) {
            return problems;
        }

        if (isDelayed(superplan)) {
            // The full-quantity attempt is removed before the search begins.
            doUnexecute(superplan);

            // Bisection search to find the largest fittable qty.
            double a = 0;
            double b = qty;
            int n;
            boolean delayed = true;

            List<Tuple<Double, Boolean>> runLog = Lists.newArrayList();
            final int MAX_ITER = 20;

            // Trace for qty 10 with 5 fitting and 7 late: 5 fits so a=5; 7 is late so b=7; 6 is
            // tried, then b-a=2 stops the loop with 6 still executed.
            for (n = 0; n < MAX_ITER; n++) {
                qty = Math.floor((a + b) / 2);
                problems = doExecute(superplan);
                delayed = isDelayed(superplan);
                runLog.add(Tuple.create(qty, delayed));

                // The break comes before the bounds are updated and before the undo, so the
                // attempt that just ran stays in the superplan.
                if (b - a <= 2) {
                    break;
                }

                if (delayed) {
                    b = qty;
                } else {
                    a = qty;
                }

                doUnexecute(superplan);
            }

            // If the last attempt was late or the iteration limit was reached, the command falls
            // back to a, the last quantity that fitted. After MAX_ITER iterations the final
            // attempt was already undone, so undoing again is skipped. With a = 0 no fitting
            // quantity is known and no retry is made.
            if ((delayed || n == MAX_ITER) && a > 0) {
                if (n < MAX_ITER)
                    doUnexecute(superplan);

                log.info("Retrying... for qty={}", a);
                qty = a;
                problems = doExecute(superplan);
                delayed = isDelayed(superplan);
            }

            // Remove last iteration.
            if (delayed)
            {
                // Nothing fits, so every earlier problem is dropped in favour of the single
                // not-feasible problem. The last attempt is undone and the ids are cleared, so the
                // superplan is left without this request.
                problems = Lists.newArrayList(Problem.createProblem("03400", null, null, false,
                        new Date(dueDate), productId));

                doUnexecute(superplan);
                crId = null;
                generatedGors = null;
                generatedSrs = null;
            } else {
                // From here on the command behaves as a plain request with the found quantity, and
                // unexecute removes it.
                mode = Mode.DIRECT;
            }

            log.info("CTP CDQ bisection summary:\n" + Joiner.on('\n').join(runLog));
        } else {
            mode = Mode.DIRECT;
            log.info("Not doing bisection. Can handle the maximum qty {}.", qty);
        }

        return problems;
    }

    @Override
    public List<Problem> execute(Superplan superplan) {
        switch (mode) {
            case DIRECT:
                return doExecute(superplan);
            case CAN_DO_QUOTING:
                return canDoQuoting(superplan);
            default:
                throw new IllegalStateException("Unexpected mode " + mode);
        }
    }

    /**
     * Returns the first unused id of the form V_<product>_<5-digit counter>, counting up from 1;
     * if V_P_00001 exists, it tries V_P_00002, and so on.
     */
    private static String generateCrId(Superplan superplan, Product p) {
        int i = 0;
        String crId = null;

        do {
            i++;
            crId = String.format("V_%s_%05d", p.getName(), i);
        } while (superplan.getCustomerRequest(crId) != null);

        return crId;
    }

    /**
     * Removes the recorded request, orders and supply requests by id. Each missing id or null list
     * adds a problem but does not stop the other removals. The plan is then rebuilt by
     * fixAndRegister.
     */
    private List<Problem> doUnexecute(Superplan superplan) {
        List<Problem> problems = Lists.newArrayList();

        if (crId != null) {
            CustomerRequest cr = superplan.getCustomerRequest(crId);
            if (cr != null) {
                superplan.removeCustomerRequest(cr);
            } else {
                problems.add(Problem.createProblem("03450", null, null, false, crId));
            }
        } else {
            problems.add(Problem.createProblem("03500", null, null, false));
        }

        if (generatedGors != null) {
            for (String gorId : generatedGors) {
                GeneralizedOrderRequest gor = superplan.getGor(gorId);
                if (gor != null) {
                    superplan.removeGor(gor);
                } else {
                    problems.add(Problem.createProblem("03550", null, null, false, gorId));
                }
            }
        } else {
            problems.add(Problem.createProblem("03600", null, null, false));
        }

        if (generatedSrs != null) {
            for (String srId : generatedSrs) {
                SupplyRequest sr = superplan.getSupplyRequest(srId);
                if (sr != null) {
                    superplan.removeSupplyRequest(sr);
                } else {
                    problems.add(Problem.createProblem("03650", null, null, false, srId));
                }
            }
        } else {
            problems.add(Problem.createProblem("03700", null, null, false));
        }

        // Let's find all adds/removes imposed by command and restore state.
        RebuildPlannerUtils.fixAndRegister(superplan.getPlan());
        return problems;
    }

    @Override
    public List<Problem> unexecute(Superplan superplan) {
        // For CDQ no real CR and GORs and SRs are added to superplan, so we must
        // not do anything here.
        if (mode == Mode.CAN_DO_QUOTING) {
            return Collections.emptyList();
        }

        return doUnexecute(superplan);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setActiongram(String actiongramName) {
        this.actiongramName = actiongramName;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long date) {
        this.dueDate = date;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(long date) {
        this.releaseDate = date;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Out-of-range values are ignored silently and the previous priority stays.
        if (priority > 0 && priority <= 10) {
            this.priority = priority;
        }
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        // A null mode is rejected with an exception before the field is changed.
        this.mode = Preconditions.checkNotNull(mode);
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public String getCrId() {
        return crId;
    }

    public List<String> getGeneratedGors() {
        return generatedGors;
    }

    public List<String> getGeneratedSrs() {
        return generatedSrs;
    }

    public void setBatchFlags(boolean defaultMin, boolean defaultMax, boolean defaultStep) {
        this.defaultMinBatch = defaultMin;
        this.defaultMaxBatch = defaultMax;
        this.defaultBatchStep = defaultStep;
    }

    /**
     * Internal Mrp variant that marks new gors/srs as virtual and collects them.
     */
    private static class CtpMrp extends Mrp {
        /**
         * Read directly by the enclosing doExecute. Each order that MRP creates is appended in
         * creation order, already set to VIRTUAL.
         */
        List<GeneralizedOrderRequest> newGors = new ArrayList<>();
        private List<SupplyRequest> newSrs = new ArrayList<>();

        CtpMrp(@Nonnull Superplan superplan) {
            super(superplan);
        }

        @Override
        protected void run() {
            super.run();
        }

        @Override
        @Nonnull
        protected GeneralizedOrderRequest createGor(@Nonnull ProductInfo info) {
            GeneralizedOrderRequest gor = super.createGor(info);
            // The state is set before the order is returned, so MRP and later the scheduler see
            // the order as virtual.
            gor.setState(GeneralizedOrderRequest.State.VIRTUAL);
            newGors.add(gor);
            return gor;
        }

        @Override
        protected SupplyRequest createSr(MaterialInfo info) {
            SupplyRequest sr = super.createSr(info);
            // Supply requests get the same treatment, and their ids become generatedSrs.
            sr.setState(SupplyRequest.State.VIRTUAL);
            newSrs.add(sr);
            return sr;
        }
    }
}
