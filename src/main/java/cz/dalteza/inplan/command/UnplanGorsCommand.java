/*
 * Unplans the gors named by id and removes the customer requests named by id from a Superplan,
 * adding a problem for each id not found. Unplanning removes a gor's related activities and
 * cancels its actiongram unless the gor is fixed or actiongram-locked. Rebuilds are repaired once
 * at the end, and only when at least one gor was found.
 */
package cz.dalteza.inplan.command;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.planning.algorithms.RebuildPlannerUtils;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.List;

/**
 * Command that unplans gors and removes customer requests from the superplan
 * by a user action.
 */
public class UnplanGorsCommand implements Command {

    private static final long serialVersionUID = 1L;

    private List<String> gorIds;
    private List<String> crIds;

    /**
     * Both lists must be non-null, since getDescription and execute call size on them or iterate
     * over them.
     */
    public UnplanGorsCommand(List<String> gorIds, List<String> crIds) {
        this.gorIds = gorIds;
        this.crIds = crIds;
    }

    @Override
    public String getDescription() {
        StringBuilder sb = new StringBuilder();

        // Lists at most five ids per list. Seven gor ids, for example, show the first five
        // followed by ", ...". The customer request part is added only when that list is
        // non-empty, and it is prefixed with its total count.
        final int MAX_GOR_IDS = 5;

        if (gorIds.size() > MAX_GOR_IDS) {
            Joiner.on(", ").appendTo(sb, gorIds.subList(0, MAX_GOR_IDS));
            sb.append(", ...");
        } else {
            Joiner.on(", ").appendTo(sb, gorIds);
        }
        
        if (crIds.size() > 0) {
            sb.append("; ");
            sb.append(crIds.size());
            sb.append(" ZO: ");

            if (crIds.size() > MAX_GOR_IDS) {
                Joiner.on(", ").appendTo(sb, crIds.subList(0, MAX_GOR_IDS));
                sb.append(", ...");
            } else {
                Joiner.on(", ").appendTo(sb, crIds);
            }
        }
        
        // The count passed is the number of gor ids given, including ids not found in the
        // superplan.
        return Localizer.getString("command.unplan_gors.desc", gorIds.size(), sb.toString());
    }

    @Override
    public List<Problem> execute(Superplan superplan) {
        Preconditions.checkNotNull(superplan);

        List<Problem> problems = Lists.newArrayList();

        int unplannedGors = 0;
        for (String gorId : gorIds) {
            GeneralizedOrderRequest gor = superplan.getGor(gorId);

            if (gor != null) {
                ProductionTreeAlgorithms.removeRelatedActivities(gor);
                if (!gor.isFixed() && !gor.isActiongramLocked()) {
                    gor.cancelActiongram();
                }
                // A found gor is counted even when its actiongram is kept, because its activities
                // were still removed.
                unplannedGors++;
            } else {
                // Problem 04050 reports a missing gor id, and 04051 a missing customer request id;
                // processing continues with the next id.
                problems.add(Problem.createProblem2("04050", gorId));
            }
        }
        
        for (String crId : crIds) {
            CustomerRequest cr = superplan.getCustomerRequest(crId);

            if (cr != null) {
                superplan.removeCustomerRequest(cr);
            } else {
                problems.add(Problem.createProblem2("04051", crId));
            }
        }

        // Removing only customer requests does not trigger a rebuild repair.
        if (unplannedGors > 0) {
            RebuildPlannerUtils.fixAndRegister(superplan.getPlan());
        }

        return problems;
    }
    
}
