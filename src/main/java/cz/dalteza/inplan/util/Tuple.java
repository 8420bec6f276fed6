package cz.dalteza.inplan.util;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Immutable pair of two values.
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Tuple<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A first;
    private final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Tuple<A, B> create(A first, B second) {
        return new Tuple<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    /**
     * Returns a comparator ordering tuples of comparable values by the first value, then by the second,
     * {@code null} values last.
     */
    public static <A extends Comparable<? super A>, B extends Comparable<? super B>> Comparator<Tuple<A, B>> naturalComparator() {
        return (t1, t2) -> ComparisonChain.start()
                .compare(t1.first, t2.first, Ordering.natural().nullsLast())
                .compare(t1.second, t2.second, Ordering.natural().nullsLast())
                .result();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> o = (Tuple<?, ?>) obj;
        return Objects.equal(first, o.first) && Objects.equal(second, o.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
