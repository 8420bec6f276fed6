/*
 * Exposes a comparator-ordered ThreadedAvlTree as a List. add inserts into the tree. Positional
 * reads, searches and iteration walk the tree's threaded in-order links through TreeIterator,
 * which holds the nodes on either side of a cursor. Index lookups build a ListIter and step it
 * from whichever end of the tree is nearer. Operations that would place an element at a chosen
 * position or replace one throw UnsupportedOperationException.
 */
package cz.dalteza.inplan.util.list;

import cz.dalteza.inplan.util.BiPeekingIterator;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public class TreeList<T> implements SortedList<T> {
    private final ThreadedAvlTree<T> tree;

    public TreeList(Comparator<T> comparator) {
        tree = new ThreadedAvlTree<T>(comparator);
    }

    @Override
    public boolean add(T e) {
        // Always reports a change because duplicates are kept; insert routes a value comparing
        // equal to an existing one into its right side.
        tree.insert(e);
        return true;
    }

    @Override
    public void add(int index, T element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = false;
        for (T e : c) {
            changed |= add(e);
        }
        return changed;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        for (Object e : c) {
            if (!contains(e)) return false;
        }
        return true;
    }

    @Override
    public T get(int index) {
        if ((index < 0) || (index >= size())) {
            throw new IndexOutOfBoundsException("Index " + index + " not within [0; " + size() + ").");
        }
        // listIterator(index) leaves the cursor so that next() yields the element at index, taking
        // at most about size/2 steps.
        ListIterator<T> iterator = listIterator(index);
        return iterator.next();
    }

    @Override
    public int indexOf(Object o) {
        // Linear scan by equals, not by the comparator, so an element that only compares equal to
        // o does not match.
        T p = (T) o;
        int i = 0;
        ListIterator<T> iterator = listIterator();
        for (; iterator.hasNext(); i++) {
            if (iterator.next().equals(p)) return i;
        }
        return -1;
    }

    @Override
    public Iterator<T> iterator() {
        return new TreeIterator<T>(tree, tree.getMinimumNode(), null);
    }

    @Override
    public int lastIndexOf(Object o) {
        int pos;
        // Starts with no next node and prev at the maximum, so previous() walks backwards from the
        // last element; pos is decremented before each test and so holds the index of the element
        // just returned.
        TreeIterator<T> iter = new TreeIterator<T>(tree, null, tree.getMaximumNode());
        pos = size();
        while (iter.hasPrevious()) {
            pos--;
            if (iter.previous().equals(o)) return pos;
        }
        return -1;
    }

    @Override
    public ListIterator<T> listIterator() {
        return listIterator(0);
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        ListIterator<T> iterator;
        int size = tree.getSize();
        if ((index < 0) || (index > size)) {
            throw new IndexOutOfBoundsException();
        }
        // Steps from the nearer end. With size 10 and index 3, next() is called three times from
        // the minimum. With index 7, previous() is called 10 - 7 = 3 times from the maximum, which
        // leaves next on index 7. An index equal to size, or an empty tree, takes zero steps.
        if (index < (size / 2)) {
            iterator = new ListIter<T>(tree, tree.getMinimumNode(), null);
            for (int i = 0; i < index; i++) {
                iterator.next();
            }
        } else {
            iterator = new ListIter<T>(tree, null, tree.getMaximumNode());
            for (int i = 0; i < (size - index); i++) {
                iterator.previous();
            }
        }
        return iterator;
    }

    @Override
    public T remove(int index) {
        T value = get(index);
        tree.removeEquals(value);
        return value;
    }

    @Override
    public boolean remove(Object o) {
        T p = (T) o;
        // contains is checked first because removeEquals throws NoSuchElementException when no
        // equal value is present.
        if (contains(p)) {
            tree.removeEquals(p);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object o : c) {
            T p = (T) o;
            // Each element of c removes at most one matching entry, so extra duplicates in this
            // list stay unless c repeats the value.
            if (tree.containsEquals(p)) {
                tree.removeEquals(p);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public T set(int index, T element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return tree.getSize();
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        return toArray(new Object[0]);
    }

    @Override
    public <T1> T1[] toArray(T1[] a) {
        if (a.length < size()) {
            // keep the runtime component type of the given array
            a = (T1[]) Array.newInstance(a.getClass().getComponentType(), size());
        }
        int i = 0;
        for (T e : this) {
            a[i++] = (T1) e;
        }
        // When the array is longer than the list, the slot after the last element is set to null,
        // as the Collection.toArray contract asks.
        if (i != a.length) a[i] = null;
        return a;
    }

    @Override
    public void clear() {
        tree.clear();
    }

    @Override
    public boolean contains(Object o) {
        T p = (T) o;
        return tree.containsEquals(p);
    }

    @Override
    public boolean isEmpty() {
        return tree.isEmpty();
    }

    @Override
    public T nextOf(T o) {
        // getNextOf returns the node with an equal value, else the least greater one, and null
        // when there is none; it throws NullPointerException for a null o.
        ThreadedAvlTree.Node<T> node = tree.getNextOf(o);
        return (node != null) ? node.value : null;
    }

    @Override
    public T previousOf(T o) {
        // getPreviousOf skips equal values and returns the greatest strictly smaller one, or null.
        ThreadedAvlTree.Node<T> node = tree.getPreviousOf(o);
        return (node != null) ? node.value : null;
    }

    @Override
    public BiPeekingIterator<T> iterator(T from) {
        ThreadedAvlTree.Node<T> next = tree.getNextOf(from);
        ThreadedAvlTree.Node<T> prev;
        // prev becomes the in-order predecessor of next: its left thread when it has one,
        // otherwise the maximum of its left subtree. With no next node, the cursor sits after the
        // last element.
        if (next != null) {
            prev = (next.leftThread) ? next.left : tree.getMaximumNode(next.left);
        } else {
            prev = tree.getMaximumNode();
        }
        return new TreeIterator<T>(tree, next, prev);
    }

    /**
     * A cursor between two nodes: next() returns next and previous() returns prev, while a null on
     * either side marks that end of the order.
     */
    private static class TreeIterator<T> implements BiPeekingIterator<T> {
        private final ThreadedAvlTree<T> tree;
        private ThreadedAvlTree.Node<T> prev, next;

        public TreeIterator(ThreadedAvlTree<T> tree, ThreadedAvlTree.Node<T> next, ThreadedAvlTree.Node<T> prev) {
            this.tree = tree;
            this.next = next;
            this.prev = prev;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public boolean hasPrevious() {
            return prev != null;
        }

        @Override
        public T next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            T value = next.value;
            prev = next;
            // Successor: follow the right thread, or descend to the minimum of the right subtree.
            // The maximum node's right thread is null, which ends forward iteration.
            next = (next.rightThread) ? next.right : tree.getMinimumNode(next.right);
            return value;
        }

        @Override
        public T previous() {
            if (prev == null) {
                throw new NoSuchElementException();
            }
            T value = prev.value;
            next = prev;
            // Predecessor, mirrored: follow the left thread, or take the maximum of the left
            // subtree. The minimum's left thread is null.
            prev = (prev.leftThread) ? prev.left : tree.getMaximumNode(prev.left);
            return value;
        }

        @Override
        public T peekPrevious() {
            if (prev == null) {
                throw new NoSuchElementException();
            }
            return prev.value;
        }

        @Override
        public T peekNext() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            return next.value;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Adds the ListIterator type on top of TreeIterator's navigation; index queries and structural
     * edits all throw.
     */
    private static class ListIter<T> extends TreeIterator<T> implements ListIterator<T> {
        public ListIter(ThreadedAvlTree<T> tree, ThreadedAvlTree.Node<T> next, ThreadedAvlTree.Node<T> prev) {
            super(tree, next, prev);
        }

        @Override
        public void add(T e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int nextIndex() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int previousIndex() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(T e) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Static factory with the same effect as the constructor.
     */
    public static <T> TreeList<T> create(Comparator<T> comparator) {
        return new TreeList<>(comparator);
    }
}
