/*
 * Gives one fixed window length for every material and time, so the base rounder cuts each
 * material's request times into windows of that one size.
 */
package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Material;

public class StaticWindowTimeRounder extends WindowTimeRounder{
    private final long windowLength;

    public StaticWindowTimeRounder(long windowLength) {
        this.windowLength = windowLength;
    }

    @Override
    protected long getWindowLength(Material m, long time) {
        return windowLength;
    }
}
