package cz.dalteza.inplan.planning.mokos;

/**
 * Chooses where a rebuild phase is placed relative to an operation's bound.
 */
public enum RebuildPositioningStart {

    /**
     * The start time is traced back to the bound time so that the whole rebuild
     * phase is before the bound.
     */
    BEFORE_OPERATION_BOUND,
    /**
     * The start time is not traced back even in cases when the activity is
     * planned right after the bound, so the rebuild is planned into the
     * future.
     */
    AT_OPERATION_BOUND
}
