package cz.dalteza.inplan.util;

import com.google.common.collect.ForwardingSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * {@link ChangeTrackingSet} backed by a hash set.
 * <p>
 * {@link #getChanges()} returns the elements added and removed since its previous call and starts
 * tracking anew.
 */
public class DefaultChangeTrackingSet<E> extends ForwardingSet<E> implements ChangeTrackingSet<E> {

    private final Set<E> delegate = Sets.newHashSet();

    private Changes<E> changes = new Changes<E>();

    public static <E> DefaultChangeTrackingSet<E> create() {
        return new DefaultChangeTrackingSet<E>();
    }

    @Override
    protected Set<E> delegate() {
        return delegate;
    }

    @Override
    public Changes<E> getChanges() {
        Changes<E> res = changes;
        changes = new Changes<E>();
        return res;
    }

    @Override
    public boolean add(E element) {
        if (!delegate.add(element)) {
            return false;
        }
        if (!changes.getRemoved().remove(element)) {
            changes.getAdded().add(element);
        }
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean remove(Object object) {
        if (!delegate.remove(object)) {
            return false;
        }
        trackRemoval((E) object);
        return true;
    }

    /** Records that the element left the set: an element added since the last changes was never there. */
    private void trackRemoval(E element) {
        if (!changes.getAdded().remove(element)) {
            changes.getRemoved().add(element);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        return standardAddAll(collection);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return standardRemoveAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return standardRetainAll(collection);
    }

    @Override
    public void clear() {
        standardClear();
    }

    @Override
    public Iterator<E> iterator() {
        final Iterator<E> it = delegate.iterator();
        return new Iterator<E>() {
            private E last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                last = it.next();
                return last;
            }

            @Override
            public void remove() {
                it.remove();
                trackRemoval(last);
            }
        };
    }
}
