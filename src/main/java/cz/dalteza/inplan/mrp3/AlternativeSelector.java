/*
 * Chooses which actiongram each order request in a superplan should use, returning the choices as
 * a map from request to actiongram.
 */
package cz.dalteza.inplan.mrp3;

import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Map;

public interface AlternativeSelector {
    Map<GeneralizedOrderRequest, Actiongram> selectAlternatives(Superplan superplan);
}
