package cz.dalteza.inplan.util;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.remote.common.WorkplaceCalendarInformation;
import cz.dalteza.inplan.remote.common.WorkplaceCalendarRequest;
import cz.dalteza.inplan.remote.common.WorkplaceCalendarTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workplace calendar utilities.
 * 
 */
public class WpCalUtils {
  private static final Logger log = LoggerFactory.getLogger(WpCalUtils.class);
  
  private static final String ERP = Localizer.getString("load_calendar.erp");
  private static final String DEFAULT = Localizer.getString("load_calendar.default");
  public static final WorkplaceCalendarInformation.TemplateDescription ERP_TEMPLATE =
      new WorkplaceCalendarInformation.TemplateDescription(ERP, "", WorkplaceCalendarRequest.RequestType.ERP);
  public static final WorkplaceCalendarInformation.TemplateDescription WP_DEFAULT_TEMPLATE =
      new WorkplaceCalendarInformation.TemplateDescription(DEFAULT, "", WorkplaceCalendarRequest.RequestType.WORKPLACE_DEFAULT);
  /**
   * 7 × 86,400,000 ms.
   */
  public static final long MILLIS_PER_WEEK = 604800000;
  private static final long MILLIS_PER_DAY = 86400000;
  private static final long MILLIS_PER_HOUR = 3600000;
  
  /**
   * Moves a timestamp by the zone's DST savings when its DST state differs from that of the range
   * start. Week offsets are fixed milliseconds from a Monday, so after a switch they would land
   * one savings period off the local hour. For example, with the range start in winter and the
   * time in summer, the savings are subtracted.
   */
  private static long adjustForDst (boolean isFromInDst, long time, TimeZone tz) {
    boolean isTimeInDst = tz.inDaylightTime(new Date(time));
    if (isFromInDst && !isTimeInDst) {
      return time + tz.getDSTSavings();
    } else if (!isFromInDst && isTimeInDst) {
      return time - tz.getDSTSavings();
    } else {
      return time;
    }
  }
  

  /**
   * Transform a list of weekly {@link TimeSpan}s into a list of concrete occasional {@link TimeSpan}s.
   * This method is aware of DST switches.
   * 
   * @param onlines weekly list of onlines
   * @param from timestamp
   * @param to timestamp
   * @return list of offlines within the range
   */
  public static List<TimeSpan> onlinesToOfflines(List<TimeSpan> onlines, long from, long to) {
    // An empty weekly list means the workplace is never online, so the whole range is one offline
    // span.
    if (onlines.size() < 1) {
      return Lists.newArrayList(TimeSpan.fromStartEnd(from, to));
    }
    
    // The base is local midnight of the Monday on or before the range start. Setting DAY_OF_WEEK
    // can move forward depending on the locale's first day of week, so the step back a week below
    // corrects that.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(from);
    cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    CalendarHelper.setDayStart(cal);
    if (cal.getTimeInMillis() > from) {
      cal.add(Calendar.WEEK_OF_YEAR, -1);
    }    
    // Online start and end values are offsets in milliseconds from this Monday 00:00.
    long shift = cal.getTimeInMillis();
    
    TimeZone tz = TimeZone.getDefault();
    boolean isFromInDst = tz.inDaylightTime(new Date(from));
    
    List<TimeSpan> res = new ArrayList<>();
    
    Iterator<TimeSpan> onlineIt = onlines.iterator();
    TimeSpan online;
    // Each offline span runs from the end of one online span to the start of the next. The weekly
    // list must be sorted by start and lie within one week. The first span begins at the range
    // start itself.
    for (
         long offlineStart = from; 
         offlineStart < to; 
         offlineStart = Math.max(shift + online.getEnd(), from)) {
      
      // After the last online span of the week, the list restarts one week later.
      if ( ! onlineIt.hasNext() ) {
        onlineIt = onlines.iterator();
        shift += MILLIS_PER_WEEK;
      }
      
      online = onlineIt.next();
      long offlineEnd = shift + online.getStart();
      // Both ends are clamped to the range, so the result never leaves [from, to).
      offlineStart = Math.max(adjustForDst(isFromInDst, offlineStart, tz), from);
      offlineEnd = Math.min(adjustForDst(isFromInDst, offlineEnd, tz), to);
      
      // Empty or inverted gaps, such as ones where an online span began before the range, are
      // dropped.
      if (offlineEnd > offlineStart) {
        res.add(TimeSpan.fromStartEnd(offlineStart, offlineEnd));
      }
    }
      
    return res;
  }
  
  
  /**
   * Offsets count from Monday 00:00, so day d from 06:00 to 22:00 is d × DAY + 6h to d × DAY +
   * 22h. For Monday that is 21,600,000 to 79,200,000 ms. The night before Monday is split into
   * Monday 00:00–06:00 and Sunday 22:00–24:00 because the week wraps.
   */
  private static final TimeSpiller WORKDAYS_SPILLER = TimeSpiller.serial(
    TimeSpiller.parallel( // daytime hours, Monday to Friday
      TimeSpiller.interval(6 * MILLIS_PER_HOUR, 22 * MILLIS_PER_HOUR),
      TimeSpiller.interval(MILLIS_PER_DAY + 6 * MILLIS_PER_HOUR, MILLIS_PER_DAY + 22 * MILLIS_PER_HOUR),
      TimeSpiller.interval(MILLIS_PER_DAY * 2 + 6 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 2 + 22 * MILLIS_PER_HOUR),
      TimeSpiller.interval(MILLIS_PER_DAY * 3 + 6 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 3 + 22 * MILLIS_PER_HOUR),
      TimeSpiller.interval(MILLIS_PER_DAY * 4 + 6 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 4 + 22 * MILLIS_PER_HOUR)
    ),

    TimeSpiller.parallel( // night hours before each workday
      TimeSpiller.serial(
        TimeSpiller.reversedInterval(0L, 6 * MILLIS_PER_HOUR),
        TimeSpiller.reversedInterval(MILLIS_PER_DAY * 6 + 22 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 7L)
      ),
      TimeSpiller.reversedInterval(22 * MILLIS_PER_HOUR, MILLIS_PER_DAY + 6 * MILLIS_PER_HOUR),
      TimeSpiller.reversedInterval(MILLIS_PER_DAY + 22 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 2 + 6 * MILLIS_PER_HOUR),
      TimeSpiller.reversedInterval(MILLIS_PER_DAY * 2 + 22 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 3 + 6 * MILLIS_PER_HOUR),
      TimeSpiller.reversedInterval(MILLIS_PER_DAY * 3 + 22 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 4 + 6 * MILLIS_PER_HOUR)
    )
  );
  /**
   * Saturday 06:00–22:00 first, then the night from Friday 22:00 to Saturday 06:00.
   */
  private static final TimeSpiller SATURDAY_SPILLER = TimeSpiller.serial(
    TimeSpiller.interval(MILLIS_PER_DAY * 5 + 6 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 5 + 22 * MILLIS_PER_HOUR),
    TimeSpiller.reversedInterval(MILLIS_PER_DAY * 4 + 22 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 5 + 6 * MILLIS_PER_HOUR)
  );
  private static final TimeSpiller SUNDAY_SPILLER = TimeSpiller.serial(
    TimeSpiller.interval(MILLIS_PER_DAY * 6 + 6 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 6 + 22 * MILLIS_PER_HOUR),
    TimeSpiller.reversedInterval(MILLIS_PER_DAY * 5 + 22 * MILLIS_PER_HOUR, MILLIS_PER_DAY * 6 + 6 * MILLIS_PER_HOUR)
  );
  
  /**
   * Workdays come first, then Saturday, then Sunday.
   */
  private static final TimeSpiller WEEK_SPILLER =
      TimeSpiller.serial(
          WORKDAYS_SPILLER,
          SATURDAY_SPILLER,
          SUNDAY_SPILLER
      );

  
  /**
   * Create a week calendar template of {@link TimeSpan}s, spilling the desired total number of
   * hours over the week.
   * 
   * @param weekOnlineTime desired number of hours spilled over the week
   * @param workplaceName used only for logging possible warnings
   * @return a list of {@link TimeSpan}s
   */
  public static List<TimeSpan> createDefaultCalendarTemplate(long weekOnlineTime, String workplaceName) {
    // The total is limited to one week, 604,800,000 ms, and negative values become 0.
    long time = clampTime(weekOnlineTime, MILLIS_PER_WEEK, "week", workplaceName);
    return WEEK_SPILLER.spill(time);
  }
  
  /**
   * The weekly online spans are turned into the offline spans of [start, end), and only the
   * offline spans are stored in the template.
   */
  public static WorkplaceCalendarTemplate getDefaultWorkplaceCalendarTemplate(String workplaceName, long start, long end, long weekOnlineTime) {
    List<TimeSpan> onlines = createDefaultCalendarTemplate(weekOnlineTime, workplaceName);
    List<TimeSpan> offlines = onlinesToOfflines(onlines, start, end);
    return new WorkplaceCalendarTemplate(workplaceName, start, end, offlines);
  }
  
  
  /**
   * Removes duplicate and overlapping timespans from a list
   * 
   * @param spans
   * @return unique timespans
   */
  public static List<TimeSpan> cleanupSpans(List<TimeSpan> spans) {
    // The input must be sorted by start. A span that starts at or before the previous end is
    // merged into it, so touching spans also merge. Empty spans are skipped, except the first
    // span, which seeds the merge. Empty input gives an immutable empty list.
    List<TimeSpan> res;
    
    if (spans.size() > 0) {
      res = Lists.newArrayList();
      TimeSpan lastSpan = spans.get(0);
      
      ListIterator<TimeSpan> iterator = spans.listIterator(1);
      while (iterator.hasNext()) {
        TimeSpan span = iterator.next();
        if(span.isEmpty()) {
          continue;
        }
        
        if (span.getStart() > lastSpan.getEnd()) {
          res.add(lastSpan);
          lastSpan = span;
          
        } else {
          lastSpan = TimeSpan.union(lastSpan, span);
        }
      }
      
      res.add(lastSpan);
      
    } else {
      res = Collections.emptyList();
    }
    
    return res;
  }
  
  /**
   * Create a new week calendar template of {@link TimeSpan}s, placing the desired total numbers
   * of hours in the days.
   * 
   * @param workdayOnlineTime In milliseconds.
   * @param saturdayOnlineTime In milliseconds.
   * @param sundayOnlineTime In milliseconds.
   * @param workplaceName The workplace name only to be used in a potential logging warning.
   * @return a list of {@link TimeSpan}s representing the contents of the workplace calendar.
   */
  public static List<TimeSpan> createWeekCalendarTemplate(long workdayOnlineTime,
                                                          long saturdayOnlineTime,
                                                          long sundayOnlineTime,
                                                          String workplaceName) {
    workplaceName = Strings.nullToEmpty(workplaceName);
    
    // Each day is limited to 24 hours. Workday time is multiplied by 5 below because the workday
    // spiller covers Monday to Friday, for example 8h becomes 40h.
    workdayOnlineTime = clampTime(workdayOnlineTime, WpCalUtils.MILLIS_PER_DAY, "workday", workplaceName);
    saturdayOnlineTime = clampTime(saturdayOnlineTime, WpCalUtils.MILLIS_PER_DAY, "saturday", workplaceName);
    sundayOnlineTime = clampTime(sundayOnlineTime, WpCalUtils.MILLIS_PER_DAY, "sunday", workplaceName);
    
    List<TimeSpan> res = Lists.newArrayList();
    res.addAll(WORKDAYS_SPILLER.spill(5 * workdayOnlineTime));
    res.addAll(SATURDAY_SPILLER.spill(saturdayOnlineTime));
    res.addAll(SUNDAY_SPILLER.spill(sundayOnlineTime));
        
    // The spans from the three spillers are combined into one list of intervals.
    return TimeSpan.intervalUnion(res);
  }
  
  /** @return Either the {@code intervalOnlineTime}, or if it's value was too big, the 
   *    {@code upperLimit}, or 0 if it was negative. */
  private static long clampTime(long intervalOnlineTime, long upperLimit, String intervalName, String wpName) {
    long onlineTime = intervalOnlineTime;
    if (onlineTime > upperLimit) {
      log.warn("Reducing {} online time to {} hours at {}.", intervalName, upperLimit / MILLIS_PER_HOUR, wpName);
      onlineTime = upperLimit;
    }
    
    if (onlineTime < 0) {
      log.warn("Negative {} online time given at {}. Treating as 0.", intervalName, wpName);
      onlineTime = 0;
    }
    
    return onlineTime;
  }
}
