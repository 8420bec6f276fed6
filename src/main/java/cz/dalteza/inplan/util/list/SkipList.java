/*
 * Keeps elements sorted by a comparator in a doubly linked base list between the head and tail
 * sentinels, with random express lanes (each node's nexts array) that shorten searches. fillPath
 * descends the lanes and records in path the last node before a value on each lane. add and
 * removeNode rely on that array, so it must be filled for the value just before they link or
 * unlink. Equal elements keep their insertion order, and modCount changes on each structural
 * change so iterators can detect it.
 */
package cz.dalteza.inplan.util.list;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import cz.dalteza.inplan.util.BiPeekingIterator;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * This is a skip list implementation with very limited modification
 * capabilities.
 * 
 * The clear() method resets the everything.
 */
public final class SkipList<T> extends AbstractList<T> implements SortedList<T> {

	private final Random rand;

	/**
	 * Sentinels without values. Head's nexts has one slot per lane and tail has none, so lanes end
	 * with null rather than at tail.
	 */
	private Node<T> head, tail;

	/**
	 * Index of the topmost lane; head.nexts and path have height + 1 entries. It only grows, until
	 * clear sets it back to 2.
	 */
	private int height;

	private int size;

	private final Comparator<T> comparator;

	/**
	 * Used in add() to hold the linking path.
	 */
	private Node<T>[] path;

	public SkipList(Comparator<T> comparator, Random rand) {
		this.comparator = comparator;
		this.rand = rand;

		init();
	}

	@SuppressWarnings("unchecked")
	private void init() {
		size = 0;
		height = 2;	// Initial height, can be changed later.

		head = new Node<>(height);
		tail = new Node<>(-1);
		head.next = tail;
		tail.prev = head;

		path = new Node[height + 1];
		++modCount;
	}

	/**
	 * The new lanes are empty, so their head slots stay null and head is their predecessor in
	 * path. Lower path entries are kept because add calls this after fillPath.
	 */
	private void updateHeight(int newHeight) {
		if (newHeight <= height) {
			return;
		}

		@SuppressWarnings("unchecked")
		Node<T>[] newHeadNexts = new Node[newHeight + 1];
		System.arraycopy(head.nexts, 0, newHeadNexts, 0, head.nexts.length);

		@SuppressWarnings("unchecked")
		Node<T>[] newPath = new Node[newHeight + 1];
		for (int i = 0; i <= newHeight; ++i) {
			if (i <= height) {
				newPath[i] = path[i];
			} else {
				newPath[i] = head;
			}
		}

		path = newPath;
		head.nexts = newHeadNexts;

		height = newHeight;
	}

	/**
	 * Flips a coin per level, starting at -1, so a node reaches at least level k with probability
	 * 1/2^(k+1) and the result lies between -1 and height. The height is raised only when the
	 * flips reach the top lane, to highestBitSet(size) - 1. With height 2 and size 64 that is 6 -
	 * 1 = 5, so the flips may go on up to 5.
	 */
	private int randomLevel() {
		int i;
		for (i = -1; i < height; ++i) {
			if (rand.nextInt(2) != 1) {
				break;
			}

			// If we just reached the maximum, possibly expand.
			if (i == height - 1) {
				int maxLevel = highestBitSet(size) - 1;
				if (maxLevel > height) {
					updateHeight(maxLevel);
				}
			}
		}
		return i;
	}

	/**
	 * Index of the highest set bit of a positive value, i.e. floor(log2 v): 64 gives 6, and 1
	 * gives 0.
	 */
	@VisibleForTesting
	static int highestBitSet(int v) {
		int r = 0;
		while ((v >>= 1) != 0) {
			r++;
		}
		return r;
	}

	/**
	 * size is raised first so randomLevel counts the new element. The walk places the value after
	 * all elements equal to it. A value that already has an equal gets level -1 because fillPath
	 * stops before the equal run, so putting it into a lane after path[i] would put it ahead of an
	 * equal node there while it sits behind it in the base list.
	 */
	@Override
	public boolean add(T value) {
		++size;
		// Lookup position for insertion.
		Node<T> n = fillPath(value);

		// Go to the point where we are before the equal elements.
		n = n.next;
		int cmp, lastCmp = 42;
		while (n != tail && (cmp = comparator.compare(value, n.value)) >= 0) {
			n = n.next;
			lastCmp = cmp;
		}
		n = n.prev;

		// Create the new node.
		int level = (lastCmp == 0) ? -1 : randomLevel();
		Node<T> newNode = new Node<>(level);
		newNode.value = value;
		newNode.next = n.next;
		newNode.prev = n;
		n.next = newNode;
		newNode.next.prev = newNode;

		// Link it on the way down.
		for (int i = 0; i <= level; ++i) {
			newNode.nexts[i] = path[i].nexts[i];
			path[i].nexts[i] = newNode;
		}
		++modCount;
		return true;
	}

	/**
	 * Removes a node that's in structure. The path must lead to its value, see {@link #fillPath(Object)}.
	 */
	private void removeNode(Node<T> n) {
		--size;

		// Regular list removal.
		n.prev.next = n.next;
		n.next.prev = n.prev;

		// Unlink
		for (int i = 0; i <= n.getLevel(); ++i) {
			// path[i] may stop before equal elements that precede n in this lane, so the lane is
			// walked forward to the node that points at n.
			Node<T> p = path[i];
			while (p.nexts[i] != n) {
				p = p.nexts[i];
			}
			p.nexts[i] = n.nexts[i];
		}
		++modCount;
	}

	/**
	 * Fills path with the last nodes before the value on each level.
	 *
	 * @return the last node before the value on the lowest level
	 */
	private Node<T> fillPath(T value) {
		Node<T> n = head;
		for (int i = height; i >= 0; --i) {
			while (n.nexts[i] != null && comparator.compare(value, n.nexts[i].value) > 0) {
				n = n.nexts[i];
			}
			path[i] = n;
		}
		return n;
	}

	@Override
	public boolean remove(Object obj) {
		@SuppressWarnings("unchecked")
		T value = (T) obj;

		// Only a node whose value equals() the argument is removed, the first one in the run the
		// comparator calls equal; false if there is none.
		Node<T> n = fillPath(value);

		// Find the first element not smaller than the removed one.
		n = n.next;
		while (n != tail && comparator.compare(value, n.value) > 0) {
			n = n.next;
		}
		if (n == tail) {
			return false;	// We don't have it.
		}

		// Find the first object that equals.
		boolean eq = false;
		while (n != tail && comparator.compare(value, n.value) == 0) {
			if (eq = n.value.equals(obj)) {
				break;
			}
			n = n.next;
		}

		if (eq) {
			removeNode(n);
		}
		return eq;
	}

	/**
	 * Gets an iterable over all nodes.
	 */
	@VisibleForTesting
	Iterable<Node<T>> nodes() {
		return new Iterable<Node<T>>() {
			@Override
			public Iterator<Node<T>> iterator() {
				return new NodeIter();
			}
		};
	}

	@VisibleForTesting
	Iterable<Node<T>> nodeLevel(final int level) {
		return new Iterable<Node<T>>() {
			@Override
			public Iterator<Node<T>> iterator() {
				return new NodeLevelIter(level);
			}
		};
	}

	@VisibleForTesting
	int getHeight() {
		return height;
	}

	public static <T> SkipList<T> create(Comparator<T> comparator) {
		return new SkipList<>(comparator, new Random());
	}

	@VisibleForTesting
	public static <T> SkipList<T> create(Comparator<T> comparator, Random rand) {
		return new SkipList<>(comparator, rand);
	}

	private Node<T> nthNode(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException();
		}

		Node<T> n = head.next;
		for (int i = 0; i < index; ++i) {
			n = n.next;
		}
		return n;
	}

	/**
	 * Returns the first node not less than value, or tail (whose value is null) if every element
	 * is smaller. The lane descent only picks a starting point, and the base-list walk passes any
	 * smaller nodes left.
	 */
	private Node<T> nextNodeOf(T value) {
		Node<T> n = head;
		for (int i = height; i >= 0; --i) {
			while (n.nexts[i] != null && comparator.compare(value, n.nexts[i].value) > 0) {
				n = n.nexts[i];
			}
		}

		do {
			n = n.next;
		} while (n != tail && comparator.compare(value, n.value) > 0);
		return n;
	}

	@Override
	public T nextOf(T value) {
		// An equal element counts: for [1, 3, 3, 5], nextOf(3) is 3, nextOf(4) is 5 and nextOf(6)
		// is null.
		Node<T> n = nextNodeOf(value);
		return n.value;
	}

	@Override
	public T previousOf(T value) {
		// One step back from the first node not less than value gives the last element strictly
		// smaller. For [1, 3, 3, 5], previousOf(3) is 1, and previousOf(1) is null, taken from
		// head.
		Node<T> n = nextNodeOf(value);
		do {
			n = n.prev;
		} while (n != head && comparator.compare(value, n.value) < 0);
		return n.value;
	}

	/**
	 * @return An iterator position BEFORE the starting value, so "next()" will return it.
	 */
	@Override
	public BiPeekingIterator<T> iterator(T from) {
		Node<T> n = nextNodeOf(from);
		n = n.prev;
		return new ValueIter(n);
	}

	/**
	 * current is the node just left of the cursor, with head meaning the start; next() moves it
	 * forward and previous() moves it back.
	 */
	private class ValueIter implements BiPeekingIterator<T> {

		private Node<T> current;
		// True if remove() is allowed.
		private boolean removeOk;

		// Used for checking concurrent modifications.
		private int expectedModCount;

		public ValueIter(Node<T> start) {
			current = start;
			removeOk = false;
			expectedModCount = SkipList.this.modCount;
		}

		@Override
		public boolean hasNext() {
			return current.next != tail;
		}

		@Override
		public T next() {
			checkForComodification();
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			removeOk = true;
			current = current.next;
			return current.value;
		}

		@Override
		public void remove() {
			if (!removeOk) {
				throw new IllegalStateException();
			}
			checkForComodification();
			removeOk = false;
			// removeNode needs path filled for this value. Stepping current back afterwards lets
			// next() continue with the following node, and the expected count is synced with the
			// removal's own modCount change.
			SkipList.this.fillPath(current.value);
			SkipList.this.removeNode(current);
			current = current.prev;
			expectedModCount = SkipList.this.modCount;
		}

		@Override
		public boolean hasPrevious() {
			return current != head;
		}

		@Override
		public T previous() {
			checkForComodification();
			if (!hasPrevious()) {
				throw new NoSuchElementException();
			}
			current = current.prev;
			return current.next.value;
		}

		@Override
		public T peekPrevious() {
			if (!hasPrevious()) {
				throw new NoSuchElementException();
			}
			return current.value;
		}

		@Override
		public T peekNext() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			return current.next.value;
		}

		private final void checkForComodification() {
			if (SkipList.this.modCount != expectedModCount) {
				throw new ConcurrentModificationException();
			}
		}
	}

	private class NodeIter implements Iterator<Node<T>> {

		/**
		 * The last returned node.
		 */
		Node<T> current;
		{
			current = head;
		}

		@Override
		public boolean hasNext() {
			return current.next != tail;
		}

		@Override
		public Node<T> next() {
			current = current.next;
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private class NodeLevelIter implements Iterator<Node<T>> {

		/**
		 * The last returned node.
		 */
		Node<T> current;
		{
			current = head;
		}
		
		private final int level;

		public NodeLevelIter(int level) {
			Preconditions.checkArgument(level >= 0 && level < height);
			this.level = level;
		}

		@Override
		public boolean hasNext() {
			return current.nexts[level] != null;
		}

		@Override
		public Node<T> next() {
			if (current == null) {
				throw new NoSuchElementException();
			}

			current = current.nexts[level];
			return current;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * The level is the index of the top lane; -1 leaves nexts null, so the node sits only in the
	 * base list.
	 */
	@VisibleForTesting
	static final class Node<T> {

		Node<T> next, prev;
		Node<T>[] nexts;
		T value;

		@SuppressWarnings("unchecked")
		public Node(int level) {
			if (level >= 0) {
				nexts = new Node[level + 1];
			}
		}

		public int getLevel() {
			return (nexts == null) ? -1 : nexts.length - 1;
		}

		@Override
		public String toString() {
			return value + "(" + getLevel() + ")";
		}
	}

	@Override
	public Iterator<T> iterator() {
		return new ValueIter(head);
	}

	@Override
	public T get(int index) {
		return nthNode(index).value;
	}

	@Override
	public T remove(int index) {
		Node<T> n = nthNode(index);
		fillPath(n.value);
		removeNode(n);
		return n.value;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public List<T> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Resets the contents of the list.
	 */
	@Override
	public void clear() {
		// init builds new sentinels, sets height back to 2 and bumps modCount, so open iterators
		// fail at their next check.
		init();
	}
}
