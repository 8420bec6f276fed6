package cz.dalteza.inplan.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class IteratorsTest {

    @Test
    void exceptionBecomesTheHandlersValueAndNullEndsTheIteration() {
        Iterator<String> failing = new Iterator<String>() {
            int i;

            @Override
            public boolean hasNext() {
                return true;
            }

            @Override
            public String next() {
                // The second call throws an exception the handler maps to "caught"; the fourth
                // throws one it maps to null, which ends the iteration after v3.
                if (++i == 2)
                    throw new IllegalStateException("bad");
                if (i == 4)
                    throw new IllegalArgumentException("fatal");
                return "v" + i;
            }
        };
        ExceptionCatchingIterator<String> it = new ExceptionCatchingIterator<>(failing,
                e -> e instanceof IllegalStateException ? "caught" : null);
        assertEquals(List.of("v1", "caught", "v3"), ImmutableList.copyOf(it));
    }

    @Test
    void simpleComparableIteratorsMergeInOrder() {
        // The iterators sit in a HashSet, so the merged order must not depend on the order in
        // which they are given.
        JointIterator<Integer> joint = new JointIterator<>(com.google.common.collect.Sets.newHashSet(
                new SimpleComparableIterator<>(List.of(1, 4, 6).iterator()),
                new SimpleComparableIterator<>(List.of(2, 3, 7).iterator())));
        assertEquals(List.of(1, 2, 3, 4, 6, 7), ImmutableList.copyOf(joint));
        // An empty source gives an empty iterator, and limit 1 yields nothing.
        assertEquals(List.of(), ImmutableList.copyOf(Iterators.limit(
                new SimpleComparableIterator<Integer>(List.<Integer>of().iterator()), 1)));
    }
}
