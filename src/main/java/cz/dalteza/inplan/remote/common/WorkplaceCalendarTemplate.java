package cz.dalteza.inplan.remote.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.ProductionTreeAlgorithms;
import cz.dalteza.inplan.superplan.StartEndQtyUpdater;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.IdentityHashSet;
import cz.dalteza.inplan.util.TimeSpan;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds information about workplace offline times within the time window
 * ({@link #from} - {@link #to}).
 */
public class WorkplaceCalendarTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger log = LoggerFactory.getLogger(WorkplaceCalendarTemplate.class);

	/**
	 * Name of the workplace.
	 */
	private final String workplaceName;

	/**
	 * Window start.
	 */
	private final long from;

	/**
	 * Window end.
	 */
	private final long to;

	/**
	 * List of offlines during the time window. Sorted and not touching.
	 */
	private final List<TimeSpan> offlines;

	/**
	 * C'tor.
	 *
	 * @param workplaceName Name of the workplace that the template applies to.
	 * @param from          Start of the window.
	 * @param to            End of the window.
	 * @param offlines      Workplace offline times for the given time window.
	 */
	public WorkplaceCalendarTemplate(String workplaceName, long from, long to, List<TimeSpan> offlines) {
		// Relies on offlines being sorted. Only the first start and the last end are checked
		// against the window. A violation throws IllegalStateException, and a null list throws on
		// isEmpty().
		Preconditions.checkState(offlines.isEmpty() || from <= offlines.get(0).getStart());
		Preconditions.checkState(offlines.isEmpty() || to >= offlines.get(offlines.size() - 1).getEnd());
		this.workplaceName = workplaceName;
		this.from = from;
		this.to = to;
		// The list is stored by reference. Later changes by the caller change this template.
		this.offlines = offlines;
	}

	public String getWorkplaceName() {
		return workplaceName;
	}

	public List<TimeSpan> getOfflines() {
		return offlines;
	}

	public long getFrom() {
		return from;
	}

	public long getTo() {
		return to;
	}

	/**
	 * Applies the given workplace calendar templates to the given superplan changing workplace
	 * availability.
	 *
	 * @param templates Workplace calendar templates to apply.
	 * @param superplan Superplan to change accordingly.
	 */
	public static void applyToSuperplan(Collection<WorkplaceCalendarTemplate> templates, Superplan superplan) {

		if (templates == null) throw new IllegalArgumentException("Templates must not be null.");
		if (superplan == null) throw new IllegalArgumentException("Superplan must not be null.");

		// GORs affected by clearing are collected across all templates, by identity. Each one is
		// then updated only once, after every template has been applied.
		IdentityHashSet<GeneralizedOrderRequest> affectedGors = new IdentityHashSet<>();

		for (WorkplaceCalendarTemplate wct : templates) {
			var wp = superplan.getShopConf().getWorkplace(wct.getWorkplaceName());
			if (wp == null) {
				log.warn("Skipping unknown workplace {} from calendar template.", wct.getWorkplaceName());
				continue;
			}

			// Templates naming an unknown workplace have already been skipped, so wp is non-null
			// here.
			if (wct.getOfflines().size() == 0) {
				// No offlines => clear the whole window
				ProductionTreeAlgorithms.clearPlan(superplan, List.of(wp),
						wct.getFrom(), wct.getTo(), true, false, false, false, false, false,
						ProductionTreeAlgorithms.FixationLevel.NOTHING);
				// An offline found at the window start is cut back to end at from. For example,
				// offline 8–12 in window 10–20 becomes 8–10. Any part that runs past to is kept as
				// its own offline.
				WorkplaceActivity act = superplan.getPlan().getWorkplaceSchedule(wp).getActivityStartIncl(wct.getFrom());
				if (act instanceof OfflineActivity) {
					superplan.getPlan().removeActivity(act);
					superplan.addOffline(new OfflineActivity(act.getStart(), wct.getFrom(), wp));
					if (act.getEnd() > wct.getTo())
						superplan.addOffline(new OfflineActivity(wct.getTo(), act.getEnd(), wp));
				}

				// An offline found at to is re-added starting exactly at to, so nothing before to
				// survives inside the window.
				act = superplan.getPlan().getWorkplaceSchedule(wp).getActivity(wct.getTo());
				if (act instanceof OfflineActivity) {
					superplan.getPlan().removeActivity(act);
					superplan.addOffline(new OfflineActivity(wct.getTo(), act.getEnd(), wp));
				}
				continue; // Skip the shift check, as there are not offlines within
			} else {
				// Offlines present => remove everything not offline in the time window
				TimeSpan firstOffline = wct.getOfflines().get(0);
				TimeSpan lastOffline = wct.getOfflines().get(wct.getOfflines().size() - 1);

				// The first clear covers only firstOffline.start to lastOffline.end. Only its
				// affected GORs are collected.
				ProductionTreeAlgorithms.ClearResult clearRes = ProductionTreeAlgorithms.clearPlan(superplan, List.of(wp),
						firstOffline.getStart(), lastOffline.getEnd(), false, true, true, true, false, false, ProductionTreeAlgorithms.FixationLevel.NOTHING);
				affectedGors.addAll(clearRes.affectedGors());

				// The second clear covers the whole window, removing anything still left between
				// from and to.
				ProductionTreeAlgorithms.clearPlan(superplan, List.of(wp),
						wct.getFrom(), wct.getTo(), true, false, false, false, false, false, ProductionTreeAlgorithms.FixationLevel.NOTHING);

				// Check if there are border tasks within the time window and if they need to be shifted
				List<OfflineActivity> borderOfflines = Lists.newArrayListWithCapacity(2);
				// A firstOffline that is non-null after this block marks a template span that was
				// merged into the left border offline. Null means it still has to be added in the
				// loop below.
				WorkplaceActivity act = superplan.getPlan().getWorkplaceSchedule(wp).getActivityStartIncl(wct.getFrom());
				if (act instanceof OfflineActivity) {
					superplan.getPlan().removeActivity(act);
					// For example, existing 6–10 in window 10–20 with template offline 10–12
					// becomes a single border offline 6–12.
					if (firstOffline.getStart() == wct.getFrom())
						addBorderOffline(borderOfflines, act.getStart(), firstOffline.getEnd(), wp);   // Offline right from the left border
					else {
						addBorderOffline(borderOfflines, act.getStart(), wct.getFrom(), wp);
						firstOffline = null;
					}
					if (act.getEnd() > wct.getTo())
						addBorderOffline(borderOfflines, wct.getTo(), act.getEnd(), wp);
				}
				else
					firstOffline = null;

				// The same rule applies at the right border. The merge is skipped when the only
				// candidate span was already merged on the left, so a span is never used twice.
				act = superplan.getPlan().getWorkplaceSchedule(wp).getActivityEndIncl(wct.getTo());
				if (act instanceof OfflineActivity) {
					superplan.getPlan().removeActivity(act);
					if (lastOffline.getEnd() == wct.getTo() && !Objects.equals(firstOffline, lastOffline))
						addBorderOffline(borderOfflines, lastOffline.getStart(), act.getEnd(), wp);   // Offline right from the right border and not the one used as firstOffline
					else {
						addBorderOffline(borderOfflines, wct.getTo(), act.getEnd(), wp);
						lastOffline = null;
					}
				}
				else
					lastOffline = null;

				// Spans merged into a border offline are skipped. Objects.equals lets a null
				// marker match no span.
				for (TimeSpan span : wct.offlines) {
					if (!Objects.equals(span, firstOffline) && !Objects.equals(span, lastOffline))
						superplan.addOffline(new OfflineActivity(span.getStart(), span.getEnd(), wp));
				}

				// Now push back the border offlines
				for (OfflineActivity oa : borderOfflines) {
					// Border offlines are added only after both clears, so neither clear removes
					// them.
					superplan.addOffline(oa);
				}

				// Prettify the plan
				possiblyJoinOfflines(superplan, wp, wct.from);
				// Joins offline neighbours that meet exactly at from or at to, e.g. 6–10 and 10–12
				// become 6–12.
				possiblyJoinOfflines(superplan, wp, wct.to);
			}
		}
		// Runs once for all templates. It uses only GORs reported by the narrower first clear of
		// each template.
		affectedGors.forEach(StartEndQtyUpdater::updateFrom);
	}

	/**
	 * Adds an offline to the given list if it is non-zero size.
	 *
	 * @param borderOfflines Offline collector.
	 * @param start          Start of the offline.
	 * @param end            End of the offline.
	 * @param wp             Workplace to make offline at.
	 */
	private static void addBorderOffline(List<OfflineActivity> borderOfflines, long start, long end, Workplace wp) {
		// Add new activity only if it is non-zero size
		if (start < end)
			borderOfflines.add(new OfflineActivity(start, end, wp));
	}

	/**
	 * Checks whether there are two tasks on {@code wp} that touch at {@code at} and if they are both
	 * offlines, joins them into one.
	 *
	 * @param superplan Plan to work on.
	 * @param wp        Workplace of the offline tasks.
	 * @param at        Time to check at.
	 */
	private static void possiblyJoinOfflines(Superplan superplan, Workplace wp, long at) {
		// The activity ending at `at` and the one starting there are looked up separately.
		WorkplaceSchedule wps = superplan.getPlan().getWorkplaceSchedule(wp);
		WorkplaceActivity left = wps.getActivityEndIncl(at);
		WorkplaceActivity right = wps.getActivityStartIncl(at);
		// The identity check stops a single offline that spans `at` from being joined with itself.
		if (left != right && left instanceof OfflineActivity && right instanceof OfflineActivity) {
			superplan.getPlan().removeActivity(left);
			superplan.getPlan().removeActivity(right);
			superplan.addOffline(new OfflineActivity(left.getStart(), right.getEnd(), wp));
		}
	}
}
