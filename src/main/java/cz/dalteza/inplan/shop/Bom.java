package cz.dalteza.inplan.shop;

import com.google.common.collect.Ordering;

import cz.dalteza.inplan.util.Comparators;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Represents a list of ingredients needed to process somewhere.
 *
 */
// This class is Iterable so it is possible to iterate over the ingredients in a for loop.
public class Bom implements Iterable<MaterialQuantity> {

    public static final String DEFAULT_NAME = "";

    private final List<MaterialQuantity> ingredients;
    private final String name;

    /**
     * Creates a Bom object with the given list of ingredients. The BOM is not named.
     * Immutable.
     * @param ingredients
     */
    public Bom(List<MaterialQuantity> ingredients) {
        this(ingredients, DEFAULT_NAME);
    }

    /**
     * Creates a Bom object with the given list of ingredients and a name.
     * Immutable.
     * @param ingredients
     * @param name
     */
    public Bom(List<MaterialQuantity> ingredients, String name) {
        this.name = name;
        // The list is wrapped, not copied, so the caller must not change it afterwards.
        this.ingredients = Collections.unmodifiableList(ingredients);
    }

    /**
     * Name of the Bill of Materials.
     */
    public String getName() {
        return name;
    }

    @Override
    public Iterator<MaterialQuantity> iterator() {
        return ingredients.iterator();
    }

    public int size() {
        return ingredients.size();
    }

    /**
     * Returns the underlying list of ingredients.
     * The list corresponds to the iterator.
     */
    @Nonnull
    public List<MaterialQuantity> ingredients() {
        return ingredients;
    }


    /**
     * Returns the set of all materials contained in the bill of the materials.
     */
    @Nonnull
    public Set<Material> materials() {
        // A fresh set on each call; duplicate materials collapse into one entry.
        HashSet<Material> mats = new HashSet<>();
        for (MaterialQuantity ingredient : ingredients) {
            mats.add(ingredient.getMaterial());
        }
        return mats;
    }

    public double getQty(Material material) {
        for (MaterialQuantity ingredient : ingredients) {
            // Materials match by identity. If a material is listed twice, the first entry wins.
            if (ingredient.getMaterial() == material)
                return ingredient.getQty();
        }
        // Absent materials throw, so callers check materials() first, as Actiongram does.
        throw new IllegalArgumentException(String.format("Material %s not present in bom %s.", material, name));
    }

    public double getBatch(Material material) {
        for (MaterialQuantity ingredient : ingredients) {
            if (ingredient.getMaterial() == material)
                return ingredient.getBatch();
        }
        throw new IllegalArgumentException(String.format("Material %s not present in bom %s.", material, name));
    }


    @Override
    public String toString() {
        return ingredients.toString();
    }

    private static Comparator<Bom> fullComparator;

    public static Comparator<Bom> fullComparator() {
        // Built lazily without locking, so concurrent first calls may each create an equivalent
        // comparator.
        if (fullComparator == null) {
            fullComparator = Ordering.from(new Comparator<Bom>() {
                Comparator<List<MaterialQuantity>> ingrComp =
                        Comparators.listComparator(MaterialQuantity.comparator());

                @Override
                public int compare(Bom o1, Bom o2) {
                    return ingrComp.compare(o1.ingredients(), o2.ingredients());
                }
            }).nullsLast();
        }
        return fullComparator;
    }
}
