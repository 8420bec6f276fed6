/*
 * Holds one material's supplies and demands as gathered by the collector.
 */
package cz.dalteza.inplan.mrp2;

import cz.dalteza.inplan.shop.Material;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Obsahuje kompletni nabidku a poptavku po materialu.
 */
public class MaterialChanges {

    @Nonnull
    private final Material material;

    @Nonnull
    private final List<Supply> supplies;

    @Nonnull
    private final List<Demand> demands;

    /**
     * The lists are stored as given, without copies or null checks, so later changes by the caller
     * show up here.
     */
    public MaterialChanges(@Nonnull Material material, @Nonnull List<Supply> supplies, @Nonnull List<Demand> demands) {
        this.material = material;
        this.supplies = supplies;
        this.demands = demands;
    }

    @Nonnull
    public List<Supply> getSupplies() {
        return supplies;
    }

    @Nonnull
    public List<Demand> getDemands() {
        return demands;
    }

    @Nonnull
    public Material getMaterial() {
        return material;
    }

    @Nonnull
    @Override
    public String toString() {
        // Produces a header line, then a Supplies line and a Demands line, each followed by one
        // space-indented line per element; empty lists leave just the section headers.
        StringBuilder sb = new StringBuilder("MaterialChanges\n");
        sb.append("Supplies\n");
        for (Supply supply : supplies) {
            sb.append(' ').append(supply).append('\n');
        }

        sb.append("Demands\n");
        for (Demand demand : demands) {
            sb.append(' ').append(demand).append('\n');
        }

        return sb.toString();
    }
}
