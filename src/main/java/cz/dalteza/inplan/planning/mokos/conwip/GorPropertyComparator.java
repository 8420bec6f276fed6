package cz.dalteza.inplan.planning.mokos.conwip;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.util.Comparators;

import java.util.Comparator;

/**
 * Compare GORs by their properties. The property has to be comparable.
 * The GORs with null value of property are sorted last.
 *
 * The property has to be supplied by PropertyDefinition object related to property of GOR.
 */
class GorPropertyComparator implements Comparator<GeneralizedOrderRequest> {

    private final PropertyDefinition pd;

    GorPropertyComparator(PropertyDefinition pd) {
        // The definition must apply to GeneralizedOrderRequest or a subclass; otherwise
        // IllegalStateException is thrown.
        Preconditions.checkState(GeneralizedOrderRequest.class.isAssignableFrom(pd.getEffectivity()));
        this.pd = pd;
    }

    @Override
    public int compare(GeneralizedOrderRequest o1, GeneralizedOrderRequest o2) {
        // Values must be mutually Comparable, or ClassCastException follows; null values sort
        // last.
        return Comparators.compareNullsLast(
                (Comparable) o1.getProperty(pd),
                (Comparable) o2.getProperty(pd));
    }
}
