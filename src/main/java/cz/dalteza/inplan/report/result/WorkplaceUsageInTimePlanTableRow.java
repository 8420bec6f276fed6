/*
 * Table row of the usage-in-time chart for either one workplace or one capability island, together
 * with its stacked bar data. Each constructor sets exactly one of the two and rejects null for it
 * through Preconditions.checkNotNull. As a result, exactly one of workplace and island is null.
 */
package cz.dalteza.inplan.report.result;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.util.StackedBarTpModel;

public class WorkplaceUsageInTimePlanTableRow {

  final private Workplace workplace;
  final private CapabilityIsland island;
  final private StackedBarTpModel data;

  public WorkplaceUsageInTimePlanTableRow(Workplace workplace, StackedBarTpModel data) {
    this.workplace = Preconditions.checkNotNull(workplace);
    this.island = null;
    this.data = data;
  }

  public WorkplaceUsageInTimePlanTableRow(CapabilityIsland island, StackedBarTpModel data) {
    this.workplace = null;
    this.island = Preconditions.checkNotNull(island);
    this.data = data;
  }

  public StackedBarTpModel getData() {
    return data;
  }

  public String getTitle() {
    if (workplace != null) {
      return workplace.getName();
    } else if (island != null) {
      return island.getName();
    } else {
      // Not reachable through the constructors, since each of them sets one of the two fields to a
      // non-null value.
      throw new IllegalStateException();
    }
  }

  public Workplace getWorkplace() {
    return workplace;
  }

  public CapabilityIsland getIsland() {
    return island;
  }

}
