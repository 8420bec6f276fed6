package cz.dalteza.inplan.util.list;

import cz.dalteza.inplan.util.BiPeekingIterator;

import java.util.List;

/**
 * Stores some non-unique, comparable objects in sorted order.
 */
public interface SortedList<T> extends List<T> {

	/**
	 * Gets the next value after the given (which may not be in the list).
	 */
	public T nextOf(T value);

	/**
	 * The given value need not be in the list.
	 */
	public T previousOf(T value);
	
	/**
	 * Gives an iterator positioned at the given start value.
	 */
	public BiPeekingIterator<T> iterator(T from);
}
