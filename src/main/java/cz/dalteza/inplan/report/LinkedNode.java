package cz.dalteza.inplan.report;

import javax.annotation.Nullable;

/**
 * Immutable node of a singly linked chain. A child node is created with a link to its
 * parent, so walking {@link #next()} from any node leads back to the root of the chain
 * (whose {@link #next()} is {@code null}).
 *
 * @param <T> type of the stored value
 */
public final class LinkedNode<T> {
	private final T value;
	private final LinkedNode<T> next;

	/** Creates the first (root) node of a chain. */
	public LinkedNode(T value) {
		this(value, null);
	}

	/** Creates a node holding the given value that links to the given node. */
	public LinkedNode(T value, @Nullable LinkedNode<T> next) {
		this.value = value;
		this.next = next;
	}

	/** Gets the value stored in this node. */
	public T getValue() {
		return value;
	}

	/** Gets the node this node links to, or {@code null} at the end of the chain. */
	@Nullable
	public LinkedNode<T> next() {
		return next;
	}
}
