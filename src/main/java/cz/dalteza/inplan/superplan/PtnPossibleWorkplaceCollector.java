/*
 * Walks a production tree and gathers every workplace able to serve some local alternative of an
 * action reached from the tree. An action request contributes its own action. An order request
 * without a selected actiongram contributes every action of every actiongram of its product. The
 * set is created once per instance and returned directly, with no hierarchy kept.
 */
package cz.dalteza.inplan.superplan;

import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;

import java.util.HashSet;
import java.util.Set;

/**
 * Can be used to collect all possible workplaces for a production tree.
 * Workplaces are unique, hierarchy is not maintained.
 */
public class PtnPossibleWorkplaceCollector extends ProductionTreeVisitorAdapter {

	private final HashSet<Workplace> workplaceSet;

	private final ProductionTreeNode root;

	private final ShopConfiguration configuration;

	public PtnPossibleWorkplaceCollector(ProductionTreeNode root) {
		this.root = root;

		// Fails fast without a superplan, because the shop configuration that maps capability
		// requirements to workplaces is taken from it.
		Superplan superplan = root.getSuperplan();
		if (superplan == null) {
			throw new IllegalStateException("PtnPossibleWorkplaceCollector has meaning only when it is used" +
				" with PTN that is under a superplan.");
		}
		this.configuration = superplan.getShopConf();
		this.workplaceSet = new HashSet<Workplace>();
	}

	private void visit(Action action) {
		for (Action la : action.getLocalAlts()) {
			workplaceSet.addAll(this.configuration.getWorkplaces(la.getCapabilityReq()));
		}
	}

	@Override
	public void visit(GeneralizedActionRequest gar) {
        visit(gar.getAction());
	}

	@Override
	public void visit(GeneralizedOrderRequest gor) {
		// An order with a selected actiongram adds nothing here.
		if (!gor.hasSelectedActiongram()) {
			for (Actiongram ag : gor.getProduct().getActiongrams()) {
				for (Action a : ag.getActions()) {
					this.visit(a);
				}
			}
		}
	}

	public Set<Workplace> collectWorkplaces() {
		root.accept(this, false);
		return this.workplaceSet;
	}

	public static Set<Workplace> collectFrom(ProductionTreeNode ptn) {
		return (new PtnPossibleWorkplaceCollector(ptn)).collectWorkplaces();
	}

}
