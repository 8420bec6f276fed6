package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.Superplan;

import javax.annotation.Nonnull;

/**
 * Turns the store activities of one product into supply and demand elements. The default
 * implementation groups them by originator.
 */
public interface MaterialChangesCollector {

    /**
     * Spocita zmeny na materialu. Extrahuje store activities ze skladu.
     * @param superplan Superplan, ze ktereho se zmeny ziskavaji.
     * @param p Material, ze ktereho chceme ziskat seznam zmen.
     * @return Vsechny zmeny materialu, tj. supply a demand elementy.
     */
    @Nonnull
    MaterialChanges collect(@Nonnull Superplan superplan, @Nonnull Product p);

}
