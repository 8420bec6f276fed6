/*
 * Assigns the product's default actiongram to every order request in the superplan that has no
 * actiongram selected yet. Requests that already have one are left out of the map, so an empty map
 * means nothing needed choosing.
 */
package cz.dalteza.inplan.mrp3;

import com.google.common.collect.Maps;

import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Map;

public class DefaultAlternativeSelector implements AlternativeSelector {

    @Override
    public Map<GeneralizedOrderRequest, Actiongram> selectAlternatives(Superplan superplan) {
        Map<GeneralizedOrderRequest, Actiongram> res = Maps.newHashMap();
        for (GeneralizedOrderRequest gor : superplan.getGors()) {
            if (!gor.hasSelectedActiongram()) {
                res.put(gor, gor.getProduct().getDefaultActiongram());
            }
        }
        return res;
    }
}
