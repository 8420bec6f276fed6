/*
 * Rounds a time down to the latest moment at or before it that has the configured hour, minute and
 * second (midnight by default) in the default time zone; the material is ignored.
 */
package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Material;

import java.util.Calendar;

public class DayTimeRounder implements TimeRounder {

    /**
     * One Calendar reused and mutated by every call, so an instance must not be shared between
     * threads.
     */
    private final Calendar c;
    private final int h;
    private final int m;
    private final int s;

    public DayTimeRounder() {
        this(0, 0, 0);
    }

    public DayTimeRounder(int h, int m, int s) {
        this.h = h;
        this.m = m;
        this.s = s;
        c = Calendar.getInstance();
    }


    @Override
    public long roundSrTime(Material material, long time) {
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, 0);

        // Tady je treba se ujistit, jestli nejsme o den vpred (napr. kdyz mame hodinu 1:00 a h=8)
        if (c.getTimeInMillis() > time) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }

        return c.getTimeInMillis();
    }

}
