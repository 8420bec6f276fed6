package cz.dalteza.inplan.mrp2;

import javax.annotation.Nonnull;

/**
 * Algorithm that creates a {@link Pairing Pairing} from {@link MaterialChanges MaterialChanges}.
 */
public interface PairingAlgorithm {

    /**
     * Create a Pairing from MaterialChanges.
     * @param materialChanges   input MaterialChanges
     * @return a Pairing with Supply and Demand elements paired
     */
    @Nonnull
    Pairing createPairing(@Nonnull final MaterialChanges materialChanges);

}
