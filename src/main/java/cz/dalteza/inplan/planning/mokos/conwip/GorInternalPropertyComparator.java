package cz.dalteza.inplan.planning.mokos.conwip;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.util.Comparators;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * Compare GORs by their internal properties. The property has to be comparable.
 * The GORs with null value of property are sorted last.
 *
 * The property must be given by its name corresponding to internal property
 * accessible by bean methods.
 */
class GorInternalPropertyComparator implements Comparator<GeneralizedOrderRequest> {

    private final LoadingCache<Object,Comparable<?>> valueCache;
    private final String propertyName;

    GorInternalPropertyComparator(String propertyName) {
        this.propertyName = propertyName;

        // Search for property methods.
        PropertyDescriptor propDesc;
        try {
            // This constructor needs both a getter and a setter for the name. A missing accessor
            // throws IntrospectionException, which is rethrown unchecked.
            propDesc = new PropertyDescriptor(propertyName, GeneralizedOrderRequest.class);
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        }
        Preconditions.checkNotNull(propDesc, "GOR doesn't have property %s", propertyName);
        final Method readMethod = propDesc.getReadMethod();

        // Build cache for return values of the found method.
        valueCache = CacheBuilder.newBuilder()
                .build(
                        new CacheLoader<Object,Comparable<?>>() {
                            @Override
                            public Comparable load(@Nonnull Object key) throws Exception {
                                // A non-Comparable value throws ClassCastException here.
                                return (Comparable) readMethod.invoke(key);
                            }
                        });
    }

    @Override
    public int compare(GeneralizedOrderRequest o1, GeneralizedOrderRequest o2) {
        try {
            Comparable c1 = cachedValue(o1);
            Comparable c2 = cachedValue(o2);
            return Comparators.compareNullsLast(c1, c2);
        } catch (ExecutionException e) {
            // Reflection failures surface as IllegalStateException naming the property.
            throw new IllegalStateException("Extraction of GOR property " + propertyName + " failed.", e);
        }
    }

    private Comparable cachedValue(Object key) throws ExecutionException {
        try {
            return valueCache.get(key);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            // Null property values are not cached.
            return null;
        }
    }
}
