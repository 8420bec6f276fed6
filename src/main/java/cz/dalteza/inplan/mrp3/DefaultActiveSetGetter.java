/*
 * Builds the processing order: all products in the reverse of their topological sort, followed by
 * the configuration's materials.
 */
package cz.dalteza.inplan.mrp3;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.List;

public class DefaultActiveSetGetter implements ActiveSetGetter {
    @Override
    public Iterable<Material> getActiveSet(Superplan superplan) {
        ShopConfiguration conf = superplan.getShopConf();
        // Lists.reverse gives a reversed view of the sorted list; materials come only after every
        // product, in the order the configuration returns them.
        List<Product> products = Lists.reverse(ShopConfiguration.topoSortProductsCheck(conf.getProducts()));
        //TODO sort materials and products together
        return Iterables.concat(products, conf.getMaterials());
    }
}
