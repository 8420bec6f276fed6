package cz.dalteza.inplan.mrp2;

import javax.annotation.Nonnull;

/**
 * Poptavka po nejakem materialu.
 */
public interface Demand extends MatChange {


    /**
     * Extrahuje a vrati property zdrojoveho elementu.
     *
     * Metoda je soucasti double-dispatch navrhoveho vzoru, ktery nam umoznuje
     * se vyporadat s nejruznejsimi zdrojovymi elementy z MRP.
     *
     * Metoda <code>extractProperties</code> se pouziva pro extrakci (zkopirovani)
     * dat ze zdrojoveho objektu, ktery je soucasti zadani problemu.
     *
     * @param transferer Implementace rozhrani {@link PropertyTransferer}, kterym
     * se extrahuji properties z prislusneho zdroje.
     * @param <T> Typ extrahovanych properties.
     * @return Extrahovane properties ze zdrojoveho objektu.
     */
    @Nonnull
    <T> T extractProperties(@Nonnull PropertyTransferer<T> transferer);

}
