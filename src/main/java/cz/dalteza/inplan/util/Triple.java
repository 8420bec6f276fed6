package cz.dalteza.inplan.util;

import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Immutable triple of values.
 */
public class Triple<A, B, C> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final A first;
    private final B second;
    private final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> create(A first, B second, C third) {
        return new Triple<A, B, C>(first, second, third);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public C getThird() {
        return third;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> o = (Triple<?, ?, ?>) obj;
        return Objects.equal(first, o.first) && Objects.equal(second, o.second) && Objects.equal(third, o.third);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second, third);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
