package cz.dalteza.inplan.util;

import com.google.common.base.Objects;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Comparison helpers.
 */
public final class Comparators {

    private Comparators() {
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static int compare(double a, double b) {
        return Double.compare(a, b);
    }

    /**
     * Compares two doubles, treating them as equal when they differ by at most {@code tolerance}.
     */
    public static int compare(double a, double b, double tolerance) {
        if (Math.abs(a - b) <= tolerance) {
            return 0;
        }
        return a < b ? -1 : 1;
    }

    /** Null-safe equality. */
    public static boolean equals(Object a, Object b) {
        return Objects.equal(a, b);
    }

    /** Equality of two doubles with a tolerance. */
    public static boolean equals(double a, double b, double tolerance) {
        return compare(a, b, tolerance) == 0;
    }

    /** Compares two comparables, {@code null} being greater than any other value. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static int compareNullsLast(Comparable a, Comparable b) {
        return Ordering.natural().nullsLast().compare(a, b);
    }

    /**
     * Returns a lexicographic comparator of lists, comparing their elements by {@code elementComparator};
     * a list that is a prefix of another one goes first.
     */
    public static <T> Comparator<List<T>> listComparator(final Comparator<? super T> elementComparator) {
        return (l1, l2) -> {
            Iterator<T> i1 = l1.iterator();
            Iterator<T> i2 = l2.iterator();
            while (i1.hasNext() && i2.hasNext()) {
                int res = elementComparator.compare(i1.next(), i2.next());
                if (res != 0) {
                    return res;
                }
            }
            return Boolean.compare(i1.hasNext(), i2.hasNext());
        };
    }

    /**
     * Returns a comparator that compares by the given comparators in turn, the first non-zero result deciding.
     */
    public static <T> Comparator<T> getJointComparator(final List<? extends Comparator<? super T>> comparators) {
        return (o1, o2) -> {
            for (Comparator<? super T> c : comparators) {
                int res = c.compare(o1, o2);
                if (res != 0) {
                    return res;
                }
            }
            return 0;
        };
    }
}
