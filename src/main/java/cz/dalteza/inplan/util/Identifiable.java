package cz.dalteza.inplan.util;

import javax.annotation.Nonnull;

/**
 * Implementations must never return null from getId.
 */
public interface Identifiable {

    /**
     * Returns an identifier.
     *
     * @return A string.
     */
    @Nonnull
    String getId();
}
