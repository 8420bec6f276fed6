/*
 * Declares one method that returns a duplicate of the object as T.
 */
package cz.dalteza.inplan.util;

public interface Duplicatable<T> {

	public T duplicate();

}
