/*
 * Describes one step of a request flow for a table row: an order request, one of its action
 * requests and the action request before it. The constructor takes the order's four dates, either
 * read from gor or passed in. It collects sorted ingredient names from the action's bill of
 * materials and sorted, distinct workplace names from its activities. Time getters pass gar, and
 * where needed prevGar, to ReportUtilities. The ratio getters divide those times by a window built
 * from the stored dates, through getSafeRatio.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RequestFlowMainTableRow {

  private final int number;
  private final long releaseDate;
  private final long startDate;
  private final long endDate;
  private final long dueDate;

  private final GeneralizedOrderRequest gor;
  private final GeneralizedActionRequest gar;
  /**
   * Used only in the ReportUtilities calls for start, total, logistic and waiting time, always
   * together with gar.
   */
  private final GeneralizedActionRequest prevGar;

  private final List<String> ingredients;
  private final List<String> workplaces;

  public RequestFlowMainTableRow(int number, GeneralizedOrderRequest gor, GeneralizedActionRequest gar, GeneralizedActionRequest prevGar) {
    this.number = number;

    this.releaseDate = gor.getReleaseDate();
    this.startDate = gor.getStartDate();
    this.endDate = gor.getEndDate();
    this.dueDate = gor.getDueDate();

    this.gor = gor;
    this.gar = gar;
    this.prevGar = prevGar;

    this.ingredients = new ArrayList<>();
    this.workplaces = new ArrayList<>();

    // Ingredient names are not deduplicated, so a material listed twice in the bill of materials
    // appears twice in getMaterialInfo.
    for (MaterialQuantity ingredient : gar.getAction().getBom().ingredients()) {
      ingredients.add(ingredient.getMaterial().getName());
    }

    // Several activities can share a workplace, and the contains check keeps each name once; for
    // example, activities on A, B, A give [A, B].
    for (ActionActivity aa : gar.getActivities()) {
      if (!workplaces.contains(aa.getWorkplace().getName())) {
        workplaces.add(aa.getWorkplace().getName());
      }
    }

    Collections.sort(ingredients);
    Collections.sort(workplaces);
  }

  /**
   * Same as the other constructor, except that the caller supplies the four window dates instead
   * of reading them from gor.
   */
  public RequestFlowMainTableRow(int number, GeneralizedOrderRequest gor, long release, long start, long end, long due, GeneralizedActionRequest gar,
      GeneralizedActionRequest prevGar) {
    this.number = number;

    this.releaseDate = release;
    this.startDate = start;
    this.endDate = end;
    this.dueDate = due;

    this.gor = gor;
    this.gar = gar;
    this.prevGar = prevGar;

    this.ingredients = new ArrayList<>();
    this.workplaces = new ArrayList<>();

    for (MaterialQuantity ingredient : gar.getAction().getBom().ingredients()) {
      ingredients.add(ingredient.getMaterial().getName());
    }

    for (ActionActivity aa : gar.getActivities()) {
      if (!workplaces.contains(aa.getWorkplace().getName())) {
        workplaces.add(aa.getWorkplace().getName());
      }
    }

    Collections.sort(ingredients);
    Collections.sort(workplaces);
  }

  public int getNumber() {
    return number;
  }

  /**
   * A row counts as planned once its action request has at least one activity.
   */
  public boolean isPlanned() {
    return !gar.getActivities().isEmpty();
  }

  public GeneralizedOrderRequest getGor() {
    return gor;
  }

  public Action getAction() {
    return gar.getAction();
  }

  public String getCapabilityInfo() {
    // For example, capability X with workplaces [A, B] gives "X (A, B)"; with no activities the
    // parentheses are empty.
    return String.format("%s (%s)", gar.getAction().getCapabilityReq(), StringUtils.join(workplaces, ", "));
  }

  public String getMaterialInfo() {
    return StringUtils.join(ingredients, ", ");
  }

  public long getStartTime() {
    return ReportUtilities.getStartTime(gar, prevGar);
  }

  public long getEndTime() {
    return ReportUtilities.getEndTime(gar);
  }

  public long getTotalTime() {
    return ReportUtilities.getTotalTime(gar, prevGar);
  }

  public long getProductionTime() {
    return ReportUtilities.getProductionTime(gar);
  }

  public long getLogisticTime() {
    return ReportUtilities.getLogisticTime(gar, prevGar);
  }

  public long getWaitingTime() {
    return ReportUtilities.getWaitingTime(gar, prevGar);
  }

  public double getRealRelative() {
    long nom = getTotalTime();
    long denom = ReportUtilities.getWindowSize(releaseDate, startDate, endDate);

    return ReportUtilities.getSafeRatio(nom, denom);
  }

  public double getWaitRelative() {
    long nom = getWaitingTime();
    long denom = ReportUtilities.getWindowSize(releaseDate, startDate, endDate);

    return ReportUtilities.getSafeRatio(nom, denom);
  }

  public double getReservedRelative() {
    // Measures from the earlier of the release and start dates to the step's end, against a window
    // that reaches the due date rather than the end date.
    long nom = getEndTime() - Math.min(releaseDate, startDate);
    long denom = ReportUtilities.getWindowSize(releaseDate, startDate, dueDate);

    return ReportUtilities.getSafeRatio(nom, denom);
  }

}
