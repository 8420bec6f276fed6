package cz.dalteza.inplan.util;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sorted copies of collections.
 */
public final class Sorted {

    private Sorted() {
    }

    /** Returns a new list of the objects sorted by their ids. */
    public static <T extends Identifiable> List<T> byId(List<T> objs) {
        return objs.stream().sorted(Comparator.comparing(Identifiable::getId)).collect(Collectors.toList());
    }
}
