package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.util.Map;
import java.util.TreeMap;

/**
 * Data of a stacked bar chart: a row of columns ordered by their start dates. A model may
 * merge the columns of other models (e.g. of several workplaces); its cardinality is then the
 * number of models it was built from.
 */
public class StackedBarTpModel {

    private final TreeMap<Long, StackedBarColumnTpModel> columns = new TreeMap<>();
    private int cardinality = 1;
    /** Size of a full column, or 0 to scale every column by its own floors. */
    private long staticSize = 0;

    /** Appends the given column; no other column may start at the same date. */
    public void addColumn(final StackedBarColumnTpModel column) {
        Preconditions.checkArgument(!columns.containsKey(column.getStartDate()));
        columns.put(column.getStartDate(), column);
    }

    /**
     * Merges the columns of the given model into this one: floors of a column with the same time window
     * are added to this model's column, other columns are added as they are.
     */
    public void mergeColumns(final StackedBarTpModel other) {
        for (StackedBarColumnTpModel col : other.columns.values()) {
            StackedBarColumnTpModel mine = columns.get(col.getStartDate());
            if (mine == null) {
                mine = new StackedBarColumnTpModel(col.getStartDate(), col.getEndDate());
                columns.put(col.getStartDate(), mine);
            }
            Preconditions.checkArgument(mine.getEndDate() == col.getEndDate());
            for (StackedBarColumnFloorTpModel floor : col.getFloors()) {
                mine.addFloor(floor);
            }
        }
        cardinality += other.cardinality;
    }

    /** Returns whether the model has no columns. */
    public boolean isEmpty() {
        return columns.isEmpty();
    }

    /** Returns the number of models merged into this one (1 if none was merged). */
    public int getCardinality() {
        return cardinality;
    }

    /** Sets the size of a full column, so that all columns are drawn on the same scale. */
    public void setStaticSize(final long staticSize) {
        Preconditions.checkArgument(staticSize >= 0);
        this.staticSize = staticSize;
    }

    /** Returns the start date of the first column, or an unset date if there is none. */
    public long getMinStartDate() {
        return columns.isEmpty() ? GeneralizedRequest.UNSET_DATE : columns.firstEntry().getValue().getStartDate();
    }

    /** Returns the latest end date of the columns, or an unset date if there is none. */
    public long getMaxEndDate() {
        long max = GeneralizedRequest.UNSET_DATE;
        for (Map.Entry<Long, StackedBarColumnTpModel> entry : columns.entrySet()) {
            max = Math.max(max, entry.getValue().getEndDate());
        }
        return max;
    }
}
