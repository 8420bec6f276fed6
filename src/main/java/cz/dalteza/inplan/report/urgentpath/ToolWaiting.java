/*
 * A material waiting whose materials are tools. It passes every argument to MaterialWaiting
 * unchanged and overrides accept, so the visit call is resolved against ToolWaiting's own type
 * instead of MaterialWaiting.
 */
package cz.dalteza.inplan.report.urgentpath;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.List;

/**
 * Cekani na nejakou nastrojovou vybavu.
 */
public class ToolWaiting extends MaterialWaiting {
	public ToolWaiting(GeneralizedOrderRequest gor, GeneralizedActionRequest gar, List<Material> tools,
					   List<Double> resourceRequirements, List<Long> lengths, long from, long length) {
		super(gor, gar, tools, resourceRequirements, lengths, from, length);
	}

	@Override
	public void accept(WaitingVisitor visitor) {
		visitor.visit(this);
	}
}
