package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One column of a stacked bar chart: the floors stacked over a time window
 * from a start date (inclusive) to an end date (exclusive).
 */
public class StackedBarColumnTpModel {

    private final long startDate;
    private final long endDate;
    private final List<StackedBarColumnFloorTpModel> floors = new ArrayList<>();

    public StackedBarColumnTpModel(final long startDate, final long endDate) {
        Preconditions.checkArgument(startDate <= endDate);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /** Returns the start date of the time window of the column. */
    public long getStartDate() {
        return startDate;
    }

    /** Returns the end date of the time window of the column. */
    public long getEndDate() {
        return endDate;
    }

    /** Returns the length of the time window of the column. */
    public long getDuration() {
        return endDate - startDate;
    }

    /** Puts the given floor on top of the column. */
    public void addFloor(final StackedBarColumnFloorTpModel floor) {
        floors.add(Preconditions.checkNotNull(floor));
    }

    /** Returns the floors from the bottom up. */
    public List<StackedBarColumnFloorTpModel> getFloors() {
        return Collections.unmodifiableList(floors);
    }

    /** Returns the sum of the sizes of all floors. */
    public double getTotalSize() {
        double sum = 0;
        for (StackedBarColumnFloorTpModel floor : floors) {
            sum += floor.getSize();
        }
        return sum;
    }
}
