package ptqi;

/**
 * Exception used to break from tasks on interruption.
 */
class RuntimeInterruptedException extends RuntimeException {
    /**
     * Fixed serialization id; the class adds no state of its own.
     */
    private static final long serialVersionUID = -1;

}
