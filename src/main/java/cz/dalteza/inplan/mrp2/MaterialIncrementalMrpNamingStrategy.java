/*
 * Generates IDs for new supply requests and GORs as the material name, a separator and a number,
 * counting per material and skipping any ID already used by a supply request or GOR in the
 * superplan.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Map;

import javax.annotation.Nonnull;

public class MaterialIncrementalMrpNamingStrategy implements MrpNamingStrategy {

    /**
     * Next number to try for each material; counters live only in this instance.
     */
    private final Map<Material, Integer> nextNumber;
    private final int startingNumber;
    private final Superplan superplan;
    private final String separator;

    public MaterialIncrementalMrpNamingStrategy(Superplan superplan, int startingNumber, String separator) {
        this.superplan = superplan;
        this.startingNumber = startingNumber;
        this.separator = separator;
        this.nextNumber = Maps.newHashMap();
    }

    public MaterialIncrementalMrpNamingStrategy(Superplan superplan) {
        this(superplan, 0, ":");
    }

    private boolean containsId(String id) {
        return superplan.getSupplyRequest(id) != null || superplan.getGor(id) != null;
    }

    private String createId(Material mat, int n) {
        return mat.getName() + separator + n;
    }

    private String createNextId(Material mat) {
        int n = startingNumber;
        if (nextNumber.containsKey(mat)) {
            n = nextNumber.get(mat);
        }
        // Example with defaults: if M:0 is taken and M:1 free, M:1 is returned and 2 stored, so
        // the next call starts past it even before M:1 is registered in the superplan.
        while (containsId(createId(mat, n))) {
            n++;
        }
        nextNumber.put(mat, n + 1);
        return createId(mat, n);
    }

    @Nonnull
    @Override
    public String generateSrId(@Nonnull Material mat, double qty, long time, @Nonnull SupplyRequest.State state) {
        // Quantity, time and state do not affect the ID.
        return createNextId(mat);
    }

    @Nonnull
    @Override
    public String generateGorId(@Nonnull Product product, double qty, long dueDate, @Nonnull GeneralizedOrderRequest.State state) {
        return createNextId(product);
    }
}
