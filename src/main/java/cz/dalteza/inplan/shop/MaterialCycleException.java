/*
 * Unchecked exception that only carries the message given to its constructor.
 */
package cz.dalteza.inplan.shop;

public class MaterialCycleException extends RuntimeException {
	private static final long serialVersionUID = -1L;

	public MaterialCycleException(String s) {
		super(s);
	}
}
