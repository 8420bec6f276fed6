/*
 * Turns a newly created supply into the follow-up supplies and demands it causes, returned as
 * Events.
 */
package cz.dalteza.inplan.mrp3;

import javax.annotation.Nonnull;

public interface CreatedSupplyHandler {

    @Nonnull Events handle(Supply supply);
}
