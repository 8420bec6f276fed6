package cz.dalteza.inplan.report.usage;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.plan.WpaDurationVisitor;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.CalendarHelper;
import cz.dalteza.inplan.util.Formatter;
import cz.dalteza.inplan.util.Localizer;
import cz.dalteza.inplan.util.TimeSpan;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates report of available, used and requested time on all islands.
 */
public class CapacityCollector {
	
	/**
	 * Upper bound on generated slots. Slots past it are dropped, so the last slot can end before
	 * endDate.
	 */
	private static final int MAX_SLOTS = 3650; 

	public enum Resolution {
		DAY {
			@Override
			protected void setStart(Calendar c) {
				CalendarHelper.setDayStart(c);
			}

			@Override
			protected int getField() {
				return Calendar.DATE;
			}

			@Override
			protected Format createFormat(Locale l) {
				return new SimpleDateFormat(
						Formatter.getFormats().getShortDatetimeFormatPattern(), l);
			}
		},
		WEEK {
			@Override
			protected void setStart(Calendar c) {
				CalendarHelper.setWeekStart(c);
			}

			@Override
			protected int getField() {
				return Calendar.WEEK_OF_YEAR;
			}

			@Override
			protected Format createFormat(Locale l) {
				// "YYYY" is the week-based year, so it pairs correctly with "ww" in weeks that
				// cross a year boundary.
				return new SimpleDateFormat("YYYY 'W'ww", l);
			}
		},
		MONTH {
			@Override
			protected void setStart(Calendar c) {
				CalendarHelper.setMonthStart(c);
			}

			@Override
			protected int getField() {
				return Calendar.MONTH;
			}

			@Override
			protected Format createFormat(Locale l) {
				// "LLLL" is the standalone month name.
				return new SimpleDateFormat("LLLL yyyy", l);
			}
		};

		/**
		 * SimpleDateFormat is not thread-safe, so each thread caches its own formatter for each
		 * locale.
		 */
		private final ThreadLocal<Map<Locale, Format>> formatters = ThreadLocal.withInitial(Maps::newHashMap);		
		
		protected abstract Format createFormat(Locale l);
		protected abstract void setStart(Calendar c);
		protected abstract int getField();
		
		public String format(SlotSummary summary, Locale locale) {
			// The delayed-actions pseudo slot starts at Long.MIN_VALUE and has no date, so it gets
			// a fixed label instead.
			if (summary.getStart() != Long.MIN_VALUE){
				Map<Locale, Format> formatterMap = formatters.get();
				Format format = formatterMap.get(locale);
				if (format == null){
					format = createFormat(locale);
					formatterMap.put(locale, format);
				}
				return format.format(new Date(summary.getPeriodStart()));
			} else {
				return Localizer.getString("report.capacity_collector.delayed_slot");
			}
		}

		public String format(SlotSummary summary) {
			return format(summary, Localizer.getCurrentLocale());
		}
	}
	
	public enum RebuildMode {
		/**
		 * Average rebuild time added for every action request.
		 * If rebuilds on island overlap, total capacity result will be 
		 * sum of all rebuild types used even though only one type can be used anytime.
		 */
		CONSIDER,
		/**
		 * No rebuilds considered.
		 */
		DO_NOT_CONSIDER,
		/**
		 * Each rebuild type counted at most once per slot.
		 */
		ONE_PER_SLOT
	}

	/**
	 * Simple time slot
	 * @param start inclusive <long>
	 * @param end inclusive <long>
	 * @param periodStart beginning of the resolution period the slot belongs to
	 */
	record Slot (long start, long end, long periodStart){}
	
	/**
	 * Single slot summary.<br/><br/>
	 * {@link #getStart()} and {@link #getEnd()} are slot bounds computed in the {@link TimeZone} set on {@link CapacityCollector},<br/>
	 * {@link #getPeriodStart()} is beginning of resolution period (day/week/month) the slot belongs to.
	 * @see Resolution#format(SlotSummary, Locale)
	 */
	public static class SlotSummary extends TimeSpan {
		private static final long serialVersionUID = 1L;
		private final CapabilityIsland island;
		private final long periodStart;
		
		private long available;
		private long used;
		private long requested;
		private long availableCum;
		private long usedCum;
		private long requestedCum;

		private SlotSummary(CapabilityIsland island, Slot slot) {
			super(slot.start, slot.end);
			this.island = island;
			this.periodStart = slot.periodStart;
		}

		/**
		 * The cumulative fields become the other summary's cumulative values plus this summary's
		 * own values. It relies on its own cumulative fields still being zero when other is this.
		 */
		private void cumulateFrom(SlotSummary other){
			availableCum = other.availableCum + available;
			usedCum = other.usedCum + used;
			requestedCum = other.requestedCum + requested;
		}

		public long getAvailable() {
			return available;
		}

		public long getUsed() {
			return used;
		}

		public long getRequested() {
			return requested;
		}

		/**
		 * Division is done in double, so zero available gives NaN or Infinity rather than an
		 * exception. The pseudo slot always has zero available.
		 */
		public double getRequestedRatio(){
			return (double)requested / (double)available;
		}
		
		public double getUsedRatio(){
			return (double)used / (double)available;
		}

		public long getAvailableCum() {
			return availableCum;
		}

		public long getUsedCum() {
			return usedCum;
		}

		public long getRequestedCum() {
			return requestedCum;
		}

		public double getRequestedRatioCum(){
			return (double)requestedCum / (double)availableCum;
		}
		
		public double getUsedRatioCum(){
			return (double)usedCum / (double)availableCum;
		}
		
		public CapabilityIsland getIsland() {
			return island;
		}

		public long getPeriodStart() {
			return periodStart;
		}
	}
	
	public class IslandSummary {
		private final CapabilityIsland island;
		
		private final List<SlotSummary> summaries;
		
		private IslandSummary(CapabilityIsland island) {
			this.island = island;
			// This reads the outer slots, so createSlots must run before any IslandSummary is
			// built.
			summaries = Lists.newArrayListWithCapacity(slots.size());
			for (Slot slot : slots) {
				summaries.add(new SlotSummary(island, slot));
			}
		}
		
		protected void calcAvailableTime(){
			for (Workplace wp : island.getWorkplaces()) {
				WorkplaceSchedule wps = superplan.getPlan().getWorkplaceSchedule(wp);
				for (SlotSummary summ : summaries) {
					WpaDurationVisitor.DurationsSummary durs = WpaDurationVisitor.calculateDurations(wps, summ.getStart(), summ.getEnd());
					// For the pseudo slot, the length starting at Long.MIN_VALUE is not
					// meaningful. That is why the next check keeps it out of available.
					long avail = summ.getLength() - durs.getOfflineTime(); 
					if (summ.getStart() != Long.MIN_VALUE){
						//Pseudo slot for delayed actions starts at Long.MIN_VALUE.
						//Do not add it to available (would be infinite)
						summ.available += avail;
					}
					// Used time is added to every slot, including the pseudo slot, so work before
					// startDate is still reported.
					summ.used += (durs.getActionTime() + durs.getRebuildTime());
				}
			}
		}

		@Nullable
		protected SlotSummary getSlotSummary(long time){
			// Returns null when time lies outside every slot. Such requests are not counted.
			return TimeSpan.findEndInclusive(summaries, time);
		}
		
		protected void cumulate() {
			// The first summary cumulates from itself. Because its cumulative fields are still
			// zero, the result equals its own values. Calling this a second time on the same
			// summaries would count them twice.
			summaries.get(0).cumulateFrom(summaries.get(0));
			for (int i = 1; i < summaries.size(); i++) {
				summaries.get(i).cumulateFrom(summaries.get(i - 1));
			}
		}

		public List<SlotSummary> getSlotSummaries() {
			return Collections.unmodifiableList(summaries);
		}
	}

	private long startDate;
	private long endDate;
	private Resolution resolution;
	/** Hour when new day rolls in. Account for delayed work shifts.*/
	private int dayStartHour;
	private RebuildMode rebuildMode;
	/**TimeZone to use for slots calculation*/
	private TimeZone timeZone;
	
	/**Slots to process */
	private ImmutableList<Slot> slots;
	
	private final Superplan superplan;
	private Map<CapabilityIsland, IslandSummary> islandSummaries;
	
	private Predicate<GeneralizedOrderRequest> gorFilter;
	private LpseEstimator lpseEstimator;

	@Nonnull
	public static Predicate<GeneralizedOrderRequest> allGorsFilter(){
		return Predicates.alwaysTrue();
	}
	
	@Nonnull
	public static Predicate<GeneralizedOrderRequest> highPriorityGorFilter(int maxPriority){
		// Null requests are excluded. The comparison is strict, so a priority equal to maxPriority
		// is excluded too.
		return (gor) -> gor != null ? gor.getPriority() < maxPriority : false;
	}
	
	public CapacityCollector(Superplan superplan) {
		// The fixation date becomes the default startDate, so it must be valid.
		Preconditions.checkArgument(GeneralizedRequest.isDateValid(superplan.getFixationDate()), "fixation date must be set");
		this.superplan = superplan;
		
		this.startDate = superplan.getFixationDate();
		this.endDate = CalendarHelper.addMonths(startDate, 1);
		
		this.resolution = Resolution.DAY;
		this.dayStartHour = 0;
		this.timeZone = TimeZone.getDefault();
		this.rebuildMode = RebuildMode.DO_NOT_CONSIDER;
		this.gorFilter = allGorsFilter();
	}
	
	public Resolution getResolution() {
		return resolution;
	}

	/**
	 * Set capacity report summary period resolution (day/week/month etc.)
	 */
	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}

	/**
	 * Hour offset of summary periods (day/week/month etc.) boundaries to avoid delayed work shifts in actual period.
	 */	
	public int getDayStartHour() {
		return dayStartHour;
	}

	/**
	 * Used for setting summary periods (day/week/month etc.) slot BEGIN to avoid delayed work shifts in actual period.
	 */
	public void setDayStartHour(int dayStartHour) {
		Preconditions.checkArgument(dayStartHour >= -23 && dayStartHour <= 23, "Invalid dateStartHour. Must be >= -23 and <= 23.");
		this.dayStartHour = dayStartHour;
	}

	public RebuildMode getRebuildMode() {
		return rebuildMode;
	}

	public void setRebuildMode(RebuildMode rebuildMode) {
		this.rebuildMode = rebuildMode;
	}
	
	public long getStartDate() {
		return startDate;
	}

	/**
	 * Set Start date for summaries.
	 * Actual date shown in slot can be truncated/adjusted to match chosen resolution & dayStartHour.
	 * @see Resolution
	 * @see #getDayStartHour()
	 */
	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	/**
	 * Set End date for summaries.
	 * Actual date shown in slot can be truncated/adjusted to match chosen resolution & dayStartHour.
	 * @see Resolution
	 * @see #getDayStartHour()
	 */
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	public void setLpseEstimator(@Nullable LpseEstimator lpseEstimator) {
		this.lpseEstimator = lpseEstimator;
	}

	@Nonnull
	public Predicate<GeneralizedOrderRequest> getGorFilter() {
		return gorFilter;
	}

	public void setGorFilter(@Nonnull Predicate<GeneralizedOrderRequest> gorFilter) {
		this.gorFilter = Preconditions.checkNotNull(gorFilter);
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	protected void createSlots(){
		ImmutableList.Builder<Slot> slotsBuilder = ImmutableList.builder();

		//add pseudo slot for delayed actions
		slotsBuilder.add(new Slot(Long.MIN_VALUE, startDate, Long.MIN_VALUE));

		Calendar c = Calendar.getInstance(timeZone);
		c.setTimeInMillis(startDate);
		// Aligns to the resolution boundary containing startDate. Example: DAY with dayStartHour 6
		// and startDate at 03:00 on day D gives 00:00 D, then 06:00 D. That is later than
		// startDate, so it rolls back to 00:00 on D-1. The first slot is then 03:00 D to 06:00 D,
		// labelled D-1.
		resolution.setStart(c);
		//Account for shifted days
		c.add(Calendar.HOUR_OF_DAY, dayStartHour);
		//Rollback if result is later than startDate
		long calStart = c.getTimeInMillis();
		// The calendar always stays on unshifted boundaries. The hour shift is applied only to
		// each computed slot end.
		c.add(Calendar.HOUR_OF_DAY, -dayStartHour);
		if (calStart > startDate){
			c.add(resolution.getField(), -1);
		}
		
		long start = startDate;
		long end;
		int i = 0;
		// Slots are contiguous: each one starts where the previous one ended. The last slot runs
		// to its period end, which can be later than endDate.
		while(start < endDate && i < MAX_SLOTS){
			long formatStart = c.getTimeInMillis();
			
			c.add(resolution.getField(), 1);
			c.add(Calendar.HOUR_OF_DAY, dayStartHour);
			end = c.getTimeInMillis();

			c.add(Calendar.HOUR_OF_DAY, -dayStartHour);

			// Slots with no length are skipped, but start still advances to end.
			if (start < end){
				// Start and end are shifted by dayStartHour. periodStart is the unshifted period
				// boundary, used only for the label.
				slotsBuilder.add(new Slot(start, end, formatStart));
			}
			
			start = end;
			i++;
		}
		
		slots = slotsBuilder.build();		
	}
	
	@VisibleForTesting
	ImmutableList<Slot> getSlots(){
		return slots;
	}

	private void createSummaries(){
		// Keyed by identity, so lookups must use the same island instances that the shop
		// configuration returns from getIslands().
		Map<CapabilityIsland, IslandSummary> islandSummaries = Maps.newIdentityHashMap();
		for (CapabilityIsland island : superplan.getShopConf().getIslands()) {
			islandSummaries.put(island, new IslandSummary(island));
		}
		this.islandSummaries = islandSummaries;
	}
	
	public void collect(){
		createSlots();
		createSummaries();
		for (IslandSummary ic : islandSummaries.values()) {
			ic.calcAvailableTime();
		}
		
		// Falls back to OldLpseEstimator when no estimator was set.
		LpseEstimator lpseEstimator = this.lpseEstimator != null ? this.lpseEstimator : new OldLpseEstimator(superplan);
		
		// For ONE_PER_SLOT, records which rebuild types have already been charged in which slot.
		// It is rebuilt on every collect.
		Table<SlotSummary, String, Boolean> usedRebuilds = HashBasedTable.create();
		
		for (GeneralizedOrderRequest gor : superplan.getGors()) {
			if (gorFilter.test(gor)){
				for (GeneralizedActionRequest gar : gor.getGars()) {
					// Skips requests whose whole quantity is out of plan. The 1e-7 tolerance stops
					// floating-point noise from counting as a remaining quantity.
					if (gar.getOutOfPlanQty() < (gar.getRequestedQty() - 0.000_000_1)){
						long lpe = lpseEstimator.getLpe(gar);
						Action a = gar.getAction();
						CapabilityIsland island = superplan.getShopConf().getIsland(a.getCapabilityReq());
						// The island must be one of the keys built in createSummaries. Otherwise
						// this is null and the next line throws.
						IslandSummary islandSummary = islandSummaries.get(island);
						SlotSummary slotSummary = islandSummary.getSlotSummary(lpe);
						if (slotSummary != null){
							// Only the part not out of plan is charged, at the slot containing the
							// request's LPE.
							slotSummary.requested += a.normtime(gar.getRequestedQty() - gar.getOutOfPlanQty());
							switch (rebuildMode) {
							case CONSIDER:
								slotSummary.requested += getAverageRebuildTime(a);
								break;
							case ONE_PER_SLOT:
								if (usedRebuilds.get(slotSummary, a.getRebuildType()) == null){
									slotSummary.requested += getAverageRebuildTime(a);
									usedRebuilds.put(slotSummary, a.getRebuildType(), true);
								}
								break;
							case DO_NOT_CONSIDER:
								break;
							default:
								// Reached only if a RebuildMode constant is added without a case
								// here.
								throw new IllegalStateException(rebuildMode + " not implemented.");
							}
						}
					}
				}
			}
		}

		// Must run after all requests are added, because the cumulative values use the final
		// per-slot totals.
		for (IslandSummary ic : islandSummaries.values()) {
			ic.cumulate();
		}
	}
	
	/**
	 * Average rebuild time for action a on all workplaces of it's island.
	 * This is not necessary proportional result. You can not assume that number of action requests is evenly distributed among all workplaces rebuilds
	 */
	protected long getAverageRebuildTime(Action a) {
		List<Workplace> wps = superplan.getShopConf().getWorkplaces(a.getCapabilityReq());
		long rt = 0;
		for (Workplace wp : wps) {
			rt += wp.getRebuildType(a.getRebuildType()).getTime();
		}
		// Integer division truncates, e.g. 30 and 45 give 37. An island with no workplaces throws
		// ArithmeticException.
		rt /= wps.size();
		return rt;
	}
	
	@Nonnull
	public IslandSummary getIslandSummary(CapabilityIsland island){
		IslandSummary islandSummary = islandSummaries.get(island);
		// islandSummaries exists only after collect, and covers only the islands present at that
		// time.
		Preconditions.checkArgument(islandSummary != null, "Illegal island requested. %s", island);
		return islandSummary;		
	}
	
	@Nonnull
	public Iterable<SlotSummary> getSlotSummaries(){
		List<List<SlotSummary>> allSums = Lists.newArrayListWithCapacity(islandSummaries.size());
		for (IslandSummary islCaps : islandSummaries.values()) {
			allSums.add(islCaps.getSlotSummaries());
		}
				
		// A lazy concatenated view, in the iteration order of the identity map, which is not
		// defined.
		return Iterables.concat(allSums);
	}
}
