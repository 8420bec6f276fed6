/*
 * Holds an ordered list of operations that are planned as one unit and exposes it only as a
 * read-only list and iterator. updateBound pushes the same time bound to every member.
 */
package cz.dalteza.inplan.planning.mokos;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OperationGroup implements Iterable<Operation> {

	private final List<Operation> operations = Lists.newArrayList();
	private final List<Operation> operationsView = Collections.unmodifiableList(this.operations);

	public void addOperation(Operation op) {
		operations.add(op);
	}

	public int size() {
		return operations.size();
	}

	public List<Operation> getOperations() {
		return operationsView;
	}

	/**
	 * Calls updateSimpleBound on each member in list order, with the same owner and time.
	 */
	public void updateBound(Object owner, long time) {
		for (Operation op : this) {
			op.updateSimpleBound(owner, time);
		}
	}

	@Override
	public Iterator<Operation> iterator() {
		return operationsView.iterator();
	}

	@Override
	public String toString() {
		return "OperationGroup" + operations.toString();
	}
}
