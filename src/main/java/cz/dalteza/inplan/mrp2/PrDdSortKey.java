/*
 * Immutable sort key ordered by ascending priority, then ascending due date, then id as a String;
 * equals and hashCode use the same three fields, so they agree with compareTo.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Sort key that first compares priority, then due date and then id.
 */
public class PrDdSortKey implements Comparable<PrDdSortKey> {

    private final int priority;
    private final long dueDate;
    private final String id;

    public PrDdSortKey(final int priority, final long dueDate, @Nonnull final String id) {
        this.priority = priority;
        this.dueDate = dueDate;
        this.id = Preconditions.checkNotNull(id);
    }

    @Override
    public int compareTo(PrDdSortKey other) {
        Preconditions.checkNotNull(other);
        // Explicit comparisons instead of subtraction; priority - other.priority would overflow
        // for the Integer.MIN_VALUE priority that PrDdSortKeyExtractor gives external supplies.
        if(priority > other.priority) {
            return 1;
        }
        if(priority < other.priority) {
            return -1;
        }
        if(dueDate > other.dueDate) {
            return 1;
        }
        if(dueDate < other.dueDate) {
            return -1;
        }
        // Only reached on equal priority and date. For example (5, 100, "A") sorts before (5, 100,
        // "B"), while (4, 900, "Z") sorts before both because of its lower priority.
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrDdSortKey)) return false;

        PrDdSortKey that = (PrDdSortKey) o;

        return priority == that.priority && dueDate == that.dueDate && id.equals(that.id);

    }

    @Override
    public int hashCode() {
        int result = priority;
        // Folds the 64-bit date into an int by XOR of its high and low halves, the same value
        // Long.hashCode gives.
        result = 31 * result + (int) (dueDate ^ (dueDate >>> 32));
        result = 31 * result + id.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("priority", priority)
                .add("dueDate", dueDate)
                .add("id", id)
                .toString();
    }

}
