package cz.dalteza.inplan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComparatorsTest {

    @Test
    void toleranceMakesCloseValuesEqual() {
        // The difference 1e-8 is within the tolerance 1e-7, so the values compare equal; 1e-6 is
        // beyond it.
        assertEquals(0, Comparators.compare(1.0, 1.0 + 1e-8, 1e-7));
        assertEquals(-1, Comparators.compare(1.0, 1.0 + 1e-6, 1e-7));
        assertEquals(1, Comparators.compare(1.0 + 1e-6, 1.0, 1e-7));
        assertTrue(Comparators.equals(3.0000000001, 3.0, 1e-7));
    }

    @Test
    void nullsGoLast() {
        assertTrue(Comparators.compareNullsLast(null, 5) > 0);
        assertTrue(Comparators.compareNullsLast(5, null) < 0);
        assertEquals(0, Comparators.compareNullsLast(null, null));
    }

    @Test
    void listsCompareElementByElementThePrefixFirst() {
        Comparator<List<Integer>> c = Comparators.listComparator(Comparator.<Integer>naturalOrder());
        // A list sorts before any longer list it is a prefix of: [1] < [1, 2] < [1, 3] < [2].
        List<List<Integer>> lists = new ArrayList<>(List.of(List.of(2), List.of(1, 3), List.of(1), List.of(1, 2)));
        lists.sort(c);
        assertEquals(List.of(List.of(1), List.of(1, 2), List.of(1, 3), List.of(2)), lists);
    }

    @Test
    void jointComparatorFallsThroughOnTies() {
        Comparator<String> c = Comparators.getJointComparator(
                List.of(Comparator.comparingInt(String::length), Comparator.<String>naturalOrder()));
        List<String> l = new ArrayList<>(List.of("bb", "c", "ab", "a"));
        l.sort(c);
        assertEquals(List.of("a", "c", "ab", "bb"), l);
    }
}
