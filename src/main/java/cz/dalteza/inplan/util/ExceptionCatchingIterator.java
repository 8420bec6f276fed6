package cz.dalteza.inplan.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Iterator wrapping another one, whose {@code hasNext} or {@code next} may throw a runtime exception.
 * <p>
 * Such an exception is passed to the handler; the value the handler returns is returned as the next element,
 * and if it returns {@code null}, the iteration ends.
 */
public class ExceptionCatchingIterator<T> implements Iterator<T> {

    private final Iterator<T> iterator;
    private final Function<RuntimeException, T> handler;

    private T next;
    private boolean nextReady;
    private boolean finished;

    public ExceptionCatchingIterator(Iterator<T> iterator, Function<RuntimeException, T> handler) {
        this.iterator = iterator;
        this.handler = handler;
    }

    @Override
    public boolean hasNext() {
        if (!nextReady && !finished) {
            try {
                if (iterator.hasNext()) {
                    next = iterator.next();
                } else {
                    finished = true;
                }
            } catch (RuntimeException e) {
                next = handler.apply(e);
                finished = (next == null);
            }
            nextReady = !finished;
        }
        return nextReady;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        nextReady = false;
        return next;
    }
}
