package cz.dalteza.inplan.mrp3;

/**
 * A demand
 */
public interface Demand extends MatEvent {
}
