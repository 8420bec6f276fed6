package cz.dalteza.inplan.shop;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Konkretni vyrobek, ktery se vyraba v dane dilne. Lisi se od materialu tim,
 * ze je vyroben dilnou, zatimco material je obvykle nakoupen nebo nejaky jiny.
 */
public class Product extends Material {

	/**
	 * Actiongrams for making of this product. When set, there is at least one.
	 */
	private List<Actiongram> actiongrams;

	/**
	 * Creates product with a single actiongram.
	 *
	 * @param name Product name.
	 * @param actiongram Actiongram that can should be used for making of this
	 * product.
	 */
	public Product(String name, Actiongram actiongram) {
		super(name);
		if (actiongram == null) {
			throw new IllegalArgumentException("Actiongram must be defined for product " + name + ".");
		}
		// Arrays.asList gives a fixed-size list.
		this.actiongrams = Arrays.asList(actiongram);
	}

	/**
	 * Created product without actiongram. Caller must call method changeActiongrams()
	 * before calling method getActiongrams().
	 *
	 * @param name Product name.
	 */
	public Product(String name) {
		// This and the other constructors without an actiongram leave actiongrams null until
		// changeActiongrams is called.
		super(name);
	}

	public Product(String name, long materialHorizon) {
		super(name, materialHorizon);
	}

    public Product(String name, String description) {
        super(name, description);
    }

    public Product(String name, String description, long materialHorizon) {
        super(name, description, materialHorizon);
    }

    /**
	 * Change actiongrams of this Product.
	 *
	 * @param actiongrams List of actiongrams. It must not be empty and
	 * none of them must be null.
	 */
	public void changeActiongrams(List<Actiongram> actiongrams) {
		// An empty list throws IllegalStateException, and a null element throws
		// IllegalArgumentException.
		if (actiongrams.size() < 1) {
			throw new IllegalStateException("There must be at least one actiongram for product " + this.getName() + ".");
		}
		for (Actiongram ag : actiongrams) {
			if (ag == null) {
				throw new IllegalArgumentException("Actiongram must be defined for product " + this.getName() + ".");
			}
		}
		// The passed list is wrapped, not copied, so later changes by the caller show through.
		this.actiongrams = Collections.unmodifiableList(actiongrams);
	}


	/**
	 * Gets all actiongrams of this Product.
	 * You must call method {@link #changeActiongrams} first.
	 *
	 * @return List of actiongrams.
	 */
	public List<Actiongram> getActiongrams() {
		if (actiongrams == null) {
			throw new IllegalStateException("Actiongrams are not initialized yet.");
		}
		return actiongrams;
	}

	/**
	 * Gets selected actiongram.
	 *
	 * @param actiongramName Name of the actiongram.
	 * @return Actiongram with that name, or null.
	 */
	public Actiongram getActiongram (String actiongramName) {
		Actiongram res = null;
		for (Actiongram ag : getActiongrams()) {
			// The first actiongram with a matching name wins.
			if (ag.getName().equals(actiongramName)) {
				res = ag;
				break;
			}
		}
		return res;
	}

	/**
	 * Gets default actiongram.
	 */
	public Actiongram getDefaultActiongram () {
		// Reads the field directly. Before initialization this throws NullPointerException, not
		// the IllegalStateException of getActiongrams.
		return actiongrams.get(0);
	}

	/**
	 * Returns set of all materials used in all actiongrams for making of this product.
	 * Does NOT contain material produced by actions.
	 */
	public Set<Material> materials() {
		// Only direct BOM materials of this product's actions are included. Nested products are
		// not expanded.
		HashSet<Material> mats = new HashSet<Material>();
		collectMaterials(mats, this);
		return mats;
	}

	private void collectMaterials (Set<Material> mats, Product product) {
		for (Actiongram ag : product.getActiongrams()) {
			for (Action a : ag.getActions()) {
				mats.addAll(a.getBom().materials());
			}
		}
	}

	/**
	 * Collects into mats the passed Material and the Materials and Products
	 * used for or produced by making of it.
	 * Executed recursively.
	 */
	public static void collectMpRec(Material matprod, Set<Material> mats) {
		// A false result from add stops the descent, so each material is expanded at most once.
		// This also ends the walk on cyclic product structures.
		if (mats.add(matprod) && matprod instanceof Product) {
			Product product = (Product) matprod;
			for (Actiongram ag : product.getActiongrams()) {
				for (Action a : ag.getActions()) {
					for (Material m : a.getBom().materials()) {
						collectMpRec(m, mats);
					}
					mats.addAll(a.getBom().materials());
					for (MaterialQuantity pi : a.getProduces()) {
						collectMpRec(pi.getMaterial(), mats);
					}
				}
			}
		}
	}


	@Override
	public String toString() {
		return "<Product:" + getName() + ", horizon=" + formatHorizon() + ">";
	}

    private Product(Builder bob) {
        super(bob);
    }

    public static Builder newBuilder() {
        return new Builder();
    }


    public static class Builder extends Material.Builder {
        @Override
        public Product build() {
            return new Product(this);
        }
    }


	/**
	 * Returns minimal time needed to make specified quantity of this product,
	 * assuming ideal planning.
	 *
	 * @param qty quantity of product to make.
	 * @param relativeNow Time to use as base time. This time must be relative to calendar.
	 * @return Minimal time to make the product.
	 */
	public long getTimeToMake(double qty, long relativeNow) {
		long retVal = 0;
		// The result is the maximum over all actiongrams, not the minimum.
		for (Actiongram actgr: actiongrams) {
			long actgrTime = getTimeToMake(qty, relativeNow, actgr.getActions(), actgr.getActions().size() - 1);
			retVal = Math.max(retVal, actgrTime);
		}
		return retVal;
	}

	/**
	 * Walks backwards from the last action to index 0. Each action starts once its previous
	 * action, its product inputs and its purchased materials are all ready.
	 */
	private long getTimeToMake(double qty, long relativeNow, List<Action> actions, int actIdx) {
		if (actIdx < 0) {
			return 0;
		}
		Action a = actions.get(actIdx);
		Iterator<MaterialQuantity> it = a.getBom().iterator();
		long mqProdTime = 0;
		long mqMatTime = 0;
		while (it.hasNext()) {
			MaterialQuantity mq = it.next();
			Material m = mq.getMaterial();
			// q = quantity of material needed
			double q = mq.getQty() * qty * a.getQtyCoef();
			if (m instanceof Product) {
				mqProdTime = Math.max(mqProdTime, ((Product)m).getTimeToMake(q, relativeNow));
			} else {
				// For non-product materials only the horizon counts; the quantity is ignored.
				mqMatTime = Math.max(mqMatTime, m.getMaterialHorizon());
			}
		}
		long prevActTime = getTimeToMake(qty, relativeNow, actions, actIdx-1);

		// Waiting for material is critical.
		// We assume that material waiting has no influence for action preparation or what ever.
		mqMatTime = Math.max(0L, mqMatTime-relativeNow);

		long actionTime = 0;
		// Requirements are awaited in parallel, so their maximum is taken. Preparation and making
		// then follow in sequence.
		long actionReqsTime = Math.max(mqMatTime, Math.max(mqProdTime, prevActTime));
		actionTime += actionReqsTime;
		actionTime += a.getMinTimeToPrepare();
		actionTime += a.timeToMake(qty * a.getQtyCoef());

		return actionTime;
	}

}
