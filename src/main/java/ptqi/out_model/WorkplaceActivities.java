package ptqi.out_model;

import cz.dalteza.inplan.tab.ann.Datetime;

/**
 * One interval of activity on a workplace from start to end, grouped under workcenterName.
 */
public class WorkplaceActivities
{
	public String	workcenterName;

	public String	workplaceName;

	@Datetime
	public long		start;

	@Datetime
	public long		end;

	/** Charakter aktywnosci: OPERATION, PRESET, REGISTERED */
	public String	type;

	public String	orderName;

	/** Identyfikator operacji. Sklada sie z przyrostka 'oN' (np. 'o3' dla operacji no. 3) oraz pelnego identyfikatora zlecenia */
	public String	actionName;

	public String	mId;
}
