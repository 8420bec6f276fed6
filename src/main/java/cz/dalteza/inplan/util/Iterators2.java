package cz.dalteza.inplan.util;

import java.util.Iterator;

/**
 * Iterator helpers missing in Guava's {@link com.google.common.collect.Iterators}.
 */
public final class Iterators2 {

    private Iterators2() {
    }

    /**
     * Returns an iterator that walks {@code iter} backwards, from its current position to its beginning.
     */
    public static <E> Iterator<E> reverse(final BiPeekingIterator<E> iter) {
        return new Iterator<E>() {
            @Override
            public boolean hasNext() {
                return iter.hasPrevious();
            }

            @Override
            public E next() {
                return iter.previous();
            }
        };
    }
}
