/*
 * Creates proposed GOR supplies for a product: the quantity is checked against manufacturing
 * limits, the order is named by the naming strategy and placed at the superplan's fixation date,
 * an actiongram that can handle the quantity is chosen, and default properties from the shop
 * configuration are set.
 */
package cz.dalteza.inplan.mrp2;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;

import javax.annotation.Nonnull;

public class DefaultSupplyFactory implements SupplyFactory {

    protected final Superplan superplan;
    protected final MrpNamingStrategy namingStrategy;
    /**
     * defaultRd is the superplan's fixation date and defaultDd lies 3,600,000 ms (one hour) later;
     * both are reused for every order this factory creates.
     */
    protected final long defaultRd;
    protected final long defaultDd;
    protected GeneralizedOrderRequest.Limits limits;

    public DefaultSupplyFactory(@Nonnull Superplan superplan, @Nonnull MrpNamingStrategy namingStrategy) {
        this.superplan = Preconditions.checkNotNull(superplan);
        this.defaultRd = superplan.getFixationDate();
        this.defaultDd = defaultRd + 3600000l;   // Pridame hodinu.
        this.namingStrategy = Preconditions.checkNotNull(namingStrategy);
        limits = new GeneralizedOrderRequest.Limits();
        // Checked after the fields are set; an invalid fixation date makes construction throw
        // IllegalStateException.
        Preconditions.checkState(GeneralizedRequest.isDateValid(defaultRd));
    }

    @Nonnull
    @Override
    public Supply createGorSupply(@Nonnull Product product, double qty) throws SupplyCreationException {
        // Nejprve je treba zjistit, jestli nam produkt vubec lze vyrobit v rozsahu zadaneho mnozstvi.
        if (!limits.isProductQtyValid(qty, product)) {
            // Thrown before any ID is generated, so a rejected quantity consumes no name from the
            // strategy.
            throw new SupplyCreationException("GOR supply on " + qty + " of product " + product +
                    " could not be created because all alternatives result in too long manufacturing.");
        }

        String id = namingStrategy.generateGorId(product, qty, 0, GeneralizedOrderRequest.State.PROPOSED);
        GeneralizedOrderRequest gor = new GeneralizedOrderRequest(id, product, qty, defaultRd, defaultDd, GeneralizedOrderRequest.State.PROPOSED);

        // Nastavit jeden z akciongramu.
        if (limits.isActiongramQtyValid(qty, product.getDefaultActiongram())) {
            gor.setActiongram(product.getDefaultActiongram());
        } else {
            for (Actiongram ag : product.getActiongrams()) {
                if (limits.isActiongramQtyValid(qty, ag)) {
                    gor.setActiongram(ag);
                    break;
                }
            }
        }

        // Nastavit vychozi properties.
        gor.setProperties(null, superplan.getShopConf().getPropertyDefinitionsInfoFor(GeneralizedOrderRequest.class));

        // The supply quantity equals the order quantity.
        return new GorSupply(gor, qty);
    }

}
