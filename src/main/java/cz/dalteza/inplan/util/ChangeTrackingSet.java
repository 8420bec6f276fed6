/*
 * Declares a Set that reports what was added to and removed from it, through a holder of two hash
 * sets.
 */
package cz.dalteza.inplan.util;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Set that keeps track of changes.
 */
public interface ChangeTrackingSet<E> extends Set<E> {

    Changes<E> getChanges();

    public static class Changes<E> {

        protected Changes() {
        }

        private Set<E> added = Sets.newHashSet();
        private Set<E> removed = Sets.newHashSet();

        /**
         * Returns the live set, so callers record changes directly.
         */
        public Set<E> getAdded() {
            return added;
        }

        public Set<E> getRemoved() {
            return removed;
        }
    }
}
