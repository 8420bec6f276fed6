package cz.dalteza.inplan.util;

import java.util.Iterator;

/**
Previous peek iterator.

This iterator allows navigating back and forth on underlying collection.
*/
public interface BiPeekingIterator<E> extends Iterator<E> {

                /**
                 * Whether there is a previous element in the iterator.
                 *
                 * @return {@code true} if there is a previous element
                 * @see #previous()
                 */
                boolean hasPrevious();

                /**
                 * Returns the previous element.
                 *
                 * Counterpart of {@code Iterator#next()}.
                 *
                 * @return previous element
                 */
                E previous();

                /**
                 * Peeks at the previous element.
                 *
                 * @return previous element
                 */
                E peekPrevious();

                /**
                 * Peeks at the next element to be returned by the next call to {@code next()}.
                 *
                 * Same as {@link com.google.common.collect.PeekingIterator#peek()}
                 *
                 * @return next element
                 */
                E peekNext();
}
