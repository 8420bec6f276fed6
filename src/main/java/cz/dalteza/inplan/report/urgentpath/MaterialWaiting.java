/*
 * Records a waiting on materials for a GOR and GAR pair as three parallel lists: materials, their
 * resource requirements and their lengths. The base class holds the start time and total length.
 * Visitors are sent to the overload that matches this type, and toString prints the length in
 * hours.
 */
package cz.dalteza.inplan.report.urgentpath;

import com.google.common.collect.ImmutableList;

import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.Date;
import java.util.List;

/**
 * Cekani na nejake materialy.
 */
public class MaterialWaiting extends AbstractWaiting {

	private final ImmutableList<Material> materials;
	private final ImmutableList<Double> resourceRequirements;
	private final ImmutableList<Long> lengths;

	public MaterialWaiting(GeneralizedOrderRequest gor, GeneralizedActionRequest gar, List<Material> materials,
						   List<Double> resourceRequirements, List<Long> lengths, long from, long length) {
		super(gor, gar, from, length);

		// copyOf takes a snapshot, so later changes to the caller's lists do not show here; copyOf
		// also throws on null elements.
		this.materials = ImmutableList.copyOf(materials);
		this.resourceRequirements = ImmutableList.copyOf(resourceRequirements);
		this.lengths = ImmutableList.copyOf(lengths);
	}

	public ImmutableList<Material> getMaterials() {
		return materials;
	}

	public ImmutableList<Double> getResourceRequirements() {
		return resourceRequirements;
	}

	public ImmutableList<Long> getLengths() {
		return lengths;
	}

	@Override
	public void accept(WaitingVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Length is in milliseconds, and dividing by 1000 and by 3600 gives hours; for example,
		// 5400000 prints as 1.5 h.
		return "MaterialWaiting{" +
				"gor=" + gor.getId() +
				", gar=" + gar.getAction() +
				", materials=" + this.materials +
				", resourceRequirements=" + this.resourceRequirements +
				", lengths=" + this.lengths +
				", from=" + new Date(this.from) +
				", length=" + (double) this.length / 1000d / 3600d + " h" +
				'}';
	}

}
