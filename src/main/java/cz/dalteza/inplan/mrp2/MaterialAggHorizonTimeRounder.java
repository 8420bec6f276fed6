/*
 * Window rounder whose window length is the material's aggregation horizon, whatever the time.
 */
package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Material;

public class MaterialAggHorizonTimeRounder extends WindowTimeRounder {

    @Override
    protected long getWindowLength(Material m, long time) {
        return m.getAggregationHorizon();
    }

}
