/*
 * Holds supplies and demands for one balancing step; the fields are final, but the collections are
 * stored as given, not copied.
 */
package cz.dalteza.inplan.mrp3;

import java.util.Collection;
import java.util.Collections;

/**
 * An immutable collection of transferable supplies and demands.
 */
public class Events {

  /**
   * Shared empty instance whose lists are unmodifiable.
   */
  public static final Events EMPTY = new Events(
      Collections.emptyList(),
      Collections.emptyList()
  );

  public final Collection<Supply> supplies;
  public final Collection<Demand> demands;

  public Events(Collection<Supply> supplies, Collection<Demand> demands) {
    this.supplies = supplies;
    this.demands = demands;
  }

}
