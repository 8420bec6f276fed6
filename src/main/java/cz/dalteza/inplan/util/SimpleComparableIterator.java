package cz.dalteza.inplan.util;

import java.util.Comparator;
import java.util.Iterator;

/**
 * {@link AbstractComparableIterator} over a plain iterator, whose values come in ascending order.
 */
public class SimpleComparableIterator<T> extends AbstractComparableIterator<T> {

    private final Iterator<T> iterator;

    public SimpleComparableIterator(Iterator<T> iterator) {
        this.iterator = iterator;
        prepareNext();
    }

    public SimpleComparableIterator(Iterator<T> iterator, Comparator<T> comparator) {
        super(comparator);
        this.iterator = iterator;
        prepareNext();
    }

    @Override
    protected void prepareNext() {
        setNext(iterator.hasNext() ? iterator.next() : null);
    }
}
