package cz.dalteza.inplan.planning;

import cz.dalteza.inplan.util.Localizer;

/**
 * Unit of planning progress. Used in {@link PlanningProgressEvent}.
 *
 */
public enum PlanningUnit {
    /** Planning progress in WP units. */
    WORKPLACE,
    /** Planning progress in individual units. */
    INDIVIDUAL,
    /** Planning progress per day of the GOR-type period. */
    GOR,
    /** Planning progress per day of the GAR-type period. */
    GAR,
    /** No planning — use for closing operations. */
    NONE;

    /**
     * Returns the localized name of the planning unit.
     * @return the localized name of the planning unit.
     */
    public String getLocalizedName() {
        // The key comes from the lowercased constant name, e.g. GOR gives
        // "planning_support.unit.gor". Renaming a constant requires a matching resource key.
        return Localizer.getString("planning_support.unit." + toString().toLowerCase());
    }
}
