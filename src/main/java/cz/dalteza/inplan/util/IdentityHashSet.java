package cz.dalteza.inplan.util;

import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A {@link Set} that compares its elements by identity ({@code ==}) instead of {@code equals}.
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

    private final Set<E> set;

    public IdentityHashSet() {
        set = java.util.Collections.newSetFromMap(new IdentityHashMap<E, Boolean>());
    }

    public IdentityHashSet(int expectedSize) {
        set = java.util.Collections.newSetFromMap(new IdentityHashMap<E, Boolean>(expectedSize));
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public void clear() {
        set.clear();
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
