/*
 * Rounds a supply-request time by passing it through each given rounder in list order, each one
 * rounding the previous result for the same material. With an empty list the input time is
 * returned unchanged.
 */
package ptqi;

import com.google.common.collect.ImmutableList;

import cz.dalteza.inplan.mrp2.TimeRounder;
import cz.dalteza.inplan.shop.Material;

import java.util.List;

/**
 * A SR time rounder combining more rounders in one.
 *
 */
public class CombinedTimeRounder implements TimeRounder {

    private final ImmutableList<TimeRounder> rounders;

    public CombinedTimeRounder(List<TimeRounder> rounders) {
        this.rounders = ImmutableList.copyOf(rounders);
    }

    @Override
    public long roundSrTime(Material m, long time) {
        long t = time;
        for (TimeRounder r: rounders) {
            t = r.roundSrTime(m, t);
        }
        return t;
    }

}
