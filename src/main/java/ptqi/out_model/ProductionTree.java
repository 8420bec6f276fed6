package ptqi.out_model;

import cz.dalteza.inplan.tab.ann.Datetime;

/**
 * Drzewo produkcji
 *
 */
public class ProductionTree
{
	/** Identyfikator zlecenia */
	public String	orderName;

	/** Produkt */
	public String	productName;

	/** Lista alternatywna */
	public String	alternative;

	/** Identyfikator operacji */
	public String	actionName;

	/** Ilosc */
	public double	qty;

	/** Wydzial */
	public String	workcenter;

	/** Poczatek brutto */
	@Datetime
	public long		startBrutto;

	/** Poczatek netto */
	@Datetime
	public long		startNetto;

	/** Koniec */
	@Datetime
	public long		end;

	/** Najwczesniejsza data startu */
	@Datetime
	public long		lps;

	/** Najpozniejsza data startu */
	@Datetime
	public long		lpe;

	/** Identyfikator wariantu produkcji */
	public String	mId;
}
