/*
 * Creates sorted lists through a factory fixed to skip lists. The tree-list factory and the direct
 * creation methods let callers or tests pick a specific implementation.
 */
package cz.dalteza.inplan.util.list;

import com.google.common.annotations.VisibleForTesting;

import java.util.Comparator;

/**
 * Factory for ordered lists.
 */
public class SortedLists {

	/**
	 * Replacing this instance changes what create returns for every caller.
	 */
	private static final Factory FACTORY = new SkipListFactory();

	public static <T> SortedList<T> create(Comparator<T> comparator) {
		return FACTORY.create(comparator);
	}

	@VisibleForTesting
	static interface Factory {
		<T> SortedList<T> create(Comparator<T> comparator);
	}

	@VisibleForTesting
	static class SkipListFactory implements Factory {
		@Override
		public <T> SortedList<T> create(Comparator<T> comparator) {
			return newSkipList(comparator);
		}
	}

	@VisibleForTesting
	static class TreeListFactory implements Factory {
		@Override
		public <T> SortedList<T> create(Comparator<T> comparator) {
			return newTreeList(comparator);
		}
	}

	public static <T> TreeList<T> newTreeList(Comparator<T> comparator) {
		return TreeList.create(comparator);
	}

	public static <T> SkipList<T> newSkipList(Comparator<T> comparator) {
		return SkipList.create(comparator);
	}
}
