package cz.dalteza.inplan.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Abstract class for building iterators, where ordering is given by values delivered by iterator.
 *
 * It is necessary to implement {@link #prepareNext},
 * in which must be {@link #getNext} initialized with {@code null}, if there are no more elements to provide. 
 *
 * @param <T> type of iterated data
 */
abstract public class AbstractComparableIterator<T> implements Comparable<AbstractComparableIterator<T>>, Iterator<T> {

    /**
     * A null head marks exhaustion, so subclasses cannot deliver null values. It starts null, so a
     * subclass must call prepareNext or setNext before first use.
     */
    private T next;

    /**
     * Optional comparator used to compare values delivered by iterator.
     *
     * If it is {@code null}, the values are compared as {@link Comparable}.
     */
    private Comparator<T> comparator = null;

    public AbstractComparableIterator() {
    }

    public AbstractComparableIterator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public boolean hasNext() {
        return (getNext() != null);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets next value to be comparing.
     *
     * @return {@link #next}
     */
    public T getNext() {
        return next;
    }

    protected void setNext(T next) {
        this.next = next;
    }

    /**
     * Called in {@link #next}. Implementation should set new value for {@link #next},
     * or insert null if there is no next element.
     */
    abstract protected void prepareNext();

    /**
     * Returns the current head and moves on; prepareNext runs before the return, so getNext
     * already shows the following value.
     */
    @Override
    public T next() {
        if (next == null) {
            throw new java.util.NoSuchElementException();
        }

        T result = next;
        prepareNext();
        return result;
    }

    /**
     * Orders by current heads, so an iterator held in a sorted collection must be taken out before
     * next() and put back after. With no comparator, a null head throws IllegalStateException.
     */
    @Override
    public int compareTo(AbstractComparableIterator<T> o) {
        int res;

        if (this == o) {
            return 0;
        }

        if (comparator != null) {
            res = comparator.compare(getNext(), o.getNext());
        } else if (getNext() instanceof Comparable) {
            res = ((Comparable) getNext()).compareTo(o.getNext());
        } else {
            throw new IllegalStateException("Iterators cannot be compared.");
        }

        // Equal heads are split by identity hash, so distinct iterators are not treated as
        // duplicates in sorted sets.
        if (res == 0) {
            // iterators CAN'T be the same: next element CAN be equal, but source itself is not

            return (this.hashCode() < o.hashCode() ? -1 : 1);
        } else {
            return res;
        }
    }

    /**
     * Identity equality and hash match the tie-break used in compareTo.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
