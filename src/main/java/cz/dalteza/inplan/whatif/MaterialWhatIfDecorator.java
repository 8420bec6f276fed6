/*
 * Wraps an existing material so a what-if scenario can shift its material horizon without changing
 * the wrapped object. The shift is kept as an offset and applied on read. The overridden getters
 * and property methods pass straight through to the wrapped material.
 */
package cz.dalteza.inplan.whatif;

import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Decorator of {@link Material}, allows adjusting material horizon.
 */
public class MaterialWhatIfDecorator extends Material
{
	private final Material originalMaterial;
	/**
	 * Offset added to the wrapped horizon, in the same units; zero means no change.
	 */
	private long horizonChange;

	public MaterialWhatIfDecorator(Material originalMaterial)
	{
		super(originalMaterial.getName());

		this.originalMaterial = originalMaterial;
		this.horizonChange = 0;
	}

	public long getHorizonChange()
	{
		return horizonChange;
	}

	public void setHorizonChange(long horizonChange)
	{
		this.horizonChange = horizonChange;
	}

	/**
	 * Stores the difference from the wrapped horizon, not the value itself: with original 100,
	 * setHorizon(150) stores 50, so a later change of the original's horizon moves the result with
	 * it.
	 */
	public void setHorizon(long horizon)
	{
		horizonChange = horizon - originalMaterial.getMaterialHorizon();
	}

	// implementation of Material

	@Override
	public long getMaterialHorizon()
	{
		// The offset is applied only when the wrapped horizon passes isDateValid; otherwise the
		// original value is returned untouched.
		return GeneralizedRequest.isDateValid(originalMaterial.getMaterialHorizon()) ? originalMaterial.getMaterialHorizon() + horizonChange : originalMaterial.getMaterialHorizon();
	}

	@Override
	public String getName()
	{
		return originalMaterial.getName();
	}

	@Override
	public String getDescription()
	{
		return originalMaterial.getDescription();
	}

	@Override
	public boolean isConstant()
	{
		return originalMaterial.isConstant();
	}

	@Override
	public boolean isConsumed()
	{
		return originalMaterial.isConsumed();
	}

	@Override
	public double getMinBatch()
	{
		return originalMaterial.getMinBatch();
	}

	@Override
	public double getMaxBatch()
	{
		return originalMaterial.getMaxBatch();
	}

	@Override
	public double getBatchStep()
	{
		return originalMaterial.getBatchStep();
	}

	@Override
	public double getSafetyStock()
	{
		return originalMaterial.getSafetyStock();
	}

	@Override
	public long getAggregationHorizon()
	{
		return originalMaterial.getAggregationHorizon();
	}

	@Override
	public void setProperties(Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions definitions)
	{
		// Property writes reach the wrapped material, because the decorator holds no property
		// state of its own.
		originalMaterial.setProperties(properties, definitions);
	}

	@Override
	public void resetProperties(@Nonnull Map<PropertyDefinition, Object> properties)
	{
		originalMaterial.resetProperties(properties);
	}

	@Override
	public void setProperty(@Nonnull PropertyDefinition pd, Object value)
	{
		originalMaterial.setProperty(pd, value);
	}

	@Override
	public Object getProperty(@Nonnull String name)
	{
		return originalMaterial.getProperty(name);
	}

	@Override
	public Object getProperty(@Nonnull PropertyDefinition def)
	{
		return originalMaterial.getProperty(def);
	}

	@Override
	@Nonnull
	public Map<PropertyDefinition, Object> getProperties()
	{
		return originalMaterial.getProperties();
	}

	/**
	 * Returns the plain Material builder, so it builds an undecorated material.
	 */
	public static Builder newBuilder()
	{
		return Material.newBuilder();
	}
}
