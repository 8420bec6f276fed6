package cz.dalteza.inplan.mrp2;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A possible or actual supply of a material to the plan.
 */
public interface Supply extends MatChange {

    /**
     * Applies values extracted from Demands to the supply.
     * @param propertyTransferer the transferer that sets the values
     * @param demandsProps the value extracted from demands
     */
    <T> void apply(@Nonnull PropertyTransferer<T> propertyTransferer, @Nonnull List<T> demandsProps);
}
