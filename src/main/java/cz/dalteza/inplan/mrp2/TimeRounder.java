package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Material;

/**
 * An object that rounds a time of a supply request to allow grouping of SRs together
 */
public interface TimeRounder {
    /**
     * @return the rounded time, shared by requests that should be grouped together
     */
    public long roundSrTime(Material m, long time);
}
