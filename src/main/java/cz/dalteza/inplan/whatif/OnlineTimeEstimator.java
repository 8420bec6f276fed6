package cz.dalteza.inplan.whatif;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.CalendarHelper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Provides estimates of how much a workplace / workplaces assigned to a capability island will be online.
 * Offline activities prevent workplace from being online.
 * Estimation is based on a provided window and is normalized to given unit.
 * Finally, daylight savings time is considered as well.
 */
public class OnlineTimeEstimator
{
	/**
	 * Direction of a DST switch between two instants, judged only by inDaylightTime at each end.
	 */
	private static enum DstCorrection
	{
		MISSING, EXTRA, FIT
	}

	/**
	 * One week in milliseconds, without DST. Windows that cross a switch are corrected separately.
	 */
	private static final long WEEK = 7 * 24 * 3600 * 1000;

	/**
	 * Estimates online time for given capability in given plan. The time window is given by window start plus
	 * given number of weeks. The result is normalized onto the week (each week may be online only part time).
	 */
	public static long estimateWeeklyOnlineTime(final Superplan superplan, final String capability, final long windowStart, final int weeksForward)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(windowStart);
		// Adds calendar weeks, so the window end keeps its local clock time across a DST switch.
		CalendarHelper.addWeeks(c, weeksForward);

		return estimateOnlineTime(superplan, superplan.getShopConf().getIsland(capability), windowStart, c.getTimeInMillis(), WEEK);
	}

	/**
	 * Estimates online time for given capability island within the given time window.
	 * The result is normalized onto the unit of given length.
	 */
	public static long estimateOnlineTime(final Superplan superplan, final CapabilityIsland capabilityIsland, final long windowStart, final long windowEnd, final long unitLength)
	{
		return estimateOnlineTime(superplan, capabilityIsland.getWorkplaces(), windowStart, windowEnd, unitLength);
	}

	/**
	 * Estimates online time for given workplace within the given time window.
	 * The result is normalized onto the unit of given length.
	 */
	public static long estimateOnlineTime(final Superplan superplan, final Workplace workplace, final long windowStart, final long windowEnd, final long unitLength)
	{
		return estimateOnlineTime(superplan, Collections.singleton(workplace), windowStart, windowEnd, unitLength);
	}

	/**
	 * Estimate online time. Common function doing the actual work.
	 */
	private static long estimateOnlineTime(final Superplan superplan, final Collection<Workplace> workplaces, final long windowStart, final long windowEnd, final long unitLength)
	{
		// Rejects empty and reversed windows.
		Preconditions.checkArgument(windowStart < windowEnd);
		final TimeZone tz = TimeZone.getDefault();

		long onlineTime = 0;
		for (Workplace workplace : workplaces)
		{
			onlineTime += getOnlineTime(superplan, workplace, windowStart, windowEnd, tz);
		}

		final long dstCorrection;
		// Entering DST makes the elapsed milliseconds one DST saving shorter than the wall-clock
		// span, so it is added back. Leaving DST works the other way. A calendar week then divides
		// evenly by WEEK.
		switch (getDstChange(windowStart, windowEnd, tz))
		{
		case MISSING:
			dstCorrection = tz.getDSTSavings();
			break;
		case EXTRA:
			dstCorrection = -tz.getDSTSavings();
			break;
		default:
			dstCorrection = 0L;
		}

		// An exact multiple of the unit uses integer division. Otherwise the fraction is used and
		// the result truncated. Example: a two-week window halves the online time.
		if ((windowEnd - windowStart + dstCorrection) % unitLength == 0)
		{
			long frac = (windowEnd - windowStart + dstCorrection) / unitLength;
			return onlineTime / frac;
		}
		else
		{
			double frac = (double) (windowEnd - windowStart + dstCorrection) / unitLength;
			return (long) (onlineTime / frac);
		}
	}


	private static long getOnlineTime(final Superplan superplan, final Workplace workplace, final long windowStart, final long windowEnd, final TimeZone tz)
	{
		// The first activity may start before windowStart, hence the clipping below.
		final Iterator<WorkplaceActivity> wai = superplan.getPlan().getWorkplaceSchedule(workplace).forwardIteratorWithBubbles(windowStart, true);

		long onlineTime = 0;
		while (wai.hasNext())
		{
			WorkplaceActivity wa = wai.next();
			// The iterator runs forward, so the first activity starting at or after windowEnd ends
			// the scan.
			if (wa.getStart() >= windowEnd) break;

			if (wa instanceof OfflineActivity) continue;

			long start = Math.max(wa.getStart(), windowStart);
			long end = Math.min(wa.getEnd(), windowEnd);
			switch (getDstChange(start, end, tz))
			{
			case MISSING:
				onlineTime += end - start + tz.getDSTSavings();
				break;
			case EXTRA:
				// Clamped at zero so a short activity that spans the switch out of DST cannot
				// subtract time.
				onlineTime += Math.max(0, end - start - tz.getDSTSavings());
				break;
			default:
				onlineTime += end - start;
				break;
			}
		}

		return onlineTime;
	}

	private static DstCorrection getDstChange(long from, long to, TimeZone tz)
	{
		// Only the endpoints are compared, so a span containing two switches counts as FIT.
		boolean startDst = tz.inDaylightTime(new Date(from));
		boolean endDst = tz.inDaylightTime(new Date(to));
		if (!startDst && endDst)
		{
			return DstCorrection.MISSING;
		}
		else if (startDst && !endDst)
		{
			return DstCorrection.EXTRA;
		}
		return DstCorrection.FIT;
	}
}
