package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

/**
 * An abstract implementation of TimeRounder that groups SRs together via combining their time to windows
 */
public abstract class WindowTimeRounder implements TimeRounder {
    /**
     * State kept between calls: requests of one material must come together and in ascending time.
     */
    protected long windowStart = Long.MIN_VALUE;
    protected Material lastMaterial = null;

    @Override
    public long roundSrTime(Material m, long time) {
        // Materials are compared by identity, and a new material starts with no open window.
        if (lastMaterial != m) {
            lastMaterial = m;
            windowStart = Long.MIN_VALUE;
        }
        long len = getWindowLength(m, time);
        if (GeneralizedRequest.isDateValid(len)) {
            // A new window opens at the first time past the current one. With length 10, times 0,
            // 5, 10 and 12 round to 0, 0, 10 and 10.
            if (time >= windowStart + len) {
                windowStart = time;
            }
        } else if (windowStart == Long.MIN_VALUE){
            // an infinite window starts at the first time of the material
            windowStart = time;
        }
        return windowStart;
    }

    protected abstract long getWindowLength(Material m, long time);
}
