/*
 * One row of the workplace usage table, for either a single workplace or a capability island, with
 * its time and cost totals. Both public constructors pass to one private constructor. A workplace
 * supplies its own name and description and leaves island null. An island supplies its name, a
 * description built from its workplaces, and itself. Averages, online and used time, and the
 * ratios are computed on each call from the stored totals, and rows sort by name ignoring case.
 */
package cz.dalteza.inplan.report.result;

import cz.dalteza.inplan.report.ReportUtilities;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.Workplace;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

public class WorkplaceUsageTableRow implements Comparable<WorkplaceUsageTableRow>, Serializable {

  private static final long serialVersionUID = 1L;

  final private String name;
  final private String description;
  final private long total;
  final private long production;
  final private long pastProduction;
  final private long rebuild;
  final private long pastRebuild;
  final private long offline;
  final private long waiting;
  final private int gors;
  /**
   * Set only for island rows; it is null for workplace rows.
   */
  final private CapabilityIsland island;
  final private double productionCost;
  final private double rebuildCost;

  public WorkplaceUsageTableRow(Workplace workplace, long total, long production, long pastProduction, long rebuild, long pastRebuild, long offline,
      long waiting, int gors, double productionCost, double rebuildCost) {
    this(
        workplace.getName(),
        workplace.getDescription(),
        total,
        production,
        pastProduction,
        rebuild,
        pastRebuild,
        offline,
        waiting,
        gors,
        null,
        productionCost,
        rebuildCost
    );
  }

  public WorkplaceUsageTableRow(CapabilityIsland island, long total, long production, long pastProduction, long rebuild, long pastRebuild, long offline,
      long waiting, int gors, double productionCost, double rebuildCost) {
    this(
        island.getName(),
        extractDescription(island),
        total,
        production,
        pastProduction,
        rebuild,
        pastRebuild,
        offline,
        waiting,
        gors,
        island,
        productionCost,
        rebuildCost
    );
  }


  /**
   * Collects the island's workplace descriptions into a TreeSet, which drops duplicates and sorts
   * them, then prints the set; for example, descriptions B, A, B give "[A, B]".
   */
  private static String extractDescription(CapabilityIsland island) {
    Set<String> set = new TreeSet<>();
    for (Workplace w : island.getWorkplaces()) {
      set.add(w.getDescription());
    }
    return set.toString();
  }

  private WorkplaceUsageTableRow(String name, String description, long total, long production, long pastProduction, long rebuild, long pastRebuild,
      long offline, long waiting, int gors, CapabilityIsland island, double productionCost, double rebuildCost) {
    this.name = name;
    this.description = description;
    this.total = total;
    this.production = production;
    this.pastProduction = pastProduction;
    this.rebuild = rebuild;
    this.pastRebuild = pastRebuild;
    this.offline = offline;
    this.waiting = waiting;
    this.gors = gors;
    this.island = island;
    this.productionCost = productionCost;
    this.rebuildCost = rebuildCost;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public long getTotalTime() {
    return total;
  }

  public long getProductionTime() {
    return production;
  }

  public long getPastProductionTime() {
    return pastProduction;
  }

  public double getProductionCost() {
    return productionCost;
  }

  public long getRebuildTime() {
    return rebuild;
  }

  public long getPastRebuildTime() {
    return pastRebuild;
  }

  public double getRebuildCost() {
    return rebuildCost;
  }

  public long getOfflineTime() {
    return offline;
  }

  public long getWaitingTime() {
    return waiting;
  }

  /**
   * Integer division with a guard for a zero count; for example, production 100 and gors 3 give
   * 33.
   */
  public long getAverageProductionTime() {
    if (gors == 0) {
      return 0;
    }

    return getProductionTime() / gors;
  }

  public long getAverageWaitingTime() {
    if (gors == 0) {
      return 0;
    }

    return getWaitingTime() / gors;
  }

  public int getGorCount() {
    return gors;
  }

  /**
   * Clamped at zero, so offline time above the total gives 0 rather than a negative value.
   */
  public long getOnlineTime() {
    return Math.max(0, getTotalTime() - getOfflineTime());
  }

  /**
   * The sum of production and rebuild time, clamped at zero.
   */
  public long getUsedTime() {
    return Math.max(0, getProductionTime() + getRebuildTime());
  }

  public double getProductionRatio() {
    double nom = getProductionTime();
    double denom = getUsedTime();

    return ReportUtilities.getSafeRatio(nom, denom);
  }

  /**
   * The share of online time spent producing or rebuilding; getSafeRatio handles a zero online
   * time.
   */
  public double getUsedRatio() {
    double nom = getUsedTime();
    double denom = getOnlineTime();

    return ReportUtilities.getSafeRatio(nom, denom);
  }

  public CapabilityIsland getIsland() {
    return island;
  }

  /**
   * Orders by name only, ignoring case, so for example "press" and "Press" compare as 0.
   */
  @Override
  public int compareTo(@Nonnull WorkplaceUsageTableRow o) {
    return name.compareToIgnoreCase(o.name);
  }

}
