package cz.dalteza.inplan.util;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extensions of the {@link java.util.Collections} class.
 *
 *
 */
@SuppressWarnings("unchecked")
public final class Collections3 {
    
    private Collections3() {
        // EMPTY
    }
    
    /**
     * Search for elements in collection, that satisfied predicate.
     *
     * @param <E>
     * @param collection where search
     * @param predicate that element must satisfied
     * @return found element or {@code null}
     */
    public static <E> E search(Collection<E> collection, Predicate<? super E> predicate) {
        // Returns the first match in iteration order; null also comes back when the matching
        // element itself is null.
        for (E element : collection) {
            if (predicate.apply(element)) {
                return element;
            }
        }
        
        return null;
    }
    
    /**
     * Returns unmodifiable set containing the given elements.
     *
     * The iteration order is not preserved.
     *
     * @param <E> the generic type for the set
     * @param items the items
     * @return an unmodifiable set
     */
    @SafeVarargs
    public static <E> Set<E> unmodifiableSet(E... items) {
        return Collections.unmodifiableSet(Sets.newHashSet(items));
    }


	/**
	 * Joins one or more lists into one.
	 *
	 * @param lists to join
	 * @param <E> entries type
	 * @return joined list
	 */
	@SafeVarargs
	@Nonnull
	public static <E> List<E> joinLists(List<? extends E>... lists) {
		// join list in one
		int size = 0;
		// Sizes are summed first so the result is allocated once; null lists are skipped in both
		// passes.
		for (List<? extends E> list : lists) {
			if (list != null) {
				size += list.size();
			}
		}
		List<E> joinedList = Lists.newArrayListWithCapacity(size);
		
		for (List<? extends E> list : lists) {
			if (list != null) {
				joinedList.addAll(list);
			}
		}
		
		return joinedList;
	}

    /**
     * Whether collection contains object with same reference.
     *
     * @param <E>
     * @param collection to search
     * @param obj to find
     * @return {@code true} if collection contains {@code obj}
     */
    public static <E> boolean containsObject(Collection<E> collection, E obj) {
        boolean res = false;
        
        for (E elem : collection) {
            // Identity comparison, not equals, so an equal but distinct object is not found.
            if (elem == obj) {
                res = true;
                break;
            }
        }
        return res;

    }
    
    /**
     * Sums values in collections.
     *
     * The {@code function} is used to obtain particular double values
     * from collection elements.
     *
     * @param <F> element type of collection
     * @param values collection
     * @param function getter of value from element
     * @return sum of values
     */
    public static <F> double sumDouble(@Nonnull Collection<F> values, @Nonnull Function<F, Double> function) {
        Double res = 0.;
        
        for (F value : values) {
            // A null from function throws NullPointerException on unboxing; an empty collection
            // sums to 0.
            res += function.apply(value);
        }
        
        return res;
    }
    
    /**
     * Returns all elements of the input collection that satisfy {@code predicate}.
     *
     * @param <E> type of list elements
     * @param collection original (source) collection
     * @param predicate function test
     * @return elements from {@code collection}, that fulfill {@code predicate}
     */
    public static <E> List<E> takeWhile(@Nonnull Collection<E> collection, @Nonnull Predicate<E> predicate) {
        List<E> res = Lists.newArrayList();
        
        // Every element is tested; a failing element does not end the scan.
        for (E e : collection) {
            if (predicate.apply(e)) {
                res.add(e);
            }
        }
        
        return res;
    }
    
    /**
     * Zips two list of the same or not equal size into list of pair.
     *
     * The result has the size of the shorter list.
     *
     * @param <E1>
     * @param <E2>
     * @param a first list
     * @param b second list
     * @return list of pairs
     */
    public static <E1, E2> List<Tuple<E1, E2>> zip(@Nonnull List<E1> a, @Nonnull List<E2> b) {
        Iterator<E1> aIt = a.iterator();
        Iterator<E2> bIt = b.iterator();
        
        List<Tuple<E1, E2>> res = Lists.newArrayListWithCapacity(Math.min(a.size(), b.size()));
        
        // Stops at the shorter list; leftover elements of the longer one are dropped.
        while (aIt.hasNext() && bIt.hasNext()) {
            res.add(Tuple.create(aIt.next(), bIt.next()));
        }
        
        return res;
    }

    /**
     * Combines to another only neighbor elements in the list.
     *
     * Whether given elements (first element in {@link Tuple} is lower
     * than second) should be groupped is given by {@code groupPredicate}.
     *
     * Elements which should be grouped must be neighbors in {@code l},
     * because only as soon as possible grouping is made and elements
     * in l are not rearranged.
     *
     * @param l list to be rewritten; if empty, {@code l} itself or
     *    {@link Collections#emptyList()} is returned
     * @param groupPredicate predicate to test, whether two elements (first element is lower)
     *   should be merge together
     * @param combinator combines tuple into one value
     * @param inplace if {@code true} list l is modified and returned, otherwise
     *   new list is created and returned.
     * @return old list {@code l} (modified) or it's copy (which is modified)
     * @throws NullPointerException if {@code l} is {@code null}
     */
    public static <E> List<E> groupWith(@Nonnull List<E> l, Predicate<Tuple<E, E>> groupPredicate, Function<Tuple<E, E>, E> combinator, boolean inplace) {
        Preconditions.checkNotNull(l);

        // With inplace false an empty input gives an immutable empty list, not a copy.
        if (l.isEmpty()) {
            return inplace ? l : Collections.<E>emptyList();
        }

        // we must copy list, as long as .set() will be used
        if (inplace == false) {
            // With inplace true, l itself must support remove and set through its list iterator.
            l = Lists.newLinkedList(l); // use LinkedList for fast .remove() in iterator
        }

        // last is always the element just before the cursor, so a merged value can merge again
        // with the one after it. Example: [1, 2, 3], grouping while both are below 5 and summing,
        // gives [3, 3], then [6].
        ListIterator<E> li = l.listIterator();
        E last = li.next();

        while (li.hasNext()) {
            E next = li.next();
            Tuple<E, E> pair = Tuple.create(last, next);

            if (!groupPredicate.apply(pair)) {
                // let get next elements as last
                last = next;
                continue;
            }

            // next and last are good to be grouped

            E result = combinator.apply(pair);
            // go back to last
            li.previous();
            // remove next
            li.remove();
            // go to 'last'
            li.previous();
            // set combined element as new 'last'
            li.set(result);
            // remove and set act on the element last returned by next or previous, hence the two
            // previous calls; the final next leaves the cursor after the merged value.
            last = result;
            // go to element after last
            li.next();
        }

        return l;
    }

    /**
     * Cast list.
     *
     * It is safe in sense, that all elements are tested to be
     * an intance of parameter {@code elementType}.
     *
     * @param list original list or {@code null}
     * @param elementType type of cast elements
     * @return the same list or {@code null}
     * @throws NullPointerException if {@code elementType} is {@code null}
     * @throws ClassCastException if casting is not safe
     */
    public static <T> List<T> safeCast(@Nullable List<?> list, @Nonnull Class<T> elementType) {
        Preconditions.checkNotNull(elementType);

        if (list == null) {
            return null;
        }

        // test the content of list
        for (Object el : list) {
            // A null element throws NullPointerException here. The list passed in is returned, not
            // copied.
            if (!elementType.isAssignableFrom(el.getClass())) {
                throw new ClassCastException("List contains element of type " + el.getClass().getName());
            }
        }

        return (List) list;
    }

    /**
     * Cast map.
     *
     * It is safe in sense, that all keys and values are tested to be
     * an intance of parameter {@code keyType} and {@code valType}.
     *
     * @param map original map or {@code null}
     * @param keyType type of cast key
     * @param valType type of cast value
     * @return the same map or {@code null}
     * @throws NullPointerException if {@code keyType} or {@code valType} is {@code null}
     * @throws ClassCastException if casting is not safe
     */
    public static <K, V> Map<K, V> safeCast(@Nullable Map<?, ?> map, @Nonnull Class<K> keyType, @Nonnull Class<V> valType) {
        // Unlike the list version, a null map returns null before the type arguments are checked.
        if (map == null) {
            return null;
        }

        Preconditions.checkNotNull(keyType);
        Preconditions.checkNotNull(valType);

        // test the content of map
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // Null keys or values throw NullPointerException.
            if (!keyType.isAssignableFrom(e.getKey().getClass())) {
                throw new ClassCastException("Map contains key of type " + e.getKey().getClass().getName());
            }
            if (!valType.isAssignableFrom(e.getValue().getClass())) {
                throw new ClassCastException("Map contains value of type " + e.getValue().getClass().getName());
            }
        }

        return (Map<K, V>) map;
    }
    
    public static <T extends Comparable<? super T>> List<T> sorted(Iterable<T> input) {
        // Sorts a new list; the input is only read.
        List<T> output = Lists.newArrayList(input);
        Collections.sort(output);
        return output;
    }
    
    public static <T> List<T> sorted(Iterable<T> input, Comparator<T> comparator) {
        List<T> output = Lists.newArrayList(input);
        output.sort(comparator);
        return output;
    }
    
    /**
     * Null to empty object collection.
     *
     * Returns empty collection if input is null, otherwise input.
     *
     * @param input original collection
     * @return input or empty collection
     */
    public static <T> Collection<T> nullToEmpty(Collection<T> input) {
        // Empty results are immutable; callers must not add to them.
        if (input == null) {
            return Collections.emptyList();
        }
        
        return input;
    }
    
    /**
     * Null to empty object set.
     *
     * Returns empty collection if input is null, otherwise input.
     *
     * @param input original set
     * @return input or empty set
     */
    public static <T> Set<T> nullToEmpty(Set<T> input) {
        if (input == null) {
            return Collections.emptySet();
        }
        
        return input;
    }

    /**
     * Null to empty object list.
     *
     * Returns empty collection if input is null, otherwise input.
     *
     * @param input original list
     * @return input or empty list
     */
    public static <T> List<T> nullToEmpty(List<T> input) {
        if (input == null) {
            return Collections.emptyList();
        }
        
        return input;
    }
    
    /**
     * Null to empty object map.
     *
     * Returns empty map if input is null, otherwise input.
     *
     * @param input original map
     * @return input or empty map
     */
    public static <K, V> Map<K, V> nullToEmpty(Map<K, V> input) {
        if (input == null) {
            return Collections.emptyMap();
        }
        
        return input;
    }
    
    /**
     * Null to empty object iterator.
     *
     * Returns empty iterator if input is null, otherwise input.
     *
     * @param input original iterator
     * @return input or empty iterator
     */
    public static <T> Iterator<T> nullToEmpty(Iterator<T> input) {
        if (input == null) {
            return Collections.emptyIterator();
        }
        
        return input;
    }
    

    
   
}
