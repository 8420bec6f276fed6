package cz.dalteza.inplan.util;

import com.google.common.collect.ForwardingSet;

import java.util.Collections;
import java.util.Set;

/**
 * Unmodifiable view of a {@link ChangeTrackingSet}; its changes are those of the underlying set.
 */
public class UnmodifiableChangeTrackingSet<E> extends ForwardingSet<E> implements ChangeTrackingSet<E> {

    private final ChangeTrackingSet<E> set;
    private final Set<E> view;

    public UnmodifiableChangeTrackingSet(ChangeTrackingSet<E> set) {
        this.set = set;
        this.view = Collections.unmodifiableSet(set);
    }

    public static <E> UnmodifiableChangeTrackingSet<E> create(ChangeTrackingSet<E> set) {
        return new UnmodifiableChangeTrackingSet<E>(set);
    }

    @Override
    protected Set<E> delegate() {
        return view;
    }

    @Override
    public Changes<E> getChanges() {
        return set.getChanges();
    }
}
