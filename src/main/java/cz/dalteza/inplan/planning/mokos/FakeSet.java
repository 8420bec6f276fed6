package cz.dalteza.inplan.planning.mokos;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Unmodifiable {@link java.util.Set} view of a collection whose elements are known to be distinct
 * (a list filled by a processor), so that no copy needs to be made.
 */
public class FakeSet<E> extends AbstractSet<E> {

	private final Collection<E> elements;

	public FakeSet(Collection<E> elements) {
		this.elements = Collections.unmodifiableCollection(elements);
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public boolean contains(Object o) {
		return elements.contains(o);
	}
}
