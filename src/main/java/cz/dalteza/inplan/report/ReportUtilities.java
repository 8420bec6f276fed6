/*
 * Stateless helpers shared by the report dialogs: interval overlap and workplace online time, a
 * ratio guarded against near-zero values, HTML-to-text stripping, a time breakdown of an action
 * request, default report ranges and property listings. The breakdown functions build on one
 * another: getWaitingTime subtracts getProductionTime and getLogisticTime from getTotalTime, which
 * uses getStartTime and getEndTime. findPreviousGars supplies the previous request that these
 * functions take as prevGar. The private constructor prevents instantiation.
 */
package cz.dalteza.inplan.report;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.CalendarHelper;
import cz.dalteza.inplan.util.Triple;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set of utility functions for report computation which are shared between dialogs.
 */
public class ReportUtilities {
	private static final Logger LOG = LoggerFactory.getLogger(ReportUtilities.class);

	/**
	 * Get time span between two time intervals.
	 */
	public static long getOverlap(long start1, long end1, long start2, long end2) {
		// Each interval must not end before it starts.
		if (start1 > end1 || start2 > end2) {
			LOG.error("Cannot compute overlap of two invalid dates.");
			throw new IllegalArgumentException("Crossed dates.");
		}
		// Disjoint intervals give 0; intervals that only touch, such as end1 == start2, fall
		// through and also give 0.
		if (start1 > end2 || start2 > end1) {
			return 0L;
		}
		// Example: 10-20 and 15-30 give min(20,30) - max(10,15) = 5.
		final long overlap = Math.min(end1, end2) - Math.max(start1, start2);
		if (overlap < 0) {
			LOG.error(String.format("Invalid result from overlapping: (%d-%d, %d-%d)", start1, end1, start2, end2));
			throw new IllegalStateException();
		}
		return overlap;
	}

	/**
	 * Online time is the window length minus its overlap with each offline activity: window 0-100
	 * with offline 20-30 and 90-120 gives 100 - 10 - 10 = 80.
	 */
	public static long getWorkplaceOnlineTime(Plan plan, Workplace workplace, long startDate, long endDate) {
		// An empty or reversed window returns 0 here instead of reaching getOverlap, which would
		// throw.
		if (startDate >= endDate) {
			return 0L;
		}
		long remaining = endDate - startDate;

		for (WorkplaceActivity activity : plan.getWorkplaceSchedule(workplace).activities()) {
			if (activity instanceof OfflineActivity) {
				remaining -= ReportUtilities.getOverlap(startDate, endDate, activity.getStart(), activity.getEnd());
			}
		}

		// Throws if the subtracted overlaps add up to more than the window length.
		if (remaining < 0) {
			LOG.error("Invalid remaining time for the workplace: " + remaining);
			throw new IllegalStateException("Invalid remaining time for the workplace: " + remaining);
		}
		return remaining;
	}

	/**
	 * Compute part/whole ratio avoiding division by zero problems.
	 */
	public static double getSafeRatio(double part, double whole) {
		// A part within 1e-7 of zero returns 0 even when the whole is also zero, so 0/0 yields 0
		// rather than NaN.
		if (part == 0.0 || Math.abs(part) <= 1e-7) {
			return 0.;
		}
		// A nonzero part over a near-zero whole yields NaN instead of an infinity.
		if (whole == 0.0 || Math.abs(whole) <= 1e-7) {
			return Double.NaN;
		}
		return part / whole;
	}

	/**
	 * Scanner state: inside a tag, or copying text.
	 */
	private enum StripState {
		TEXT,
		TAG;
	}

	/**
	 * Strip all HTML tags from a reported HTML text. In addition, it transforms &lt;br&gt; and &lt;p&gt; tags
	 * and closing &lt;tr&gt; and &lt;li&gt; tags to a newline character, and adds a space character after
	 * closing &lt;td&gt;, &lt;dt&gt; and &lt;th&gt; tags.
	 *
	 * @param input report string in HTML
	 * @return the same string without tags.
	 */
	public static String stripHtml(String input) {
		// With no '<' there is nothing to strip, so the input comes back as is; input must not be
		// null.
		int i = input.indexOf('<');
		if (i < 0) {
			return input;
		}
		int len = input.length();
		StringBuilder sb = new StringBuilder(len);
		// Copies the text before the first tag and starts scanning just after that '<' in TAG
		// state.
		sb.append(input, 0, i);
		i += 1;
		StripState state = StripState.TAG;
		while (i < len) {
			int j;
			switch (state) {
			case TAG:
				// A leading '/' marks a closing tag, and the name then starts one character later.
				boolean tagEnd = input.charAt(i) == '/';
				int tagNameStart = tagEnd ? i + 1 : i;
				j = tagNameStart;
				// The name runs over letters, digits, '-', '.', '_' and ':', so "<td class=x>"
				// gives "td"; matching below is case-sensitive.
				while (j < len) {
					char ch = input.charAt(j);
					if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '.' && ch != '_' && ch != ':') {
						break;
					}
					j += 1;
				}
				String tagName = input.substring(tagNameStart, j);
				// The search for '>' starts at i, so attributes are skipped along with the name.
				j = input.indexOf('>', i);
				// For an unterminated tag, the rest of the input, including its '<' at i-1, is
				// copied verbatim and the loop ends.
				if (j < 0) {
					sb.append(input, i - 1, len);
					i = len;
					continue;
				}
				// A self-closing form such as "<td/>" also counts as an end tag.
				tagEnd |= input.charAt(j - 1) == '/';
				// Adds a space after a closing cell unless a space already follows, so "</td> x"
				// does not double it; at the end of the input a space is still added.
				if (tagEnd && (tagName.equals("td") || tagName.equals("dt") || tagName.equals("th"))
						&& (j + 1 == len || (j + 1 < len && input.charAt(j + 1) != ' '))) {
					sb.append(' ');
				} else if ((tagName.equals("br") || tagName.equals("p")
						|| (tagEnd && (tagName.equals("tr") || tagName.equals("li"))))
						&& (j + 1 == len || (j + 1 < len && input.charAt(j + 1) != '\n'))) {
					// Adds a newline for br or p, whether opening or closing, and for closing tr
					// or li, unless a newline already follows.
					sb.append('\n');
				}
				i = j + 1;
				state = StripState.TEXT;
				break;
			case TEXT:
				// Copies up to the next '<'; i = j + 1 skips that '<' so TAG begins at the name,
				// and when none remains i passes len and the loop exits.
				j = input.indexOf('<', i);
				if (j < 0) {
					j = len;
				}
				sb.append(input, i, j);
				i = j + 1;
				state = StripState.TAG;
				break;
			default:
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Maps each request to the one just before it in its parent order's list, found by identity;
	 * the first request in a list, or one not found there, gets no entry. The parent must be a
	 * GeneralizedOrderRequest, or the cast throws.
	 */
	public static Map<GeneralizedActionRequest, GeneralizedActionRequest> findPreviousGars(
			final Iterable<GeneralizedActionRequest> gars) {
		final Map<GeneralizedActionRequest, GeneralizedActionRequest> result = new HashMap<>();

		for (final GeneralizedActionRequest gar : gars) {
			for (int i = 1; i < ((GeneralizedOrderRequest) gar.getParent()).getGars().size(); i++) {
				final GeneralizedActionRequest tgar = (GeneralizedActionRequest) ((GeneralizedOrderRequest) gar
						.getParent()).getGars().get(i);
				if (tgar != gar) {
					continue;
				}
				result.put(gar,
						(GeneralizedActionRequest) ((GeneralizedOrderRequest) gar.getParent()).getGars().get(i - 1));
				break;
			}
		}

		return Collections.unmodifiableMap(result);
	}

	public static long getDueDateWindowSize(final GeneralizedOrderRequest gor) {
		return getWindowSize(gor.getReleaseDate(), gor.getStartDate(), gor.getDueDate());
	}

	public static long getEndDateWindowSize(final GeneralizedOrderRequest gor) {
		return getWindowSize(gor.getReleaseDate(), gor.getStartDate(), gor.getEndDate());
	}

	/**
	 * The window starts at the earlier of release and start; a negative span clamps to 0. Example:
	 * release 100, start 80, end 200 gives 120.
	 */
	public static long getWindowSize(long release, long start, long end) {
		long minstart = Math.min(release, start);
		return Math.max(0, end - minstart);
	}

	/**
	 * Positive means late and negative means early: due 100 and end 130 give 30.
	 */
	public static long getGorDelay(final GeneralizedOrderRequest gor) {
		final long start = gor.getDueDate();
		final long end = gor.getEndDate();

		return end - start;
	}

	/**
	 * Uses the previous request's end when it is a valid date; otherwise the earlier of this
	 * request's start and its parent order's release date. Preconditions require a non-null parent
	 * that is an order request.
	 */
	public static long getStartTime(final GeneralizedActionRequest gar,
			final GeneralizedActionRequest prevGar) {
		if (prevGar != null && GeneralizedRequest.isDateValid(prevGar.getEndDate())) {
			return prevGar.getEndDate();
		}
		Preconditions.checkNotNull(gar.getParent());
		Preconditions.checkArgument(gar.getParent() instanceof GeneralizedOrderRequest);

		final long garDate = gar.getStartDate();
		final long gorDate = ((GeneralizedOrderRequest) gar.getParent()).getReleaseDate();
		return Math.min(gorDate, garDate);
	}

	public static long getEndTime(final GeneralizedActionRequest gar) {
		return gar.getEndDate();
	}

	public static long getTotalTime(final GeneralizedActionRequest gar,
			final GeneralizedActionRequest prevGar) {
		final long start = getStartTime(gar, prevGar);
		final long end = getEndTime(gar);

		return Math.max(0, end - start);
	}

	/**
	 * Sum of the activity durations, clamped to zero or more.
	 */
	public static long getProductionTime(final GeneralizedActionRequest gar) {
		long sum = 0L;
		for (final ActionActivity aa : gar.getActivities()) {
			sum += aa.getDuration();
		}

		return Math.max(0, sum);
	}

	/**
	 * Logistic time counts only under the same condition that makes getStartTime use the previous
	 * request's end.
	 */
	public static long getLogisticTime(final GeneralizedActionRequest gar,
			final GeneralizedActionRequest prevGar) {
		if (prevGar != null && GeneralizedRequest.isDateValid(prevGar.getEndDate())) {
			return Math.max(0, gar.getAction().getMinTimeToPrepare());
		}
		return 0L;
	}

	/**
	 * Example: total 100, production 60 and logistics 20 give 20 waiting; the result clamps at 0
	 * if the parts exceed the total.
	 */
	public static long getWaitingTime(final GeneralizedActionRequest gar,
			final GeneralizedActionRequest prevGar) {
		final long total = getTotalTime(gar, prevGar);
		final long production = getProductionTime(gar);
		final long logistics = getLogisticTime(gar, prevGar);

		return Math.max(0, total - production - logistics);
	}

	/**
	 * Prefers the order's selected actiongram and falls back to the product default when none is
	 * selected.
	 */
	public static Actiongram getBestActiongram(final GeneralizedOrderRequest gor) {
		Actiongram alternative = gor.getSelectedActiongram();

		if (alternative == null) {
			alternative = gor.getProduct().getDefaultActiongram();
		}

		return alternative;
	}

	/**
	 * Starts from the fixation date, or from the superplan's time-bounds start when that date is
	 * invalid, or from now when there is no superplan, then moves to the start of that day.
	 */
	public static long getDefaultReportStartTime(Superplan superplan) {
		long date = Calendar.getInstance().getTimeInMillis();
		if (superplan != null) {
			date = superplan.getFixationDate();
			if (!GeneralizedRequest.isDateValid(date)) {
				date = superplan.getTimeBounds().getStart();
			}
		}

		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		return CalendarHelper.setDayStart(c).getTimeInMillis();
	}

	public static long getDefaultReportEndTime(Superplan superplan) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getDefaultReportStartTime(superplan));

		// The default range ends 14 days after the default start, moved to the end of that day by
		// CalendarHelper.
		calendar.add(Calendar.DAY_OF_MONTH, 2 * 7);
		long date = calendar.getTimeInMillis();

		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		return CalendarHelper.setDayEnd(c).getTimeInMillis();
	}

	/**
	 * One (label, text, type) triple per property, sorted by label; a null value becomes an empty
	 * string.
	 */
	public static List<Triple<String, String, PropertyDefinition.PropertyType>> propertiesAsString(Propertized item) {
		final List<Triple<String, String, PropertyDefinition.PropertyType>> result = Lists.newLinkedList();
		for (final Map.Entry<PropertyDefinition, Object> p : item.getProperties().entrySet()) {
			final String title = p.getKey().getLabel();
			final String value = propertyAsString(p.getKey(), p.getValue());
			final PropertyDefinition.PropertyType type = p.getKey().getType();
			result.add(Triple.create(title, value, type));
		}
		result.sort(Comparator.comparing(Triple::getFirst));
		return Collections.unmodifiableList(result);
	}

	private static String propertyAsString(PropertyDefinition pdef, Object value) {
		if (value == null) {
			return "";
		}
		return pdef.getType().asString(value);
	}

	private ReportUtilities() {
	}
}
