/*
 * A list that stores runs of one element repeated n times instead of n separate copies. size is
 * the total of all run lengths, get walks the runs to find the one covering an index, and the
 * iterator expands runs lazily. Only appending is supported: clear throws, and add at an index,
 * set and remove keep AbstractList's UnsupportedOperationException.
 */
package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

public class RepeatingList<E> extends AbstractList<E> {

    public static <E> RepeatingList<E> create() {
        return new RepeatingList<>();
    }

    /**
     * Runs in insertion order. addNTimes never stores a zero-length run, which the iterator relies
     * on.
     */
    private final List<RepeatedEl<E>> list = Lists.newArrayList();
    /**
     * Sum of all run lengths, kept in step by addNTimes.
     */
    private int size = 0;

    @Override
    public boolean add(E e) {
        // Each add creates a new run of length 1, even when the previous run holds the same
        // element.
        return addNTimes(1, e);
    }

    public boolean addNTimes(int times, E e) {
        // A negative count fails with IllegalArgumentException. Zero adds nothing but still
        // returns true.
        Preconditions.checkArgument(times >= 0);
        if (times > 0) {
            list.add(new RepeatedEl<>(e, times));
            size += times;
        }
        return true;
    }

    @Override
    @Nonnull
    public Iterator<E> iterator() {
        return new RepeatingIterator<>(list.iterator());
    }

    @Override
    public E get(int index) {
        // Takes time linear in the number of runs. With runs (x,2),(y,3), index 3 passes sum 2 and
        // stops at sum 5, returning y.
        Preconditions.checkElementIndex(index, size);

        int sum = 0;
        for (RepeatedEl<E> el : list) {
            sum += el.n;
            if (sum > index) {
                return el.e;
            }
        }

        return list.get(list.size() - 1).e; // resolve next indexes to last element
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    private static class RepeatedEl<E> {
        public final E e;
        public final int n;

        private RepeatedEl(E e, int n) {
            this.e = e;
            this.n = n;
        }
    }

    private static class RepeatingIterator<E> implements Iterator<E> {
        private final Iterator<RepeatedEl<E>> elIterator;
        private E curr;
        /**
         * Number of copies of curr still to return after the one the next call to next() hands
         * out.
         */
        private int currReps;
        private boolean hasNext;

        private RepeatingIterator(Iterator<RepeatedEl<E>> iterator) {
            this.elIterator = iterator;

            // Loading the first run and decrementing at once leaves currReps as the copies left
            // after the first next(). An empty list leaves hasNext false.
            resolveNextRepeatedEl();
            currReps--;
        }

        private void resolveNextRepeatedEl() {
            hasNext = elIterator.hasNext();
            if (hasNext) {
                RepeatedEl<E> el =  elIterator.next();
                curr = el.e;
                currReps = el.n;
            }
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public E next() {
            if (!hasNext) {
                throw new NoSuchElementException();
            }

            E res = curr;

            if (currReps <= 0) {
                resolveNextRepeatedEl();
            }

            currReps--;

            return res;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

}
