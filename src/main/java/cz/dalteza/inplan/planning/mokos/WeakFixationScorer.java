package cz.dalteza.inplan.planning.mokos;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.Tuple;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Processor} that sets the score for how well a current operation respects weak fixation
 * requests.
 * 
 * @see cz.dalteza.inplan.planning.mokos.Scheduler
 * @see LexicographicSelector
 * @see WorkplaceBasedScorer 
 */
public class WeakFixationScorer extends Processor
{
	private static final Logger log = LoggerFactory.getLogger(WeakFixationScorer.class);
	
	@VisibleForTesting
	static final String WF_MAP_KEY = "wfMap";
	
	public WeakFixationScorer()
	{
		
	}

	@Override
	public void setSuccessors(List<Processor> successors) 
	{
		super.setSuccessors(successors);
		// Exactly one successor is required, because process() always forwards to
		// getDefaultSuccessor().
		checkOneSuccessor();
	}

	@Override
	public void setScheduler(Scheduler scheduler) 
	{
		super.setScheduler(scheduler);
		// Weak fixations are parsed when the scheduler is assigned, since the superplan and the
		// operations come from it.
		parseJsonMaps(scheduler.getSuperplan(), scheduler.getOperations());
	}
	
	/**
	 * Parses JSON weak fixation strings into maps of form (workplace, fixation order).  
	 * <p>
	 * Only workplaces that exist and have the capability required by the operation's action are kept;
	 * all other capable workplaces are then excluded by setting their bound to {@link Long#MAX_VALUE}.
	 * <p>
	 * If no listed workplace is usable, the fixation order stored under the default key (empty string)
	 * is applied to all capable workplaces.
	 * <p>
	 * Parsed maps are stored as {@link Operation} properties.
	 */
	private void parseJsonMaps(Superplan superplan, Set<Operation> ops) 
	{
		ObjectMapper mapper = new ObjectMapper();
		TypeReference<Map<String,Integer>> wfMapType = new TypeReference<Map<String,Integer>> 
		() {};
		
		ShopConfiguration conf = superplan.getShopConf();
		PropertyDefinition wfPd = conf.getPropertyDefinition(GeneralizedActionRequest.class, "weakFix");
		if (wfPd == null) {
			log.warn("No weakFix property found for GARs.");
			return;
		}
		
		for (Operation op : ops) {
			String wf = (String) op.getGar().getProperty(wfPd);
			if (wf == null) {
				continue;
			}
			try {
				Map<String, Integer> wfMap = mapper.readValue(wf, wfMapType);
				String cap = op.getAction().getCapabilityReq();
				// Identity map: process() looks up the workplace instance of the planned activity,
				// so keys must be the instances from the shop configuration.
				Map<Workplace,Integer> res = Maps.newIdentityHashMap();
				for (Map.Entry<String,Integer> entry : wfMap.entrySet()) {
					Workplace wp = conf.getWorkplace(entry.getKey());
					// Unknown workplace names and workplaces lacking the required capability are
					// dropped without a warning.
					if (wp == null || !wp.hasCapability(cap)) {
						continue;
					} else {
						res.put(wp, entry.getValue());
					}
				}
				if (res.isEmpty()) {
					// No specific condition found, thus we have to find at least one default (to decide the
					// order).
					Integer fixOrder = wfMap.get("");
					if (fixOrder == null) {
						// No weak fixation applies; process() assigns the default score.
						continue;
					} else {
						// Probably wrong config, but anyway ...
						for (Workplace wp : conf.getWorkplaces(cap)) {
							res.put(wp, fixOrder);
						}
					}
				} else {
					// Exclude capable workplaces that are not listed in the weak fixation.
					for (Workplace wp : conf.getWorkplaces(cap)) 
						if (! res.containsKey(wp))
							op.getBounds().updateCompositeBound(this, wp, Long.MAX_VALUE);
				}
				op.setProperty(WF_MAP_KEY, res);
				
			} catch (Exception e) {
				// On a parse failure the operation gets no map, so process() scores all its
				// plannings Integer.MAX_VALUE.
				log.warn("Cannot parse weakFix property of {}", op.getGar());
			}
		}
	}
	
	@Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) 
	{
		for (Operation op : ops) {
			@SuppressWarnings("unchecked")
			Map<Workplace,Integer> wfMap = (Map<Workplace, Integer>) op.getProperty(WF_MAP_KEY);
			for (Operation.OperationPlanning planning : op.getPlannings()) {
				Integer score = null;
				
				if (wfMap != null) {
					// The score comes from the workplace of the first planned workplace activity
					// only.
					Workplace wp = Util.getFirstPlannedWa(planning).getWorkplace();
					score = wfMap.get(wp);
				}
				
				if (score == null) {
					// Operations without a map, and plannings on workplaces missing from it, get
					// the largest possible score.
					score = Integer.MAX_VALUE;
				}
				planning.setProperty("weak_fix_score", score);
			}
		
		}
		
		return Tuple.create(getDefaultSuccessor(), ops);
	}
}
