/*
 * Rounds quantities up or down to multiples of a granularity, tolerating small floating-point
 * error, and clamps values to a range.
 */
package cz.dalteza.inplan.util;

public final class MathUtils {

    private MathUtils() {
        // Not to be instantiated
    }

    /**
     * Quantity 10 with granularity 3 gives 3.33, which rounds up to 4 and returns 12. A
     * granularity of zero or less returns qty unchanged.
     */
    public static double roundQtyWrtGranularityUp(double qty, double granularity) {
        if (granularity <= 0) {
            return qty;
        }

        double d = qty / granularity;

        // 1.1/0.1 gives 11.000000000000002. The tolerant comparison keeps this at 11, about 1.1,
        // instead of ceiling it to 12.
        if (Comparators.compare(Math.floor(d), d, 1e-07) == 0) { // tolerance on equals
            d = Math.floor(d);
        } else {
            d = Math.ceil(d);
        }

        return d * granularity;
    }

    public static double roundQtyWrtGranularityDown(double qty, double granularity) {
        if (granularity <= 0) {
            return qty;
        }

        double d = qty / granularity;

        // 0.3/0.1 gives 2.9999999999999996, which is taken as 3, about 0.3, rather than floored to
        // 2. Quantity 10 with granularity 3 gives 9.
        if (Comparators.compare(Math.ceil(d), d, 1e-07) == 0) { // tolerance on equals
            d = Math.ceil(d);
        } else {
            d = Math.floor(d);
        }

        return d * granularity;
    }

    /**
     * NaN passes through unchanged because both comparisons are false. If min > max, values below
     * min still return min.
     */
    public static double clamp(double val, double min, double max) {
        if (val < min) {
            return min;
        } else if (val > max) {
            return max;
        } else {
            return val;
        }
    }

}
