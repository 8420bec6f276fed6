package cz.dalteza.inplan.util;

/**
 * Iterator helpers missing in Guava's {@link com.google.common.collect.Iterators}.
 */
public final class Iterators2 {

    private Iterators2() {
    }

    /**
     * Returns a view of {@code iter} that walks it backwards from its current position: its next element is the
     * previous element of {@code iter} and vice versa.
     */
    public static <E> BiPeekingIterator<E> reverse(final BiPeekingIterator<E> iter) {
        return new BiPeekingIterator<E>() {
            @Override
            public boolean hasNext() {
                return iter.hasPrevious();
            }

            @Override
            public E next() {
                return iter.previous();
            }

            @Override
            public boolean hasPrevious() {
                return iter.hasNext();
            }

            @Override
            public E previous() {
                return iter.next();
            }

            @Override
            public E peekPrevious() {
                return iter.peekNext();
            }

            @Override
            public E peekNext() {
                return iter.peekPrevious();
            }
        };
    }
}
