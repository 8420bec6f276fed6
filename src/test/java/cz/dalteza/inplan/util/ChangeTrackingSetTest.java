package cz.dalteza.inplan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests of the changes a tracking set reports between calls of getChanges.
 */
class ChangeTrackingSetTest {

    @Test
    void changesAreThoseSinceThePreviousCall() {
        DefaultChangeTrackingSet<String> set = DefaultChangeTrackingSet.create();
        set.add("a");
        set.add("b");
        set.add("c");
        set.remove("b"); // added and removed: no change
        ChangeTrackingSet.Changes<String> changes = set.getChanges();
        assertEquals(Set.of("a", "c"), changes.getAdded());
        assertEquals(Set.of(), changes.getRemoved());

        set.remove("a");
        set.add("a"); // removed and added back: no change
        // Removal by removeIf is tracked like remove.
        set.removeIf("c"::equals);
        set.add("a"); // already there
        changes = set.getChanges();
        assertEquals(Set.of(), changes.getAdded());
        assertEquals(Set.of("c"), changes.getRemoved());
        assertEquals(Set.of("a"), set);

        // getChanges resets the record, so a call right after it reports no changes.
        assertEquals(Set.of(), set.getChanges().getRemoved());
    }

    @Test
    void unmodifiableViewSharesTheChanges() {
        DefaultChangeTrackingSet<String> set = DefaultChangeTrackingSet.create();
        UnmodifiableChangeTrackingSet<String> view = UnmodifiableChangeTrackingSet.create(set);
        set.add("a");
        assertEquals(Set.of("a"), view);
        assertEquals(Set.of("a"), view.getChanges().getAdded());
        // The view and the set share one record of changes, so reading it through the view leaves
        // nothing for the set.
        assertEquals(Set.of(), set.getChanges().getAdded());
        assertThrows(UnsupportedOperationException.class, () -> view.add("b"));
    }
}
