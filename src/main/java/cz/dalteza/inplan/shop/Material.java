package cz.dalteza.inplan.shop;

import com.google.common.base.Preconditions;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.property.PropertySupport;
import cz.dalteza.inplan.superplan.GeneralizedRequest;

import java.util.Map;

import javax.annotation.Nonnull;

/** <p>Every input or output of an action is some material or product. The material
 * has an unique name/symbol within plan context.</p>
 * 
 * <p>Planner also takes into account material horizon. This is the amount of
 * material planned now used only to produce demands till specified horizon.
 * Example: Material X has 100 units in stocks at present. Its horizon is set to
 * 6.6. Demand for material X from	sources at present is 50 and at 7.1 is 60. Then
 * this demand is added only if demand before horizon 6.6 ends up exceeding 100
 * units of material: 110 units > 100 units of material.</p>
 * 
 * <p>Material is classified by two attributes: consuming (cu) and constant (ct).
 * Consuming material is input and output. Input is used up production of actions,
 * output can be consumed by them (e.g. water for agregat). Constant material
 * is not consumed even if assigned as output or input of an action. Example: agent
 * needed to process action. </p>
 */
public class Material implements Propertized {
	public static final String DEFAULT_DESCRIPTION = "";
	public static final boolean DEFAULT_IS_CONSTANT = false;
	public static final boolean DEFAULT_IS_CONSUMED = true;
	public static final long DEFAULT_MATERIAL_HORIZON = GeneralizedRequest.UNSET_DATE;
	public static final double DEFAULT_MIN_BATCH = 0;
	public static final double DEFAULT_MAX_BATCH = -1d;
	public static final double DEFAULT_BATCH_STEP = 1;
	public static final double DEFAULT_SAFETY_STOCK = 0;
	public static final long DEFAULT_AGGREGATION_HORIZON = 0;

	/** Names must be unique over all product and material names. */
	private final String name;
	private final String description;
	private final long materialHorizon;
	private final boolean isConsumed;
	private final boolean isConstant;
	private final double minBatch;
	private final double maxBatch;
	private final double batchStep;
	private final double safetyStock;
	private final long aggregationHorizon;

	private final PropertySupport propertySupport;


	/** Construct new immutable material with given name. Other parameters are
	 * set to default values.
	 * @param name unique name
	 */
	public Material(final String name) {
		this(name, null, DEFAULT_MATERIAL_HORIZON);
	}

	/** Construct new immutable material with given name and description.
	 * Other parameters are set to default values.
	 * @param name unique name
	 * @param description human readable description of the material
	 */
	public Material(final String name, final String description) {
		this(name, description, DEFAULT_MATERIAL_HORIZON);
	}

	/** Construct new immutable material with given name, description, consumption and
	 * constant attributes. Other parameters are set to default values.
	 * @param name unique name
	 * @param description human readable description of the material
	 * @param isConsumed whether material is consumed by actions
	 * @param isConstant whether material is supposed to be constant
	 */
	public Material(final String name, final String description,
			final boolean isConsumed, final boolean isConstant) {
		this(name, description, DEFAULT_MATERIAL_HORIZON, isConsumed, isConstant);
	}

	/** Construct new immutable material with given name and material horizon.
	 * Other parameters are set to default values.
	 * @param name unique name
	 * @param materialHorizon the horizon; {@link #DEFAULT_MATERIAL_HORIZON} means infinity,
	 * formatted with {@link #formatHorizon()}.
	 */
	public Material(final String name, final long materialHorizon) {
		this(name, null, materialHorizon);
	}

	/** Construct new immutable material with given name, description, and horizon.
	 * Other parameters are set to default values.
	 * @param name unique name
	 * @param description human readable description of the material
	 * @param materialHorizon the horizon; {@link #DEFAULT_MATERIAL_HORIZON} means infinity,
	 * formatted with {@link #formatHorizon()}.
	 */
	public Material(final String name, final String description, final long materialHorizon) {
		// Same values as DEFAULT_IS_CONSUMED and DEFAULT_IS_CONSTANT.
		this(name, description, materialHorizon, true, false);
	}

	/** Construct new immutable material with given name, description, material
	 * horizon, consumption and constant attributes. Other parameters are set
	 * to default values.
	 * @param name unique name
	 * @param description human readable description of the material
	 * @param materialHorizon the horizon; {@link #DEFAULT_MATERIAL_HORIZON} means infinity
	 * @param isConsumed whether material is consumed by actions
	 * @param isConstant whether material is supposed to be constant
	 */
	public Material(final String name, final String description, final long materialHorizon,
			final boolean isConsumed, final boolean isConstant) {
		// Passes when GeneralizedRequest.isDateValid rejects the horizon or when the horizon is
		// nonnegative. Only a valid negative date fails.
		Preconditions.checkArgument(!GeneralizedRequest.isDateValid(materialHorizon) || materialHorizon>=0,
				"Material horizon must be nonnegative");
		this.name = name;
		this.description = (description != null ? description : DEFAULT_DESCRIPTION);
		this.materialHorizon = materialHorizon;
		this.isConsumed = isConsumed;
		this.isConstant = isConstant;
		this.propertySupport = new PropertySupport();
		// Constructors always use the default batch, safety stock and aggregation values; only the
		// builder can set them.
		this.minBatch = DEFAULT_MIN_BATCH;
		this.maxBatch = DEFAULT_MAX_BATCH;
		this.batchStep = DEFAULT_BATCH_STEP;
		this.safetyStock = DEFAULT_SAFETY_STOCK;
		this.aggregationHorizon = DEFAULT_AGGREGATION_HORIZON;
	}

	/** Get name (unique key for material) */
	public String getName() { return name; }
	/**
	 * The name doubles as the property id, so it must be unique across materials and products.
	 */
	@Nonnull @Override public String getId() { return name; }

	/** Get human-readable description of the material. */
	public String getDescription() { return description; }

	/** Whether material is supposed to be constant.
	 * @see #isConsumed() */ 
	public boolean isConstant() { return isConstant; }

	/** Whether material is supposed to be consumed.
	 * @see #isConstant() */ 
	public boolean isConsumed() { return isConsumed; }

	/** The material horizon (see class description). */
	public long getMaterialHorizon() { return materialHorizon; }
	
	/** Minimum batch of the material; zero means no minimum. */
	public double getMinBatch() { return minBatch; }
	
	/** Maximum amount of material which can be allocated as amount of one source
	 * with one material.
	 * A negative value means that there is no upper limit for an amount of material
	 * in one source. */
	public double getMaxBatch() { return maxBatch; }
	
	/** Granularity of the QTY amount of this material. */
	public double getBatchStep() { return batchStep; }
	
	/** Safety stock amount of this material. */
	public double getSafetyStock() { return safetyStock; }
	
	/** This is a temporal supply granularity.
	 * The supplier is signalled to supply needed amount of supply increased to the next
	 * multiple of the aggregation horizon from a time of the first unsatisfied demand. */
	public long getAggregationHorizon() { return aggregationHorizon; }

	protected String formatHorizon() {
		// Example: the default horizon prints "inf", and 120 prints "120".
		return getMaterialHorizon() == DEFAULT_MATERIAL_HORIZON ? "inf" : ""+getMaterialHorizon();
	}

	@Override
	public String toString() {
		// Example: a consumed, non-constant material with the default horizon prints
		// "<Material:water, horizon=inf, cu>".
		return "<Material:" +getName()+ ", horizon=" +formatHorizon()+ (isConstant ? ", ct" : "")+ (isConsumed ? ", cu" : "")+ ">";
	}

	@Override
	public void setProperties(Map<PropertyDefinition, String> properties, @Nonnull PropertyDefinitions definitions) {
		// getClass() passes the runtime class, so a subclass is handled as itself rather than as
		// Material.
		propertySupport.setProperties(getClass(), properties, definitions);
	}
	
	@Override
	public void resetProperties(@Nonnull Map<PropertyDefinition,Object> properties) {
		propertySupport.resetProperties(getClass(), properties);
	}
	
	@Override
	public void setProperty(@Nonnull PropertyDefinition pd, Object value) {
		propertySupport.setProperty(getClass(), pd, value);
	}

	@Override
	public Object getProperty(@Nonnull String name) {
		return propertySupport.getProperty(name);
	}

	@Override public Object getProperty(@Nonnull PropertyDefinition def) {
		return propertySupport.getProperty(getClass(), def);
	}
	
	@Override public @Nonnull Map<PropertyDefinition,Object> getProperties() {
		return propertySupport.getProperties();
	}
	
	/**
	 * No validation here; Builder.build() checks isValid() first. Properties are not carried over,
	 * because each instance gets a new PropertySupport.
	 */
	protected Material(Builder bob) {
		this.name = bob.name;
		this.description = bob.description;
		this.isConstant = bob.isConstant;
		this.isConsumed = bob.isConsumed;
		this.materialHorizon = bob.materialHorizon;
		this.minBatch = bob.minBatch;
		this.maxBatch = bob.maxBatch;
		this.batchStep = bob.batchStep;
		this.safetyStock = bob.safetyStock;
		this.aggregationHorizon = bob.aggregationHorizon;
		this.propertySupport = new PropertySupport();
	}
	
	/** Builder to construct {@link Material} instance. */
	public static class Builder {
		private String name;
		private String description;
		private boolean isConstant;
		private boolean isConsumed;
		private long materialHorizon;
		private double minBatch;
		private double maxBatch;
		private double batchStep;
		private double safetyStock;
		private long aggregationHorizon;

		/**
		 * Protected: obtain builders through newBuilder() or a subclass. reset() sets every field
		 * to its default and leaves name null.
		 */
		protected Builder() {
			reset();
		}
		
		public Material build() {
			Preconditions.checkState(isValid(), "Cannot create material "+name+" because it has invalid parameteres.");
			return new Material(this);
		}

		public boolean isValid() {
			// name has no usable default, so a fresh builder stays invalid until setName. maxBatch
			// 0 is rejected because a negative value means unlimited.
			return name!=null
					&& (materialHorizon>=0 || materialHorizon==DEFAULT_MATERIAL_HORIZON)
					&& minBatch >= 0  &&  maxBatch != 0  &&  batchStep > 0
					&& (aggregationHorizon >= 0  ||  aggregationHorizon==DEFAULT_MATERIAL_HORIZON);
		}
		
		public void reset() {
			name = null;
			description = Material.DEFAULT_DESCRIPTION;
			isConstant = Material.DEFAULT_IS_CONSTANT;
			isConsumed = Material.DEFAULT_IS_CONSUMED;
			materialHorizon = Material.DEFAULT_MATERIAL_HORIZON;
			minBatch = Material.DEFAULT_MIN_BATCH;
			maxBatch = Material.DEFAULT_MAX_BATCH;
			batchStep = Material.DEFAULT_BATCH_STEP;
			safetyStock = Material.DEFAULT_SAFETY_STOCK;
			aggregationHorizon = Material.DEFAULT_AGGREGATION_HORIZON;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public void setDescription(String description) {
			// null is replaced by DEFAULT_DESCRIPTION, so a built material never has a null
			// description.
			this.description = description==null ? Material.DEFAULT_DESCRIPTION : description;
		}

		public void setConstant(boolean isConstant) {
			this.isConstant = isConstant;
		}

		public void setConsumed(boolean isConsumed) {
			this.isConsumed = isConsumed;
		}

		public void setMaterialHorizon(long materialHorizon) {
			// A negative horizon means infinite: for example, -5 becomes DEFAULT_MATERIAL_HORIZON.
			this.materialHorizon = materialHorizon<0 ? Material.DEFAULT_MATERIAL_HORIZON : materialHorizon;
		}

		public void setMinBatch(double minBatch) {
			// Nonpositive input means no minimum.
			this.minBatch = minBatch <= 0 ? Material.DEFAULT_MIN_BATCH : minBatch;
		}

		public void setMaxBatch(double maxBatch) {
			// Nonpositive input means no upper limit, stored as -1.
			this.maxBatch = maxBatch <= 0 ? Material.DEFAULT_MAX_BATCH : maxBatch;
		}

		public void setBatchStep(double batchStep) {
			// Not normalized, so a zero or negative step fails isValid().
			this.batchStep = batchStep;
		}

		public void setSafetyStock(double safetyStock) {
			// Any value is kept; isValid() does not check it.
			this.safetyStock = safetyStock;
		}

		public void setAggregationHorizon(long aggregationHorizon) {
			// Negative input maps to the same sentinel as an infinite material horizon, which
			// isValid() accepts.
			this.aggregationHorizon = aggregationHorizon<0 ? Material.DEFAULT_MATERIAL_HORIZON : aggregationHorizon;
		}

		/**
		 * Copies every field but not properties, so a material rebuilt from it has none of the
		 * original's property values.
		 */
		public void setAll(Material m) {
			name = m.name;
			description = m.description;
			isConstant = m.isConstant;
			isConsumed = m.isConsumed;
			materialHorizon = m.materialHorizon;
			minBatch = m.minBatch;
			maxBatch = m.maxBatch;
			batchStep = m.batchStep;
			safetyStock = m.safetyStock;
			aggregationHorizon = m.aggregationHorizon;
		}
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}
}
