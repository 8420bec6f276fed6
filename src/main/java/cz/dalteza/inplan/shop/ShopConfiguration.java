package cz.dalteza.inplan.shop;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.property.Propertized;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.property.PropertyDefinitions;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.HopcroftKarp;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * <p>Struktura obchodu.</p>
 */
public class ShopConfiguration
	{
	/** Seznam všech materiálů. Mapování z názvu. */
	private final Map<String, Material> materials;
	/** Seznam všech výrobků. Mapování z názvu. */
	private final Map<String, Product> products;
	/** Seznam všech výrobků + materiálů mapovaný z názvu. */
	private final Map<String, Material> matprods;
	/** Pracoviště. */
	private final List<Workplace> workplaces;
	/** Definice vlastností podle třídy entit. */
	private final Map<Class<? extends Propertized>, PropertyDefinitions> propdefs;

	/** Pro každou schopnost seznam pracovišť, která ji mají. */
	private final ListMultimap<String, Workplace> capabilityMap;

	/** Ostrovy schopností. */
	private final CapabilityIslands capabilityIslands;

	/**
	 * Konstruktor.
	 *
	 * @param workplaces pracoviště
	 * @param matprods seznam materiálů a produktů
	 * @param propdefs definice property
	 */
	public ShopConfiguration(List<Workplace> workplaces, List<Material> matprods,
							 Map<Class<? extends Propertized>, PropertyDefinitions> propdefs)
		{
		this.workplaces = Collections.unmodifiableList(workplaces);
		// Guava's uniqueIndex throws IllegalArgumentException on a repeated name, so a material
		// and a product may not share a name either.
		this.matprods = Maps.uniqueIndex(matprods, Material::getName);
		// Capacity is only a guess that the input is split roughly half and half; the lists grow
		// as needed.
		List<Material> materials = Lists.newArrayListWithCapacity(matprods.size() / 2);
		List<Product> products = Lists.newArrayListWithCapacity(matprods.size() / 2);
		ShopConfiguration.filterMatprods(matprods, materials, products);
		this.materials = Maps.uniqueIndex(materials, Material::getName);
		this.products = Maps.uniqueIndex(products, Material::getName);
		this.propdefs = propdefs;
		capabilityMap = MultimapBuilder.hashKeys().arrayListValues().build();
		// The capability map must be filled before the consistency checks, because both look up
		// workplaces by capability.
		buildCapMap();

		// Kontroly konzistence.
		checkJoinedActions();
		checkRebuildMapping();

		// Runs last and receives this, so every other field is already populated when the islands
		// are built.
		capabilityIslands = CapabilityIslands.build(this);
		}

	/**
	 * Check correct rebuild type mapping.
	 */
	private void checkRebuildMapping()
		{
		// Every workplace offering an action's capability must define that action's rebuild type.
		// getMaxRebuildTime(Action) relies on this to avoid a null. An action whose capability no
		// workplace has passes this check, because its loop is empty.
		for (Product p : products.values())
            for (Actiongram ag : p.getActiongrams())
                for (Action a : ag.getActions())
					{
					for (Workplace wp : getWorkplaces(a.getCapabilityReq()))
						{
						// Fails with a NullPointerException that carries the message below.
						Preconditions.checkNotNull(wp.getRebuildType(a.getRebuildType()),
								"Invalid capreb mapping. %s.%s.%s@%s requests rt %s over cap %s",
								p.getName(), ag.getName(), a.getName(), wp.getName(), a.getRebuildType(), a.getCapabilityReq());
						}
					}
		}

	/**
	 * Postavit mapu schopností na pracoviště.
	 */
	private void buildCapMap()
		{
		for (Workplace wp : workplaces)
            for (String cap : wp.getCapabilities())
                capabilityMap.put(cap, wp);
		}

	/**
	 * Kontrola slučovaných akcí všech produktů.
	 */
	private void checkJoinedActions()
		{
		for (Product p : products.values())
            for (Actiongram ag : p.getActiongrams())
				checkJoinedActions(p, ag);
		}

	/**
	 * Kontrola slučovaných akcí jako párovací problém - dostane každá akce skupiny jiné pracoviště?
	 *
	 * @param p product
	 * @param ag actiongram
	 */
	private void checkJoinedActions(Product p, Actiongram ag)
		{
		// A joined group is a run of actions flagged joinedWithFollowing plus the first unflagged
		// action after it. Flags [F,T,T,F,T,F] give groups at indices 1..3 and 4..5.
		List<Action> actngram = ag.getActions();
		final int n = actngram.size();

		// A flagged last action would start a group that nothing closes. Rejecting it guarantees
		// that the loop below closes every group.
		if (n > 0 && actngram.get(n - 1).isJoinedWithFollowing())
			throw new IllegalArgumentException(String.format("Last action of %s %s cannot be joined.", p, ag));

		int start = -1;
        for (int i = 0; i < n; i++)
			{
			if (start == -1 && actngram.get(i).isJoinedWithFollowing())
				{
				start = i;
				}
			else if (start >= 0 && !actngram.get(i).isJoinedWithFollowing())
				{
				// subList is a view, and it includes the closing action at index i.
				List<Action> group = actngram.subList(start, i + 1);
				// maximální párování akcí skupiny na pracoviště
				HopcroftKarp<String, Workplace> hk = HopcroftKarp.create();
				for (Action a : group)
					for (Workplace wp : getWorkplaces(a.getCapabilityReq()))
                        hk.addEdge(a.getName(), wp);

				// Each action of the group needs its own workplace, so the maximum matching must
				// cover the whole group. An action whose capability no workplace has always fails
				// here.
				if (hk.run() != group.size())
					{
					StringBuilder sb;
					sb = new StringBuilder();
					sb.append("Joined actions");
					for (Action a : group)
						sb.append(' ').append(a.getName());
					sb.append(" of ");
					sb.append(p.getName());
					sb.append(' ');
					sb.append(ag.getName());
					sb.append(" have resource conflict.");
					throw new IllegalArgumentException(sb.toString());
					}
				// Reset so the next flagged action starts a new group.
				start = -1;
				}
			}
		}

	/**
	 * Vrátit seznam (bez produktů, čisté materiály).
	 */
	public Collection<Material> getMaterials()
		{
		return materials.values();
		}

	/**
	 * Vrátit seznam (bez materiálů, čisté produkty).
	 */
	public Collection<Product> getProducts()
		{
		return products.values();
		}

	/**
	 * Vrátit seznam materiálů i produktů.
	 */
	public Collection<Material> getMatprods()
		{
		return matprods.values();
		}

	/**
	 * Vrátit materiál.
	 *
	 * @param name název materiálu
	 * @return nalezený materiál nebo null
	 */
	public Material getMaterial(String name)
		{
		return materials.get(name);
		}

	/**
	 * Vrátit materiál nebo produkt.
	 *
	 * @param name název materiálu
	 * @return nalezený materiál nebo null
	 */
	public Material getMatprod(String name)
		{
		return matprods.get(name);
		}

	/**
	 * Vrátit produkt.
	 *
	 * @param name název produktu
	 * @return nalezený produkt nebo null
	 */
	public Product getProduct(String name)
		{
		return products.get(name);
		}

	/**
	 * Vrátit workplaces.
	 *
	 * @return workplaces pro konfiguraci
	 */
	public List<Workplace> getWorkplaces()
		{
		return workplaces;
		}

	/**
	 * Vrátit workplaces určité schopnosti. Taky je možné toto používat pro zjištění existence dané schopnosti ve shopu.
	 *
	 * @param capability schopnost
	 * @return workplaces pro konfiguraci
	 */
	public List<Workplace> getWorkplaces(String capability)
		{
		// Never null. An unknown capability yields an empty list, which is why this also tests
		// whether a capability exists.
		return Collections.unmodifiableList(capabilityMap.get(capability));
		}

	/**
	 * Vrátit pracoviště podle jména.
	 *
	 * @param name jméno pracoviště
	 * @return nalezené pracoviště nebo null
	 */
	public Workplace getWorkplace(String name)
		{
		// Linear scan matching names by equals; returns null when nothing matches.
		for (Workplace wp: workplaces)
			{
			if (wp.getName().equals(name))
				return wp;
			}
		return null;
		}

	/** Vrátit typy rebuildů všech pracovišť. */
	public Collection<RebuildType> getRebuildTypes()
		{
		// Identity set: the same instance shared by several workplaces appears once, while
		// distinct but equal instances are all kept. A new mutable set is returned on each call.
		Set<RebuildType> res = Sets.newIdentityHashSet();
        for (Workplace wp : workplaces)
            res.addAll(wp.getRebuildTypes());
		return res;
		}

	/**
	 * Rozdělit mixed na materiály a produkty.
	 *
	 * @param mixed vstup
	 * @param mats výstup materiálů
	 * @param prods výstup produktů
	 */
	private static void filterMatprods(List<Material> mixed, List<Material> mats, List<Product> prods)
		{
		if (!mats.isEmpty() || !prods.isEmpty())
			throw new IllegalArgumentException("The passed lists of materials and products have to be empty");
		for (Material matprod: mixed)
			{
			// A Product is also a Material, so it must be tested first or it would land among the
			// plain materials. Input order is kept in both lists.
			if (matprod instanceof Product)
				prods.add((Product) matprod);
			else
				mats.add(matprod);
			}
		}

	/**
	 * Vrátit popis definic vlastností pro danou třídu entit.
	 *
	 * @param effectivity třída pro které jsou property definovány
	 * @return definice nebo null
	 */
	public PropertyDefinitions getPropertyDefinitionsInfoFor(Class<? extends Propertized> effectivity)
		{
		return propdefs.get(effectivity);
		}

	/**
	 * Vrátit immutableCopy propdefs.
	 *
	 * @return propdefs
	 */
	public Map<Class<? extends Propertized>, PropertyDefinitions> getPropdefs()
		{
		// The result is a fresh immutable copy, so changes to it cannot reach this configuration.
		return ImmutableMap.copyOf(propdefs);
		}

	/**
	 * Vrátit definice vlastností pro danou třídu entit.
	 *
	 * @param effectivity třída pro které jsou property definovány
	 * @return definice vlastností
	 */
	public Collection<PropertyDefinition> getPropertyDefinitionsFor(Class<? extends Propertized> effectivity)
		{
		// Unlike getPropertyDefinitionsInfoFor, this throws NullPointerException when the class
		// has no definitions.
		return propdefs.get(effectivity).getPropertyDefinitions();
		}

	/**
	 * Vrátit definice vlastností pro všechny třídy entit.
	 * @return definice vlastností
	 */
	public Collection<PropertyDefinition> getPropertyDefinitions()
		{
		// A new list on each call; definitions from all classes are concatenated without removing
		// duplicates.
		Collection<PropertyDefinition> pds = Lists.newArrayList();
        for (PropertyDefinitions propertyDefinitions : propdefs.values())
            pds.addAll(propertyDefinitions.getPropertyDefinitions());
		return pds;
		}

	/**
	 * Vrátit definici vlastnosti jako objekt reprezentující konkrétní vlastnost pro daný effectivity.
	 *
	 * @param effectivity třída pro které jsou property definovány
	 * @param name jméno definice
	 * @return nalezená definice nebo null
	 */
	public PropertyDefinition getPropertyDefinition(Class<? extends Propertized> effectivity, String name)
		{
		if (!propdefs.containsKey(effectivity))
			return null;
		PropertyDefinition res = null;
        for (PropertyDefinition pd : propdefs.get(effectivity).getPropertyDefinitions())
            if (pd.getName().equals(name))
				{
				res = pd;
				break;
				}
		return res;
		}

	/**
	 * A je produkt semiproduktem?<br />
	 * Prochází BOMy všech akcí všech produktů, takže ji nevolejte ve smyčce.
	 *
	 * @param suspect potenciální semiproduct
	 * @return true, pokud je materiál použit v jiném produktu
	 */
	public boolean isSemiproduct(Product suspect)
		{
        // Compares by identity. The cost grows with products × actions × ingredients.
        for (Product prod : products.values())
            for (Actiongram actgr : prod.getActiongrams())
                for (Action act : actgr.getActions())
                    for (MaterialQuantity mq : act.getBom().ingredients())
                        if (suspect == mq.getMaterial())
							return true;
		return false;
		}

	/**
	 * Nejdelší čas přestavby pracoviště.
	 *
	 * @param workplace workplace
	 * @return rebuild time
	 */
	public long getMaxRebuildTime(Workplace workplace)
		{
		// List.contains uses equals, and Workplace does not override it, so the argument must be
		// one of this configuration's own instances.
		Preconditions.checkArgument(workplaces.contains(workplace));
		return workplace.getMaxRebuildTime();
		}

	/**
	 * Nejdelší čas přestavby akce přes všechna pracoviště s požadovanou schopností.
	 *
	 * @param action akce
	 * @return rebuild time
	 */
	public long getMaxRebuildTime(Action action)
		{
		// Yields 0 when no workplace has the capability, and also when every time is negative.
		long maxTime = 0;
		for (Workplace wp: getWorkplaces(action.getCapabilityReq()))
			{
			long time = wp.getRebuildType(action.getRebuildType()).getTime();
			if (time > maxTime)
				maxTime = time;
			}
		return maxTime;
		}

	//
	// Topological sort

	/** Produkty topologicky setříděné, při cyklu výjimka. */
	public List<Product> getSortedProducts()
		{
		// Recomputed on each call; throws IllegalStateException on a cycle.
		return ShopConfiguration.topoSortProductsCheck(products.values());
		}

	/**
	 * Topologicky setřídit seznam výrobků bez vnějších hran.
	 *
	 * @param prods seznam produktů
	 * @return setříděný seznam produktů a množina produktů, které zůstaly v cyklech
	 */
	public static Tuple<List<Product>, Set<Product>> topoSortProducts(Collection<Product> prods)
		{
		return ShopConfiguration.topoSortProducts(prods, Collections.<Tuple<Product, Product>>emptyList());
		}

	/**
	 * Topologicky setřídit seznam výrobků.
	 *
	 * @param prods seznam produktů
	 * @param edges vnější hrany, {@code first} se vykoná dříve než {@code second}.
	 * @return setříděný seznam produktů a množina produktů, které zůstaly v cyklech
	 */
	public static Tuple<List<Product>, Set<Product>> topoSortProducts(Collection<Product> prods,
																	  Collection<Tuple<Product, Product>> edges)
        {
        // nova definice uzlu
        class ProdNode implements Comparable<ProdNode>
            {
                /** produkt */
            public final Product product;
                /** seznam uzlu jsouci "ve vychozim smeru" */
            private final List<ProdNode> succs;
                /** pocet jeste nezpracovanych predchudcu */
            private int predCnt;
                /** topologicka uroven */
            public int level;

            /**
             * A source node keeps level 0.
             */
            private ProdNode(Product p)
                {
                succs = Lists.newLinkedList();
                product = p;
                }

            /** Pro Priority Queue seřadit podle levelu a pokud ten je stejný tak podle jména. */
            @Override
            public int compareTo(@Nonnull ProdNode o)
                {
                // Lower level first, then name, so the output order is deterministic. A level is
                // the length of the longest chain of ingredient products leading to the product.
                int res = Comparators.compare(level, o.level);
                if (res == 0)
                    res = product.getName().compareTo(o.product.getName());
                return res;
                }

            @Override
            public String toString()
                {
                return MoreObjects.toStringHelper(this).add("level", level).add("product", product).add("predCnt", predCnt).toString();
                }
            }

        // inicializuju informace
        final Map<Product, ProdNode> nodes = Maps.newIdentityHashMap();// indexovano podle identity
        // Keyed by identity, so products with equal names or an equals override stay separate
        // nodes.
        for (Product p : prods)
            {
            final ProdNode node = new ProdNode(p);
            nodes.put(p, node);
            }

        // hrany z materialu, ktere jsou produkty
        for (final ProdNode pn : nodes.values())
            for (final Material m : pn.product.materials())
                if (m instanceof Product)
                    {
                    // An edge runs from an ingredient product to the product that consumes it, so
                    // the ingredient is ordered first.
                    final ProdNode mpd = nodes.get(m);
                    Preconditions.checkNotNull(mpd,
							 "Incomplete set of products passed into topological sort. %s references non-existing %s.",
                            pn.product.getName(), m.getName());
                    mpd.succs.add(pn);
                    ++pn.predCnt;
                    }

        // a additional edges
        for (Tuple<Product, Product> edge: edges)
            {
            ProdNode pn = nodes.get(edge.getSecond());
            ProdNode mpd = nodes.get(edge.getFirst());
            final String msg = "Additional edge product %s is not in the prods collection.";
            Preconditions.checkNotNull(pn, msg, edge.getSecond());
            Preconditions.checkNotNull(mpd, msg, edge.getFirst());
            // The same direction as ingredient edges: first must come before second.
            mpd.succs.add(pn);
            ++pn.predCnt;
            }

        // uzly bez predchudcu pridam do haldy a odeberu z mapy
        Queue<ProdNode> noPreds = Queues.newPriorityQueue();
        for (final ProdNode pn : nodes.values())
            if (pn.predCnt == 0)
                noPreds.add(pn);
        // Sources are removed from the map in a second loop, because removing them while iterating
        // the map's values would throw ConcurrentModificationException.
        for (final ProdNode pn : noPreds)
            nodes.remove(pn.product);

        // postupne odebirani uzlu bez predchudcu; co zbyde v mape, je v cyklu
        List<Product> res = Lists.newArrayListWithCapacity(prods.size());
        // New nodes get the popped level + 1, so levels come out of the queue in non-decreasing
        // order. The last predecessor released therefore has the highest level. Example: A is a
        // source at level 0, B uses A and gets level 1, C uses A and B. After A is popped C has 1
        // predecessor left, and after B it has 0, so C gets level 1 + 1 = 2.
        while (!noPreds.isEmpty())
            {
            final ProdNode first = noPreds.remove();
            res.add(first.product);
            for (final ProdNode pn : first.succs)
                {
                --pn.predCnt;
                if (pn.predCnt == 0)
                    {
                    pn.level = first.level + 1;
                    noPreds.add(pn);
                    nodes.remove(pn.product);
                    }
                }
            }
        // The remaining keys are products that never reached zero predecessors: those on a cycle
        // or downstream of one. The set is a view of the map's key set.
        return Tuple.create(res, nodes.keySet());
        }

	/** The same, but a cycle causes an exception. */
	public static List<Product> topoSortProductsCheck(Collection<Product> prods)
		{
		Tuple<List<Product>, Set<Product>> p = ShopConfiguration.topoSortProducts(prods, Collections.<Tuple<Product, Product>>emptyList());
		Preconditions.checkState(p.getSecond().isEmpty(), "Cycle detected.");
		return p.getFirst();
		}

	public CapabilityIsland getIsland(String capability)
		{
		return capabilityIslands.getIsland(capability);
		}

	public CapabilityIsland getIsland(Workplace workplace)
		{
		return capabilityIslands.getIsland(workplace);
		}
	public List<CapabilityIsland> getIslands()
        {
        return capabilityIslands.getIslands();
        }
	}
