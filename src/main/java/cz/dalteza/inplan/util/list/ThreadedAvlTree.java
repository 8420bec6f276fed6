package cz.dalteza.inplan.util.list;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * AVL tree whose empty child links are threads: a left thread points to the in-order predecessor
 * and a right thread to the successor. Only the minimum's left thread and the maximum's right
 * thread are null. Duplicate keys are kept. Heights are not stored but recomputed from whole
 * subtrees, so each insert and remove walks full subtrees along the rebalanced path.
 */
public class ThreadedAvlTree<T> {
    private final Comparator<T> comparator;
    private Node<T> root;
    private int size;
    /**
     * Ancestor path with the deepest node on top. It is shared by insert, remove and the contains
     * methods, which all clear it, so calls on one tree must not overlap.
     */
    private final Deque<Node<T>> storedPath;

    /**
     * Decides which of the nodes the comparator reports as equal remove accepts: any of them, the
     * very same reference, or one whose value equals() the argument.
     */
    private static enum Equality {
        ANY_INSTANCE,
        EXACT_INSTANCE,
        EQUALS
    }

    protected static class Node<T> {
        protected final T value;
        protected Node<T> left, right;
        /**
         * When a flag is true, the matching link is a thread and not a child. Every descent must
         * test the flag before following the link.
         */
        protected boolean leftThread, rightThread;

        public Node(T value) {
            this.value = value;
            this.left = null;
            this.right = null;
            this.leftThread = true;
            // A fresh node has no children. Insert overwrites both null threads with its
            // neighbours unless the node becomes the root.
            this.rightThread = true;
        }

        /**
         * Computes the balance of the current node. This method has significant time complexity (grows with the number
         * of nodes in the (sub)tree rooted on this node).
         * @return The difference between the heights of left and right subtrees of this node.
         */
        public int getRealBalance() {
            // A missing side counts as height -1. So a leaf has balance 0, and a node with only a
            // leaf on the left has balance 1 - (-1)... i.e. 0 - (-1) = 1.
            int ml = -1, mr = -1;
            if (!leftThread && left != null) {
                ml = left.getRealHeight();
            }
            if (!rightThread && right != null) {
                mr = right.getRealHeight();
            }
            return ml - mr;
        }

        /**
         * Returns the height of the current node. This method has significant time complexity (grows with the number
         * of nodes in the (sub)tree rooted on this node).
         * @return The height of this node.
         */
        public int getRealHeight() {
            // With -1 for a missing side, a leaf has height 0 and a node with one leaf child has
            // height 1.
            int ml = -1, mr = -1;
            if (!leftThread && left != null) {
                ml = left.getRealHeight();
            }
            if (!rightThread && right != null) {
                mr = right.getRealHeight();
            }
            return 1 + Math.max(ml, mr);
        }

        /**
         * Returns whether the current node and all it's subtrees are balanced (each has a difference between left and
         * right subtrees not higher than 1).
         * This method has significant time complexity (grows with the number of nodes in the (sub)tree rooted on this
         * node).
         * @return Whether all subtrees below are balanced.
         */
        public boolean isRealBalanced() {
            // Subtrees are checked before this node, so the first line printed names the lowest
            // unbalanced node.
            if (!leftThread && left != null && !left.isRealBalanced()) {
                System.out.println("left subtree " + left + " of " + this + " is disbalanced = " + left.getRealBalance());
                return false;
            }
            if (!rightThread && right != null && !right.isRealBalanced()) {
                System.out.println("right subtree " + right + " of " + this + " is disbalanced = " + right.getRealBalance());
                return false;
            }

            if (Math.abs(this.getRealBalance()) > 1) {
                System.out.println("tree " + this + " is disbalanced = " + getRealBalance());
                return false;
            } else {
                return true;
            }
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    public ThreadedAvlTree(Comparator<T> comparator) {
        this.comparator = comparator;
        this.root = null;
        this.size = 0;
        this.storedPath = new ArrayDeque<>(20);
    }

    public T getRootValue() {
        if (root == null) throw new NoSuchElementException();
        else return root.value;
    }

    public void clear() {
        root = null;
        size = 0;
    }

    public boolean isBalanced() {
        if (root == null) return true;
        else return root.isRealBalanced();
    }

    public boolean isEmpty() {
        // Size and root must agree. The assertions catch a counter that drifted from the
        // structure.
        if (size == 0) {
            assert root == null;
            return true;
        } else {
            assert root != null;
            return false;
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Equal values go right (cmp >= 0), so a new value lands after all equal ones and iteration
     * returns equals in insertion order.
     */
    public void insert(T value) {
        // 0. special case - creating new root
        if (root == null) {
            root = new Node<>(value);
            size = 1;
            return;
        }

        // 1. find position
        // store path of parent nodes that were used to get down (for later balancing)
        storedPath.clear();
        Node<T> f; // new node
        Node<T> n = root;
        while (true) {
            int cmp = comparator.compare(value, n.value);
            if (cmp >= 0) {
                if (!n.rightThread) {
                    // Only nodes descended through are pushed. The node that receives the leaf had
                    // at most one child, so its balance stays within ±1 and needs no rotation.
                    storedPath.push(n);
                    n = n.right;
                } else {
                    // add as right child of n
                    f = new Node<>(value);
                    // The new right child inherits n's successor thread, and its predecessor is n
                    // itself.
                    f.right = n.right;
                    f.rightThread = true;
                    f.left = n;
                    f.leftThread = true;
                    n.right = f;
                    n.rightThread = false;
                    ++size;
                    break;
                }
            } else if (cmp < 0) {
                if (!n.leftThread) {
                    storedPath.push(n);
                    n = n.left;
                } else {
                    // add as left child of n
                    f = new Node<>(value);
                    // The new left child inherits n's predecessor thread, and its successor is n
                    // itself.
                    f.left = n.left;
                    f.leftThread = true;
                    f.right = n;
                    f.rightThread = true;
                    n.left = f;
                    n.leftThread = false;
                    ++size;
                    break;
                }
            }
        }
        rebalanceStoredPath();
        assert root.isRealBalanced();
    }

    public boolean containsAnyInstance(T value) {
        // The contains methods run the removal search with findOnly set, so they also clear
        // storedPath.
        return remove(value, Equality.ANY_INSTANCE, true);
    }

    public boolean containsInstance(T value) {
        return remove(value, Equality.EXACT_INSTANCE, true);
    }

    public boolean containsEquals(T value) {
        return remove(value, Equality.EQUALS, true);
    }

    public void removeAnyInstance(T value) {
        if (!remove(value, Equality.ANY_INSTANCE, false)) throw new NoSuchElementException();
    }

    public void removeInstance(T value) {
        if (!remove(value, Equality.EXACT_INSTANCE, false)) throw new NoSuchElementException();
    }

    public void removeEquals(T value) {
        if (!remove(value, Equality.EQUALS, false)) throw new NoSuchElementException();
    }


    /**
     * Returns whether a matching node was found and, unless findOnly, removed. After rotations,
     * equal keys can lie on both sides of a node. So once the comparator first reports equality,
     * the search becomes a depth-first walk of that subtree.
     */
    private boolean remove(T value, Equality equality, boolean findOnly) {
        if (root == null) return false;

        // 1. find node to be removed
        // store path of parent nodes that were used to get down (for later balancing)
        storedPath.clear();
        Node<T> q = null, p = root; // q is parent node of p. we need to keep it for rebalancing
        boolean last_move_left = false;
        while (true) { // terminate early
            int cmp = comparator.compare(value, p.value);
            if (cmp == 0) { // found a node with the same value
                Deque<Node<T>> stack = new ArrayDeque<>();
                // parentOf records how the walk reached each node, so the ancestors between p and
                // the match can be pushed afterwards.
                Map<Node<T>, Node<T>> parentOf = new HashMap<>();

                stack.addFirst(p);
                boolean found = false;
                Node<T> open = null;
                while (!stack.isEmpty()) {
                    open = stack.removeFirst();
                    int c = comparator.compare(value, open.value);
                    // Only comparator-equal nodes are candidates. EXACT_INSTANCE and EQUALS then
                    // narrow that set further.
                    if (c == 0) switch (equality) {
                        case ANY_INSTANCE:
                            found = true;
                            System.out.println("find instance: " + open);
                            break;
                        case EXACT_INSTANCE:
                            if (open.value == value) {
                                found = true;
                            }
                            break;
                        case EQUALS:
                            if (open.value.equals(value)) {
                                found = true;
                            }
                            break;
                    }
                    if (found) break;

                    // add child nodes to stack and bookkeeping
                    if (!open.leftThread && open.left != null && c <= 0) {
                        stack.addFirst(open.left);
                        parentOf.put(open.left, open);
                    }
                    if (!open.rightThread && open.right != null && c >= 0) {
                        stack.addFirst(open.right);
                        parentOf.put(open.right, open);
                    }
                }
                if (!found) return false;
                else if (findOnly) return true;

                // we found the node to be removed. now reconstruct the path to it.
                assert open != null;
                // Ancestors are gathered topmost first and then pushed, so storedPath ends with
                // the match's direct parent on top. Example: a walk p -> a -> open gives stack [p,
                // a]; pushing p then a leaves a on top.
                stack.clear();
                Node<T> temp = open;
                while (parentOf.containsKey(temp)) {
                    stack.addFirst(parentOf.get(temp));
                    temp = parentOf.get(temp);
                }
                while (!stack.isEmpty()) {
                    storedPath.addFirst(stack.pop());
                }
                p = open;

                // restore 'q' and 'last_move_left'
                if (storedPath.isEmpty()) {
                    assert q == null;
                    assert p == root;
                } else {
                    q = storedPath.getFirst();
                    assert p == q.left || p == q.right;
                    if (p == q.left) {
                        last_move_left = true;
                    } else {
                        last_move_left = false;
                    }
                }

                // 2. remove
                if (p.rightThread) {
                    // With no right child, the left subtree's maximum held a right thread to p. It
                    // takes over p's successor thread, and the left child takes p's place.
                    if (!p.leftThread) { // point 2a): P prava nit, leva vlakna;
                        Node<T> t = p.left;
                        while (!t.rightThread) t = t.right;
                        t.right = p.right;
                        if (q == null) root = p.left;
                        else if (last_move_left) q.left = p.left;
                        else q.right = p.left;
                    } else { // point 2b): P ma nitove vetve oboustranne;
                        // For a leaf, the parent's link becomes a thread again. It inherits p's
                        // predecessor when p was a left child, or p's successor when p was a right
                        // child.
                        if (q == null) root = null;
                        else if (last_move_left) {
                            q.left = p.left;
                            q.leftThread = true;
                        } else {
                            q.right = p.right;
                            q.rightThread = true;
                        }
                    }
                } else {
                    // The right child r has no left child, so r is p's successor. It takes p's
                    // left link and flag and replaces p. If p had a left subtree, that subtree's
                    // maximum must now thread to r.
                    if (p.right.leftThread) { // point 2c): prave dite p ma nitovou levou vetev;
                        p.right.left = p.left;
                        p.right.leftThread = p.leftThread;
                        if (!p.right.leftThread) {
                            Node<T> t = p.right.left;
                            while (!t.rightThread) t = t.right;
                            t.right = p.right;
                        }
                        if (q == null) root = p.right;
                        else if (last_move_left) q.left = p.right;
                        else q.right = p.right;

                        // r's height changed, so it is rebalanced before the older ancestors.
                        storedPath.push(p.right);
                    } else { // point 2d)
                        // The successor is the leftmost node of p's right subtree. It is moved
                        // into p's place.
                        Node<T> n = p.right;
                        while (!n.leftThread) n = n.left;
                        // The successor is pushed first because it will sit above p.right in the
                        // rebuilt tree. The nodes from p.right down to its old parent go on top of
                        // it, so rebalancing runs bottom-up along the new path.
                        storedPath.push(n); // <- tady nechavam n;

                        // nasazuju pravou vetev uzlu S na levou vetev uzlu R na misto uzlu S
                        Node<T> r = p.right, s = p.right.left;
                        storedPath.push(r);
                        while (!s.leftThread) {
                            r = s;
                            s = s.left;
                            storedPath.push(r);
                        }
                        // S's right subtree moves up to S's parent. Without one, the parent's left
                        // link becomes a thread to S, which is now its predecessor.
                        if (!s.rightThread) r.left = s.right;
                        else {
                            r.left = s;
                            r.leftThread = true;
                        }
                        // na misto uzlu p jde nasledovnik S
                        s.left = p.left;
                        s.leftThread = p.leftThread;
                        if (!s.leftThread) {
                            Node<T> t = p.left;
                            while (!t.rightThread) t = t.right;
                            t.right = s;
                        }

                        s.right = p.right;
                        s.rightThread = false;
                        if (q == null) root = s;
                        else if (last_move_left) q.left = s;
                        else q.right = s;
                    }
                }
                --size; // celkove 1 uzel uplne zmizel
                break;

            } else if (cmp > 0) {
                if (!p.rightThread) {
                    storedPath.push(p);
                    q = p;
                    p = p.right;
                    last_move_left = false;
                } else return false;
            } else if (cmp < 0) {
                if (!p.leftThread) {
                    storedPath.push(p);
                    q = p;
                    p = p.left;
                    last_move_left = true;
                } else return false;
            }
        }
        // Find-only calls always return inside the loop, so reaching this point with findOnly set
        // is a broken invariant.
        if (findOnly) throw new IllegalStateException("This section should be executed by REMOVAL methods only.");
        else rebalanceStoredPath();
        assert root == null || root.isRealBalanced();
        return true;
    }

    /**
     * Walks storedPath from the deepest node up. Each rebalanced subtree root is written into its
     * parent's child link, and the last entry must be the root.
     */
    private void rebalanceStoredPath() {
        // early termination
        if (storedPath.isEmpty()) return;

        /* iterate through the tree bottom-to-top.
         * on each step take the last node of the 'storedPath', rebalance it
         * and link the result back to its parent, up to the root. */
        while (storedPath.size() > 1) {
            // take 2 top items from path stack - the child to rebalance and it's parent (we will point the parent to the rebalanced 'node' and it will return the new 'node')
            Node<T> child = storedPath.pop(), parent = storedPath.peek();
            // test it
            if (child == parent.left) {
                parent.left = rebalanceNode(child);
            } else if (child == parent.right) {
                parent.right = rebalanceNode(child);
            } else throw new IllegalStateException(String.format("Tree rebalance path invalid! Node '%s' is not a child of '%s' (it has L: '%s', R: '%s').",
                    child, parent, parent.left, parent.right));
        }

        // now we have the root on the top of the stack and we can replace the whole tree structure with the rebalanced one
        assert storedPath.size() == 1;
        assert storedPath.peek() == root;
        root = rebalanceNode(storedPath.pop());
    }

    /**
     * Balance is left height minus right height. At -2, a single left rotation is used unless the
     * right child is left-heavy, in which case that child is first rotated right. Balance 2 is the
     * mirror image; any other node is returned unchanged.
     */
    private Node<T> rebalanceNode(Node<T> node) {
        assert node != null;
        int balance = node.getRealBalance();
        // One insert or removal changes a subtree height by at most one, so no node on the path
        // exceeds ±2.
        assert Math.abs(balance) <= 2;
        if (balance == -2) {
            if (node.right.getRealBalance() <= 0) return rotateLeft(node);
            else {
                // right-left case
                node.right = rotateRight(node.right);
                return rotateLeft(node);
            }
        } else if (balance == 2) {
            if (node.left.getRealBalance() >= 0) return rotateRight(node);
            else {
                // left-right case
                node.left = rotateLeft(node.left);
                return rotateRight(node);
            }
        } else return node;
    }

    /**
     * Promotes the right child and returns it; the caller must link it into the parent. Only real
     * child links move, so every thread stays valid.
     */
    private Node<T> rotateLeft(Node<T> oldRoot) {
        assert oldRoot != null;
        Node<T> newRoot = oldRoot.right;
        // The right child has no left child, so its left thread already points to oldRoot. That
        // thread becomes a real link, and oldRoot's emptied right side becomes a thread to
        // newRoot, its successor.
        if (newRoot.leftThread) {
            // circular threaded link
            newRoot.left = oldRoot;
            newRoot.leftThread = false;
            // update old root
            oldRoot.right = newRoot;
            oldRoot.rightThread = true;
        } else {
            oldRoot.right = newRoot.left;
            newRoot.left = oldRoot;
        }
        return newRoot;
    }

    /**
     * Mirror image of rotateLeft.
     */
    private Node<T> rotateRight(Node<T> oldRoot) {
        assert oldRoot != null;
        Node<T> newRoot = oldRoot.left;
        // newRoot's right thread points to oldRoot, its successor. It becomes a real link, and
        // oldRoot's emptied left side becomes a thread back to newRoot.
        if (newRoot.rightThread) {
            // circular threaded link
            newRoot.right = oldRoot;
            newRoot.rightThread = false;
            // update old root
            oldRoot.left = newRoot;
            oldRoot.leftThread = true;
        } else {
            oldRoot.left = newRoot.right;
            newRoot.right = oldRoot;
        }
        return newRoot;
    }

    public T getMinimum() {
        Node<T> node = getMinimumNode();
        if (node == null) return null;
        else return node.value;
    }

    public T getMaximum() {
        Node<T> node = getMaximumNode();
        if (node == null) return null;
        else return node.value;
    }

    protected Node<T> getMinimumNode() {
        if (root == null) return null;
        else return getMinimumNode(root);
    }

    protected Node<T> getMaximumNode() {
        if (root == null) return null;
        else return getMaximumNode(root);
    }

    /**
     * Leftmost node of the subtree rooted at start, which need not be the tree root. Only real
     * children are followed, never threads.
     */
    protected Node<T> getMinimumNode(Node<T> start) {
        assert start != null;
        Node<T> temp = start;
        while (!temp.leftThread && temp.left != null) temp = temp.left;
        return temp;
    }

    protected Node<T> getMaximumNode(Node<T> start) {
        assert start != null;
        Node<T> temp = start;
        while (!temp.rightThread && temp.right != null) temp = temp.right;
        return temp;
    }

    /**
     * Finds a node with the nearest next value for the specified item. In the case of equal item, the node with
     * this item will be returned.
     * When the search runs out of child nodes, the threaded successor is returned (for comparison greater than 0),
     * or the current node (for comparison less than 0).
     * @param value Value to search to.
     * @return The nearest next node, NULL if there is no greater node or if there are no nodes in this tree.
     */
    protected Node<T> getNextOf(T value) {
        // With duplicate keys, an equal match is the first equal node met from the root, which
        // need not be the first equal one in order.
        if (value == null) throw new NullPointerException("Cannot get nearest next node of NULL value.");
        if (root == null) return null;

        Node<T> node = root;
        int cmp;
        while (true) {
            cmp = comparator.compare(value, node.value);
            if (cmp == 0) return node;
            else if (cmp > 0) {
                if (!node.rightThread && node.right != null) node = node.right;
                else return node.right;
            } else {
                if (!node.leftThread && node.left != null) node = node.left;
                else return node;
            }
        }
    }

    /**
     * Finds a node with the nearest previous value for the specified item. Equal items are not returned, the search
     * continues to the left of them.
     * When the search runs out of child nodes, the current node is returned (for comparison greater than 0),
     * or the threaded predecessor (for comparison less than or equal to 0).
     * @param value Value to search to.
     * @return The nearest previous node, NULL if there is no smaller node or if there are no nodes in this tree.
     */
    protected Node<T> getPreviousOf(T value) {
        if (value == null) throw new NullPointerException("Cannot get nearest next node of NULL value.");
        if (root == null) return null;

        Node<T> node = root;
        int cmp;
        while (true) {
            cmp = comparator.compare(value, node.value);
            if (cmp > 0) {
                if (!node.rightThread && node.right != null) node = node.right;
                else return node;
            } else {
                // Equal values go left, so the result is strictly smaller. A left thread here is
                // the predecessor, or null past the minimum.
                if (!node.leftThread && node.left != null) node = node.left;
                else return node.left;
            }
        }
    }

    @Override
    public String toString() {
        if (root == null) return "(empty TAVL tree)";
        else return "TAVL tree with " + size + " node(s)";
    }
}
