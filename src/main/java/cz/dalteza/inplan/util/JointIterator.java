package cz.dalteza.inplan.util;

import com.google.common.collect.Sets;

import java.util.NavigableSet;
import java.util.Set;

/**
 * Connects multiple iterators.
 *
 * @param <T> The type of the entity.
 */
@SuppressWarnings("VariableArgumentMethod")
public class JointIterator<T> extends AbstractComparableIterator<T> {

    /**
     * The order of the iterators depends on the entities they produce.
     * The entity which is lower is "earlier".
     */
    private final NavigableSet<AbstractComparableIterator<? extends T>> iters;

    /**
     * Constructor. Acts as an iterator merger.
     *
     * @param iters A set of iterators.
     */
    public JointIterator(Set<? extends AbstractComparableIterator<? extends T>> iters) {
        // Sets.newTreeSet orders iterators by their own comparison. Two iterators that compare
        // equal are kept only once, so they must not compare equal.
        this.iters = Sets.newTreeSet();
        for (AbstractComparableIterator<? extends T> it : iters) {
            // Exhausted iterators are left out so every polled iterator has a next element.
            if (it.hasNext()) {
                this.iters.add(it);
            }
        }
        prepareNext();
    }

    @Override
    protected void prepareNext() {
        // The iterator is removed before next() and re-added after, because its position depends
        // on its upcoming element, and the set would not re-sort it in place.
        AbstractComparableIterator<? extends T> first = iters.pollFirst();
        if (first == null) {
            // Null is set once every iterator is exhausted.
            setNext(null);
        } else {
            setNext(first.next());
            if (first.hasNext()) {
                iters.add(first);
            }
        }
    }

    @Override
    public String toString() {
        return "JointIterator [iters=" + iters + "]";
    }

}
