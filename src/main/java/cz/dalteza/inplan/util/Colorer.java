package cz.dalteza.inplan.util;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.awt.Color;
import java.util.Calendar;

/**
 * Utility functions used for coloring GOR request.
 */
public final class Colorer {

    /** 
     * Background color for rebuilded plan. (rebuild -> request)
     */
    public static final Color REBUILD_BG_COLOR = new Color(117, 207, 106);
    /** 
     * Background color for request, when client is offline.
     */
    public static final Color OFFLINE_BG_COLOR = Color.LIGHT_GRAY;
    
    /** Background color for GOR that ends before the advance time before due. */
    private static Color GOR_SOON_COLOR = new Color(101, 137, 200);
    /** Background color for for GOR that will arrive at due. */
    private static Color GOR_OK_COLOR = new Color(101, 137, 25);
    /** Background color for for GOR that is over due. */
    private static Color GOR_LATE_COLOR = new Color(160, 0, 0);

    private static Color GOR_RANDOM_COLOR1 = GOR_SOON_COLOR;
    /**
     * RGB inverse of the first bound: (154, 118, 55).
     */
    private static Color GOR_RANDOM_COLOR2 = new Color(255 - GOR_RANDOM_COLOR1.getRed(), 255 - GOR_RANDOM_COLOR1.getGreen(), 255 - GOR_RANDOM_COLOR1.getBlue());

    /**
     * Throws even if reached by reflection, so no instance can exist.
     */
    private Colorer() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns black or white against background color.
     *
     * @param bg background color
     * @return foreground color
     */
    public static Color getForegroundColor(Color bg) {
        // Weighted luma with 0.3, 0.59 and 0.11. Example: (117, 207, 106) gives about 168.9, not
        // below 160, so black.
        if (0.3 * bg.getRed() + 0.59 * bg.getGreen() + 0.11 * bg.getBlue() < 160) {
            return Color.WHITE;
        } else {
            return Color.BLACK;
        }
    }

    public static Color getGorColorByProduct(GeneralizedOrderRequest gor) {
        // String.hashCode is fixed by the language, so a product name always maps to the same
        // color.
        return getColorByHash(gor.getProduct().getName().hashCode(), GOR_RANDOM_COLOR1, GOR_RANDOM_COLOR2);
    }

    /**
     * Gets color for the given GOR, defining whether the GOR is in the future
     * or in the past with respect to the "advance" time before due.
     * @param gor GOR
     * @param deltaAmount the advance time before due
     * @param deltaUnit time unit
     * @return the one of the GOR_SOON_COLOR or GOR_OK_COLOR or GOR_LATE_COLOR
     */
    public static Color getGorColorByState(GeneralizedOrderRequest gor, int deltaAmount, int deltaUnit) {
        long end = gor.getEndDate();
        long due = gor.getDueDate();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(gor.getDueDate());
        // Moves due back by deltaAmount of the Calendar field deltaUnit.
        c.add(deltaUnit, -deltaAmount);
        long dueAdvance = c.getTimeInMillis();

        // Any invalid date gives the late color. Otherwise an end before dueAdvance is soon,
        // before due is ok, and an end equal to due counts as late.
        return ((GeneralizedRequest.isDateValid(end) && GeneralizedRequest.isDateValid(due) && GeneralizedRequest.isDateValid(dueAdvance)) ? (end < dueAdvance) ? GOR_SOON_COLOR : ((end < due) ? GOR_OK_COLOR : GOR_LATE_COLOR) : GOR_LATE_COLOR);
    }

    /**
     * Get color between c1 (inclusive) and c2 (exclusive) for <code>steps</code>
     * colors using <code>hashCode</code> as relative number of colors between
     * c1 and c2.
     *
     * @param hashCode hash selecting the step
     * @param c1 one bound
     * @param c2 other bound
     * @return color between c1 and c2
     */
    public static Color getColorByHash(int hashCode, Color c1, Color c2) {
        int steps = 128;

        // Always 0 to 127, so c2 itself is never produced. Math.abs(Integer.MIN_VALUE) stays
        // negative but is divisible by 128, giving 0.
        int gorsteps = Math.abs(hashCode) % steps;

        // Example for red with bounds 101 and 154: dr = 53 / 128, about 0.414; step 64 gives
        // floor(127.5) = 127.
        double dr = ((c2.getRed() - c1.getRed()) / (double) steps);
        double dg = ((c2.getGreen() - c1.getGreen()) / (double) steps);
        double db = ((c2.getBlue() - c1.getBlue()) / (double) steps);

        return new Color(
                (int) Math.floor(c1.getRed() + gorsteps * dr),
                (255 - (int) Math.floor(c1.getGreen() + gorsteps * dg)),
                (int) Math.floor(c1.getBlue() + gorsteps * db));
    }

}
