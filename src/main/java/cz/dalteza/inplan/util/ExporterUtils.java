package cz.dalteza.inplan.util;

import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helpers shared by the plan exporters (see {@link SuperplanExcelExporter}).
 */
public class ExporterUtils {

    private ExporterUtils() {
    }

    /**
     * Selects the GORs to be exported.
     *
     * @param superplan superplan of the GORs
     * @param gors candidate GORs
     * @param fixationOnly if true, only the GORs fixed by the superplan's fixation date
     *        (running, released or starting before it) are selected
     * @param sortByStart if true, the result is sorted by start date (unplanned GORs last), then by id
     * @return a new list of the selected GORs
     */
    @Nonnull
    public static List<GeneralizedOrderRequest> gorsForExport(@Nonnull Superplan superplan,
            @Nonnull Iterable<GeneralizedOrderRequest> gors, boolean fixationOnly, boolean sortByStart) {
        long fixationDate = superplan.getFixationDate();
        List<GeneralizedOrderRequest> res = Lists.newArrayList();
        for (GeneralizedOrderRequest gor : gors) {
            if (!fixationOnly || isFixed(gor, fixationDate))
                res.add(gor);
        }
        if (sortByStart) {
            res.sort(Comparator.comparingLong(ExporterUtils::startOrMax)
                    .thenComparing(GeneralizedOrderRequest::getId, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        return res;
    }

    private static boolean isFixed(GeneralizedOrderRequest gor, long fixationDate) {
        switch (gor.getState()) {
            case RUNNING:
            case RELEASED:
            case WILL_BE_RELEASED:
                return true;
            default:
                return GeneralizedRequest.isDateValid(gor.getStartDate())
                        && GeneralizedRequest.isDateValid(fixationDate)
                        && gor.getStartDate() < fixationDate;
        }
    }

    private static long startOrMax(GeneralizedOrderRequest gor) {
        return GeneralizedRequest.isDateValid(gor.getStartDate()) ? gor.getStartDate() : Long.MAX_VALUE;
    }

    /**
     * Computes the setup (rebuild) time of an action activity: the rebuilds that directly precede it
     * on its workplace, offlines between them being skipped.
     *
     * @param plan plan containing the activity
     * @param aa the action activity
     * @return the total duration of the rebuilds, and the start of the first of them
     *         (the start of the activity if there are none)
     */
    @Nonnull
    public static Tuple<Long, Long> computeRebuildTime(@Nonnull Plan plan, @Nonnull ActionActivity aa) {
        long total = 0;
        long firstStart = aa.getStart();
        Iterator<WorkplaceActivity> it = plan.getWorkplaceSchedule(aa.getWorkplace()).backwardIterator(aa.getStart());
        while (it.hasNext()) {
            WorkplaceActivity wa = it.next();
            if (wa instanceof RebuildActivity) {
                total += wa.getDuration();
                firstStart = wa.getStart();
            } else if (!(wa instanceof OfflineActivity)) {
                break;
            }
        }
        return Tuple.create(total, firstStart);
    }
}
