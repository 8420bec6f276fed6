package cz.dalteza.inplan.util;

import java.awt.Color;

/**
 * One floor (segment) of a column in a stacked bar chart, see {@link StackedBarColumnTpModel}.
 */
public interface StackedBarColumnFloorTpModel {

    /** Returns the label of the floor. */
    String getTitle();

    /** Returns the color the floor is drawn with. */
    Color getColor();

    /** Returns the height of the floor, in the same units as the other floors of the column. */
    double getSize();
}
