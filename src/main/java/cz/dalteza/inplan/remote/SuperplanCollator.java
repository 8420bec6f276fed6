/*
 * Compares two snapshots of planning data and sorts their entries into those found only in the
 * first, only in the second, and matched pairs that differ. compareGors matches order requests by
 * id with a nested scan and returns problems for unresolvable actiongrams, while compareMrs
 * matches material requests by id and runtime class through maps. Each compare method clears its
 * output lists first, then fills the two conflicting lists and the comment list in step, so index
 * i in all three describes one pair. areProductsSame compares product structure by walking
 * actiongrams, actions, BOMs and material quantities.
 */
package cz.dalteza.inplan.remote;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Bom;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest.State;
import cz.dalteza.inplan.util.Comparators;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.problems.Problem;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class SuperplanCollator
{
	/**
	 * Kinds of difference compareGors can report; the same values passed as consideredChangeTypes
	 * choose which checks run at all.
	 */
	public static enum GorChangeComment
	{
		DESCRIPTION,
		RELEASE_DATE,
		DUE_DATE,
		QTY,
		STATE,
		ACTIONGRAM,
		CUSTOM_PROPERTY,
		PRIORITY,
		PRODUCT,
		;
	}
	
	/**
	 * Kinds of difference compareMrs reports; at most one is recorded per pair, the first that
	 * applies in the order MATERIAL, QTY, TIME, PRIORITY, STATE.
	 */
	public enum MrChangeComment
	{
		MATERIAL,
		QTY,
		TIME,
		PRIORITY,
		STATE,
		;
	}

	private SuperplanCollator()
	{}
	
	/**
	 * Works on copies, so the caller's input lists are left unchanged, and a pair whose enabled
	 * checks find no difference appears in no output list. An id occurring twice in gors2 is
	 * matched only once; the spare copy ends up in gors2Exclusive.
	 */
	public static List<Problem> compareGors(
			List<GeneralizedOrderRequest> gors1,
			List<GeneralizedOrderRequest> gors2,
			/*out*/ List<GeneralizedOrderRequest> gors1Exclusive,
			/*out*/ List<GeneralizedOrderRequest> gors2Exclusive,
			/*out*/ List<GeneralizedOrderRequest> gors1Conflicting,
			/*out*/ List<GeneralizedOrderRequest> gors2Conflicting,
			/*out*/ List<List<GorChangeComment>> conflictingGorsComments,
			Set<GorChangeComment> consideredChangeTypes)
	{
		// Matched entries are removed from these copies, so whatever is left after the loop is
		// exactly the exclusive part of each side.
		gors1 = Lists.newArrayList(gors1); 
		gors2 = Lists.newArrayList(gors2);
		// VIRTUAL requests from the second list are dropped up front, and those from the first
		// list inside the main loop, so virtual requests never reach any output.
		Iterator<GeneralizedOrderRequest> gors2VirtualIt = gors2.iterator();
		while (gors2VirtualIt.hasNext())
		{
			if (gors2VirtualIt.next().getState() == State.VIRTUAL)
			{
				gors2VirtualIt.remove();
			}
		}
		gors1Exclusive.clear();
		gors2Exclusive.clear();
		gors1Conflicting.clear();
		gors2Conflicting.clear();
		conflictingGorsComments.clear();
		
		List<Problem> problems = Lists.newLinkedList();
		
		// Vyhledání shodných OR v seznamu
		ListIterator<GeneralizedOrderRequest> gors1It = gors1.listIterator();
		while (gors1It.hasNext())
		{
			GeneralizedOrderRequest gor1 = gors1It.next();
			State gor1State = gor1.getState();
			if (gor1State == State.VIRTUAL)
			{
				gors1It.remove();
				continue;
			}
			ListIterator<GeneralizedOrderRequest> gors2It = gors2.listIterator();
			while (gors2It.hasNext())
			{
				GeneralizedOrderRequest gor2 = gors2It.next();
				State gor2State = gor2.getState();
				// The id of gor2 is dereferenced here, so each request in gors2 needs a non-null
				// id.
				if (gor2.getId().equals(gor1.getId()))
				{
					// Našel jsem OR
					gors1It.remove();
					gors2It.remove();
					
					List<GorChangeComment> commentCollector = Lists.newArrayList();

					if (consideredChangeTypes.contains(GorChangeComment.STATE) && gor2State != gor1State)
					{
						// A move from WILL_BE_RELEASED to PLANNING is deliberately not counted as
						// a state change, while any other state difference is.
						if (!(gor1State == GeneralizedOrderRequest.State.WILL_BE_RELEASED && gor2State == GeneralizedOrderRequest.State.PLANNING))
						{
							commentCollector.add(GorChangeComment.STATE);
						}
					}	
					if (consideredChangeTypes.contains(GorChangeComment.RELEASE_DATE) && gor2.getReleaseDate() != gor1.getReleaseDate())
					{
						commentCollector.add(GorChangeComment.RELEASE_DATE);
					}
					if (consideredChangeTypes.contains(GorChangeComment.DUE_DATE) && gor2.getDueDate() != gor1.getDueDate())
					{
						commentCollector.add(GorChangeComment.DUE_DATE);
					}
					if (consideredChangeTypes.contains(GorChangeComment.QTY) && gor2.getRequestedQty() != gor1.getRequestedQty())
					{
						commentCollector.add(GorChangeComment.QTY);
					}
					// Two null descriptions count as equal, and null on exactly one side counts as
					// a change; for example null versus "A" and "A" versus null both add
					// DESCRIPTION.
					if (consideredChangeTypes.contains(GorChangeComment.DESCRIPTION) && (gor2.getDescription() == null && gor1.getDescription() != null || gor2.getDescription() != null && !gor2.getDescription().equals(gor1.getDescription())))
					{
						commentCollector.add(GorChangeComment.DESCRIPTION);
					}
					if (consideredChangeTypes.contains(GorChangeComment.PRIORITY) && gor2.getPriority() != gor1.getPriority())
					{
						commentCollector.add(GorChangeComment.PRIORITY);
					}

					// Produkt (a actiongram) – změna, kdy druhý produkt není stejný.
					if (consideredChangeTypes.contains(GorChangeComment.PRODUCT) && !gor2.getProduct().equals(gor1.getProduct()))
					{
						// If the new product has no actiongram named like gor2's selected
						// actiongram, a problem is recorded instead of a PRODUCT change, so the
						// pair is flagged only if another check also fires.
						if (gor2.hasSelectedActiongram() && gor2.getProduct().getActiongram(gor2.getSelectedActiongram().getName()) == null)
						{
							problems.add(Problem.createProblem2("03800", gor2, gor2.getProduct(), gor2.getSelectedActiongram()));
						}
						else
						{
							commentCollector.add(GorChangeComment.PRODUCT);
						}
					}
					// Checked only when gor2 has a selected actiongram; gor1 having one while gor2
					// has none is not reported.
					if (consideredChangeTypes.contains(GorChangeComment.ACTIONGRAM) && gor2.hasSelectedActiongram() && (!gor1.hasSelectedActiongram() || !gor2.getSelectedActiongram().getName().equals(gor1.getSelectedActiongram().getName())))
					{
						if (gor2.hasSelectedActiongram() && gor2.getProduct().getActiongram(gor2.getSelectedActiongram().getName()) == null)
						{
							problems.add(Problem.createProblem2("03800", gor2, gor2.getProduct(), gor2.getSelectedActiongram()));
						}
						else
						{
							commentCollector.add(GorChangeComment.ACTIONGRAM);
						}
					}
					
					// Custom vlastnosti
					if (consideredChangeTypes.contains(GorChangeComment.CUSTOM_PROPERTY) && gor1.getProperties().keySet().equals(gor2.getProperties().keySet()))
					{
						for (PropertyDefinition pd : gor1.getProperties().keySet())
						{
							Object prop1 = gor1.getProperty(pd);
							Object prop2 = gor2.getProperty(pd);
							if (prop1 == null && prop2 == null)
							{
								// Je to shodné, pokud jsou oba nulové
								continue;
							}
							if (prop1 != null && prop1.equals(prop2))
							{
								// Je to stejné, pokud se rovnají.
								continue;
							}
							// Jinak iterovaná vlastnost je nekompatibilní.
							commentCollector.add(GorChangeComment.CUSTOM_PROPERTY);
							// Stops at the first differing property, so CUSTOM_PROPERTY is added
							// at most once per pair.
							break;
						}
					}
					else if (consideredChangeTypes.contains(GorChangeComment.CUSTOM_PROPERTY))
					{
						commentCollector.add(GorChangeComment.CUSTOM_PROPERTY);
					}

					if (!commentCollector.isEmpty())
					{
						gors1Conflicting.add(gor1);
						gors2Conflicting.add(gor2);
						conflictingGorsComments.add(commentCollector);
					}
					
					// Only the first gors2 entry with a matching id is consumed; the outer
					// iterator has already moved on, so gor1 is not compared again.
					break;
				}
			}
		}
		
		gors1Exclusive.addAll(gors1);
		gors2Exclusive.addAll(gors2);
		
		return problems;
	}
	
	/**
	 * Two references to the same object, including two nulls, are equal at once; a single null
	 * argument throws NullPointerException on getName. Actiongrams are paired by name, so their
	 * order in the product does not matter.
	 */
	public static boolean areProductsSame(Product p1, Product p2)
	{
		if (p1 == p2)
		{
			return true;
		}
		
		if (!p1.getName().equals(p2.getName()))
		{
			return false;
		}
		if (p1.getActiongrams().size() != p2.getActiongrams().size())
		{
			return false;
		}
		
		for (Actiongram ag1 : p1.getActiongrams())
		{
			Actiongram ag2 = p2.getActiongram(ag1.getName());
			if (ag2 == null)
			{
				return false;
			}
			if (!areActiongramsSame(ag1, ag2))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private static boolean areActiongramsSame(Actiongram ag1, Actiongram ag2)
	{
		if (!ag1.getName().equals(ag2.getName()))
		{
			return false;
		}
		
		List<Action> acts1 = ag1.getActions();
		List<Action> acts2 = ag2.getActions();
		if (acts1.size() != acts2.size())
		{
			return false;
		}
		
		// Actions are paired by position, so the same actions in a different order make the
		// actiongrams differ.
		for (int i = 0; i < acts1.size(); ++i)
		{
			Action a1 = acts1.get(i);
			Action a2 = acts2.get(i);  // TODO Pořadí
			if (!areActionsSame(a1, a2))
			{
				return false;
			}
		}
		
		return true;
	}
	
	private static boolean areActionsSame(Action a1, Action a2)
	{
		if (!a1.getName().equals(a2.getName()))
		{
			return false;
		}
		if (!areBomsSame(a1.getBom(), a2.getBom()))
		{
			return false;
		}
		if (!Comparators.equals(a1.getCapabilityReq(), a2.getCapabilityReq()))
		{
			return false;
		}
		// Granularity uses an absolute tolerance of 1e-7; for example 0.5 and 0.50000005 are
		// treated as equal, 0.5 and 0.5000002 are not.
		if (Math.abs(a1.getGranularity() - a2.getGranularity()) > .0000001)
		{
			return false;
		}
		if (a1.getDivisibility() != a2.getDivisibility())
		{
			return false;
		}
		if (a1.getMaxTimeToPrepare() != a2.getMaxTimeToPrepare())
		{
			return false;
		}
		if (a1.getMinTimeToPrepare() != a2.getMinTimeToPrepare())
		{
			return false;
		}
		if (!areMatQtiesSame(a1.getProduces(), a2.getProduces()))
		{
			return false;
		}
		if (a1.getProductionTime() != a2.getProductionTime())
		{
			return false;
		}
		if (!a1.getRebuildType().equals(a2.getRebuildType()))
		{
			return false;
		}
		
		return true;
	}
	
	private static boolean areBomsSame(Bom bom1, Bom bom2)
	{
		if (!bom1.getName().equals(bom2.getName()))
		{
			return false;
		}
		// Copies the BOM's entries into lists so the positional material-quantity comparison can
		// be reused.
		if (!areMatQtiesSame(Lists.newArrayList(bom1), Lists.newArrayList(bom2)))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Entries are paired by index; materials match by name only and quantities within 1e-7, so
	 * reordered entries compare as different.
	 */
	private static boolean areMatQtiesSame(List<? extends MaterialQuantity> matQties1, List<? extends MaterialQuantity> matQties2)
	{
		if (matQties1.size() != matQties2.size())
		{
			return false;
		}
		
		for (int i = 0; i < matQties1.size(); ++i)
		{
			MaterialQuantity mq1 = matQties1.get(i);
			MaterialQuantity mq2 = matQties2.get(i);  // TODO Pořadí
			if (!mq1.getMaterial().getName().equals(mq2.getMaterial().getName()))
			{
				return false;
			}
			if (Math.abs(mq1.getQty() - mq2.getQty()) > .0000001)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Guava's uniqueIndex throws IllegalArgumentException if one input list holds two requests
	 * with the same id and class. Unlike compareGors, no state is filtered out and nothing is
	 * returned; results go only to the output lists.
	 */
	public static void compareMrs(
			List<MaterialRequest> mrs1,
			List<MaterialRequest> mrs2,
			/*out*/ List<MaterialRequest> mrs1Exclusive,
			/*out*/ List<MaterialRequest> mrs2Exclusive,
			/*out*/ List<MaterialRequest> mrs1Conflicting,
			/*out*/ List<MaterialRequest> mrs2Conflicting,
			/*out*/ List<List<MrChangeComment>> conflictingMrsComments)
	{
		mrs1Exclusive.clear();
		mrs2Exclusive.clear();
		mrs1Conflicting.clear();
		mrs2Conflicting.clear();
		conflictingMrsComments.clear();
		
		// The runtime class is part of the key, so a CustomerRequest and a SupplyRequest sharing
		// an id are not paired and each is reported as exclusive.
		Function<MaterialRequest, Tuple<String, Class<?>>> createKey = new Function<MaterialRequest, Tuple<String,Class<?>>>()
		{
			@Override
			public Tuple<String, Class<?>> apply(MaterialRequest input)
			{
				return Tuple.create(input.getId(), input.getClass());
			}
		};
		
		Map<Tuple<String, Class<?>>, MaterialRequest> mrs1Map = Maps.uniqueIndex(mrs1, createKey);
		Set<Tuple<String, Class<?>>> mrs1Keys = mrs1Map.keySet();
		Map<Tuple<String, Class<?>>, MaterialRequest> mrs2Map = Maps.uniqueIndex(mrs2, createKey);
		Set<Tuple<String, Class<?>>> mrs2Keys = mrs2Map.keySet();
		
		addFromMap(mrs1Exclusive, mrs1Map, Sets.difference(mrs1Keys, mrs2Keys));
		addFromMap(mrs2Exclusive, mrs2Map, Sets.difference(mrs2Keys, mrs1Keys));
		
		// Because both maps use the same key, mr1 and mr2 here always have the same runtime class,
		// which lets the casts below succeed.
		for (Tuple<String, Class<?>> key : Sets.intersection(mrs1Keys, mrs2Keys))
		{
			MaterialRequest mr1 = mrs1Map.get(key);
			MaterialRequest mr2 = mrs2Map.get(key);
			
			List<MrChangeComment> commentCollector = Lists.newArrayList();
			
			// Materials are compared by reference, not by name as in the product comparison.
			if (mr1.getMaterial() != mr2.getMaterial())
			{
				commentCollector.add(MrChangeComment.MATERIAL);
			}
			else if (!Comparators.equals(mr1.getQty(), mr2.getQty(), .0000001))
			{
				commentCollector.add(MrChangeComment.QTY);
			}
			else if (mr1.getTime() != mr2.getTime())
			{
				commentCollector.add(MrChangeComment.TIME);
			}
			else if (mr1 instanceof CustomerRequest && ((CustomerRequest) mr1).getPriority() != ((CustomerRequest) mr2).getPriority())
			{
				commentCollector.add(MrChangeComment.PRIORITY);
			}
			else if (mr2 instanceof SupplyRequest && ((SupplyRequest) mr1).getState() != ((SupplyRequest) mr2).getState())
			{
				commentCollector.add(MrChangeComment.STATE);
			}
			
			if (!commentCollector.isEmpty())
			{
				mrs1Conflicting.add(mr1);
				mrs2Conflicting.add(mr2);
				conflictingMrsComments.add(commentCollector);
			}
		}
	}

	/**
	 * Keys are taken from the map's own key set by the caller, so every lookup finds a request.
	 */
	private static void addFromMap(List<MaterialRequest> list, Map<Tuple<String, Class<?>>, MaterialRequest> map, Set<Tuple<String, Class<?>>> selectedKeys)
	{
		for (Tuple<String, Class<?>> key : selectedKeys)
		{
			list.add(map.get(key));
		}
	}
}
