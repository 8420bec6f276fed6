package cz.dalteza.inplan.planning.algorithms;

import cz.dalteza.inplan.planning.ActivityChange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Flat list of changes plus a stack of rollback marks. Nested transactions each record the list
 * size at their start, and rollback truncates the list back to that mark.
 */
public class ActivityChangeStack {

	/** Stack of changes during planning. */
	private final List<ActivityChange> activityChangeList;
	/**
	 * Each entry is the list size when a transaction began; the top entry belongs to the innermost
	 * open transaction.
	 */
	private final Deque<Integer> rollbackIndexStack;

	/**
	 * Constructor.
	 */
	public ActivityChangeStack() {
		this.activityChangeList = new ArrayList<>();
		this.rollbackIndexStack = new ArrayDeque<>();
	}

	/**
	 * Appends given activity change to the stack.
	 * @param activityChange activity change to be appended
	 */
	public void append(ActivityChange activityChange) {
		getActivityChangeList().add(activityChange);
	}

	/**
	 * Appends all given activity changes to the stack.
	 * @param activityChanges list with activity changes
	 */
	public void append(List<ActivityChange> activityChanges) {
		getActivityChangeList().addAll(activityChanges);
	}

	/**
	 * @return list with all activity changes in stack
	 */
	public List<ActivityChange> getActivityChangeList() {
		// Returns the live list, so edits made through it bypass the rollback marks.
		return activityChangeList;
	}

	/**
	 * Begins planning transaction.
	 */
	public void beginTransaction() {
		// Records the current size; everything appended after this point is what the matching
		// rollback removes.
		rollbackIndexStack.push(getActivityChangeList().size());
	}

	/**
	 * Confirms all changes done after last call of {@link #beginTransaction()}.
	 * @throws IllegalStateException if {@link #beginTransaction()} wasn't called before
	 */
	public void commit() {
		try {
			// Commit only drops the mark, so the changes stay and become part of the enclosing
			// transaction, if there is one.
			rollbackIndexStack.pop();
		} catch (NoSuchElementException e) {
			throw new IllegalStateException("No transaction in progress.");
		}
	}

	/**
	 * Rollback all changes done after last call of {@link #beginTransaction()}.
	 * @return changes made after last call of beginTransaction
	 * @throws IllegalStateException if {@link #beginTransaction()} wasn't called before
	 */
	public List<ActivityChange> rollback() {
		try {
			int rollbackTo = rollbackIndexStack.pop();
			// Copied before truncating, because a subList view becomes invalid once the backing
			// list shrinks.
			List<ActivityChange> rollbackList = new ArrayList<>(getActivityChangeList()
					.subList(rollbackTo, getActivityChangeList().size()));

			// Remove rolled changes
			int n = getActivityChangeList().size() - rollbackTo;
			// Removing from the tail does not shift the remaining ArrayList elements.
			while (n-- > 0) {
				getActivityChangeList().remove(getActivityChangeList().size() - 1);
			}
			return rollbackList;
		} catch (NoSuchElementException e) {
			throw new IllegalStateException("No transaction in progress.");
		}
	}

	/**
	 * Test if there is a transaction active. Returns true if there is.
	 * @return true if there is a transaction active, false otherwise
	 */
	public boolean isTransactionInProgress() {
		return !rollbackIndexStack.isEmpty();
	}

	/**
	 * Clear stack and empty indexes list.
	 */
	public void clear() {
		// Clearing while a transaction is open would leave marks pointing past the end of the
		// list.
		if (isTransactionInProgress()) {
			throw new IllegalStateException("Transaction still in progress");
		}
		getActivityChangeList().clear();
		rollbackIndexStack.clear();
	}

	/**
	 * @return number of activity changes in stack
	 */
	public int size() {
		return getActivityChangeList().size();
	}

	/**
	 * Return activity change at given index.
	 * @param index index of activity change
	 * @return activity change at given index
	 */
	public ActivityChange get(int index) {
		return getActivityChangeList().get(index);
	}

	/**
	 * Reduce activity change stack to given size if no transaction in progress.
	 * @param toSize expected size of stack
	 */
	public void reduceStackSize(int toSize) {
		if (isTransactionInProgress()) {
			throw new IllegalStateException("Stack cannot be reduced while transaction in progress.");
		}
		// A toSize at or above the current size removes nothing. A negative toSize ends in an
		// IndexOutOfBoundsException once the list is empty.
		int n = size() - toSize;
		while (n-- > 0) {
			getActivityChangeList().remove(size() - 1);
		}
	}

}
