package cz.dalteza.inplan.mrp2;

/**
 * This exception is thrown in cases when the supply cannot be created.
 */
public class SupplyCreationException extends Exception {
    /**
     * Checked exception carrying at most a message; the serial version is fixed.
     */
    private static final long serialVersionUID = 1L;

    public SupplyCreationException() {
    }

    public SupplyCreationException(String message) {
        super(message);
    }
}
