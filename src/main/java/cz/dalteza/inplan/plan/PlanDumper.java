/*
 * Turns a plan into readable multi-line text. An instance keeps the plan and the shop
 * configuration read from it, and each dump method builds its text in a StringBuilder from them.
 * Workplace dumps print one line per activity, formatted by its concrete subclass. Store dumps
 * walk every StoreType and print each store activity through its own toString. The static methods
 * build a new dumper for each call and return that dumper's result.
 */
package cz.dalteza.inplan.plan;

import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.RebuildType;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import java.util.Date;

/**
 * Helper used for pretty dumping of plans and theirs sub-parts.
 *
 * <p>Handy for debugging purposes.</p>
 */
public class PlanDumper {

	private Plan plan;
	/**
	 * Set once from plan.getShopConf() in the public constructor; used to look up workplaces and
	 * materials by name.
	 */
	private ShopConfiguration configuration;

	/**
	 * Creates new instance of dumper.
	 * @param plan plan for which dumper instance should be constructed.
	 */
	public PlanDumper(Plan plan) {
		this.plan = plan;
		configuration = plan.getShopConf();
	}

	/**
	 * Leaves both fields null, so it only works with dumpWorkplaceSchedule, which reads neither
	 * field.
	 */
	private PlanDumper() {
		plan = null;
		configuration = null;
	}

	private void appendProperty(StringBuilder buf, String name, long value, int valPad) {
		appendProperty(buf, name, Long.toString(value), valPad);
	}
	
	private void appendProperty(StringBuilder buf, String name, double value, int valPad) {
		appendProperty(buf, name, Double.toString(value), valPad);
	}

	/**
	 * Writes " name=value" with the value right-aligned to valPad characters; for example "q" with
	 * "2.0" and valPad 6 gives pad 3 and " q=   2.0". A value longer than valPad is not cut,
	 * because pad is clamped to 0, and null prints as "(null)".
	 */
	private void appendProperty(StringBuilder buf, String name, String value, int valPad) {
		buf.append(' ');
		buf.append(name);
		buf.append('=');
		if (value == null)
			value = "(null)";
		int pad = Math.max(0, valPad - value.length());
		while (pad-- > 0) {
			buf.append(' ');
		}
		buf.append(value);
	}

	private void appendCommonActivityProps(StringBuilder buf, WorkplaceActivity wpa) {
		// The shared Activity flag picks either Date text in a 30-wide column or raw millisecond
		// values in a 10-wide column.
		if (Activity.convertDatesInToString) {
			appendProperty(buf, "start", new Date(wpa.getStart()).toString(), 30);
			appendProperty(buf, "end",   new Date(wpa.getEnd()  ).toString(), 30);
		} else {
			appendProperty(buf, "start", wpa.getStart(), 10);
			appendProperty(buf, "end",   wpa.getEnd(), 10);
		}
	}

	/**
	 * Dumps single workplace schedule and all the activities associated to
	 * the scheduler.
	 *
	 * @param wps workplace schedule to be dumped.
	 * @return pretty dump string.
	 */
	public String dumpWorkplaceSchedule(WorkplaceSchedule wps) {
		StringBuilder res = new StringBuilder();
		Workplace wp = wps.getWorkplace();
		res.append("Workplace ");
		res.append(wp.getName());
		res.append('\n');

		// The instanceof chain picks the label and fields for each activity; an activity that is
		// none of these four types still gets its newline, so it shows as an empty line.
		for (WorkplaceActivity wpa : wps.activities()) {
			if (wpa instanceof RebuildActivity) {
				RebuildActivity reb = (RebuildActivity) wpa;
				res.append("Rebuild");
				appendCommonActivityProps(res, wpa);
				// getTo returns the rebuild type's name, or null when no target is set, which
				// prints as "(null)".
				appendProperty(res, "to", reb.getTo(), 10);
			} else if (wpa instanceof ActionActivity) {
				ActionActivity aa = (ActionActivity) wpa;
				res.append("Action ");
				appendCommonActivityProps(res, wpa);
				appendProperty(res, "prod", aa.getAction().getProduct().getName(), 10);
				appendProperty(res, "actn", aa.getAction().getName(), 10);
				appendProperty(res, "q", aa.getQty(), 6);
				GeneralizedOrderRequest gor = aa.getNearestGor();
				// The order column is added only when the action has a nearest order request, so
				// lines can differ in width.
				if (gor != null) {
					appendProperty(res, "or", gor.getId(), 10);
				}
			} else if (wpa instanceof OfflineActivity) {
				res.append("Offline");
				appendCommonActivityProps(res, wpa);
			} else if (wpa instanceof CumulativeWorkplaceActivity) {
				res.append("CWA");
				appendCommonActivityProps(res, wpa);
				appendProperty(res, "fill", ((CumulativeWorkplaceActivity)wpa).getConsumption(), 6);
				// Each action inside a cumulative activity goes on its own tab-indented line under
				// the CWA line; its action is cast to CumulativeAction to read the rebuild and
				// cumulation types.
				for (ActionActivity aa : ((CumulativeWorkplaceActivity)wpa).getActionActivities()) {
					CumulativeAction ca = (CumulativeAction)aa.getAction(); 
					res.append("\n\t Action ");
					appendCommonActivityProps(res, aa);
					Product prod = ca.getProduct();
					// A cumulative action may have no product, and then the prod column is left
					// out.
					if (prod != null) {
						appendProperty(res, "prod", prod.getName(), 10);
					}
					appendProperty(res, "actn", aa.getAction().getName(), 10);
					appendProperty(res, "type", ca.getRebuildType(), 10);
					appendProperty(res, "cumType", ca.getCumulationType(), 10);
					appendProperty(res, "q", aa.getQty(), 6);
				}
			}
			res.append('\n');
		}

		return res.toString();
	}

	/**
	 * Dumps single workplace associated with this dumpers plan.
	 * @param wpName name of the workplace (defined by user).
	 * @return pretty dump string, or an error message if workplace with given
	 * 	name is not present within dumper plans shop configuration.
	 */
	public String dumpWorkplace(String wpName) {
		Workplace wp = configuration.getWorkplace(wpName);

		// Returns a message instead of calling getWorkplaceSchedule, which would throw
		// IllegalArgumentException for a workplace outside the plan.
		if (wp == null) {
			return "Invalid workplace name.";
		}

		return dumpWorkplaceSchedule(plan.getWorkplaceSchedule(wp));
	}
	
	/**
	 * Dumps all plan workplaces.
	 * @return pretty dump string.
	 */
	public String dumpPlan() {
		StringBuilder sb = new StringBuilder();

		// Goes through the configuration's workplaces, so every scheduled workplace is dumped,
		// each followed by a blank line.
		for (Workplace wp : configuration.getWorkplaces()) {
			sb.append(dumpWorkplace(wp.getName()));
			sb.append('\n');
		}

		return sb.toString();
	}
	
	private String dumpRebuildTypes() {
		StringBuilder sb = new StringBuilder();

		for (Workplace wp : configuration.getWorkplaces()) {
			sb.append("Workplace ");
			sb.append(wp.getName());
			sb.append('\n');
			for (RebuildType rebuildType : wp.getRebuildTypes()) {
				sb.append(rebuildType.getName());
				// Rebuild time is right-aligned to 8 characters after the type name.
				appendProperty(sb, "time", rebuildType.getTime(), 8);
				sb.append('\n');
			}
			sb.append('\n');
		}

		return sb.toString();
	}

	/**
	 * Dumps all stores of the plan.
	 * @return pretty dump string.
	 */
	public String dumpStores() {
		StringBuilder sb = new StringBuilder();

		sb.append("Store:\n");
		// Every StoreType is listed, even one with no activities, which shows just its header.
		for (StoreType st : StoreType.values()) {
			sb.append(' ');
			sb.append(st.toString());
			sb.append(":\n");
			for (StoreActivity sa : plan.getStoreSchedule(st).activities()) {
				sb.append("    ");
				sb.append(sa);
				sb.append('\n');
			}
			sb.append('\n');
		}

		sb.append('\n');
		return sb.toString();
	}

	/**
	 * Dumps single store of the plan.
	 * @param materialName material name.
	 * @return pretty dump string.
	 */
	public String dumpStores(String materialName) {
		StringBuilder sb = new StringBuilder();

		Material material = configuration.getMatprod(materialName);

		if (material != null) {
			sb.append("Store:\n");
			for (StoreType st : StoreType.values()) {
				sb.append(' ');
				sb.append(st.toString());
				sb.append(":\n");
				StoreSchedule ss = plan.getStoreSchedule(st);
				// Only asks for activities of a material the store holds; otherwise a placeholder
				// line is printed.
				if (ss.getMaterials().contains(material)) {
					for (StoreActivity sa : ss.getActivities(material)) {
						sb.append("    ");
						sb.append(sa);
						sb.append('\n');
					}
				} else {
					sb.append("    (Material not available in this store)");
				}
				sb.append('\n');
			}

			sb.append('\n');
		} else {
			sb.append("Unknown material ");
			sb.append(materialName);
			sb.append('\n');
		}
		return sb.toString();
	}


	/**
	 * Pretty dumps plan.
	 * @param plan plan to be dumped.
	 * @return pretty dump string.
	 */
	public static String dumpPlan(Plan plan) {
		return new PlanDumper(plan).dumpPlan();
	}

	public static String dumpWorkplace(Plan plan, String wpName) {
		return new PlanDumper(plan).dumpWorkplace(wpName);
	}

	public static String dumpWorkplace(WorkplaceSchedule wps) {
		// Uses the field-less constructor because only the schedule itself is needed.
		return new PlanDumper().dumpWorkplaceSchedule(wps);
	}

	public static String dumpStores(Plan plan) {
		return new PlanDumper(plan).dumpStores();
	}

	public static String dumpStores(Plan plan, String material) {
		return new PlanDumper(plan).dumpStores(material);
	}
	
	public static String dumpRebuildTypes(Plan plan) {
		return new PlanDumper(plan).dumpRebuildTypes();
	}

}
