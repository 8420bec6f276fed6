package cz.dalteza.inplan.planning.mokos.conwip;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.plan.WpaDurationVisitor;
import cz.dalteza.inplan.planning.mokos.Operation;
import cz.dalteza.inplan.planning.mokos.Processor;
import cz.dalteza.inplan.planning.mokos.Scheduler;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.CapabilityIsland;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.GeneralizedRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.ChangeTrackingSet;
import cz.dalteza.inplan.util.Tuple;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conwip (Constant work in process) filter restricts number of GORs
 * simultaneously processed by normtime. GORs which are expected be processed within
 * fixed time horizon t are allowed in the processed pool (normtime * t / T => limit),
 * following GORs are put into a wait queue.
 */
public class ConwipFilter extends Processor {

    private static final Logger log = LoggerFactory.getLogger(ConwipFilter.class);

    public static final double DEFAULT_HORIZON_DAYS = 7;
    public static final double DEFAULT_ESTIMATION_HORIZON_DAYS = 90;
    public static final int DEFAULT_REJECTED_LIMIT = 1000;
    private static final boolean DEFAULT_LOGGING_ENABLED = false;

    /**
     * Name of property for GOR containing authorization date of the order.
     */
    public static final String AUTH_DATE_PROPERTY = "authorizationDate";
    /**
     * Name of property for GOR containing island which last blocked authorization
     * of the order.
     */
    public static final String AUTH_CONSTRAINT_PROPERTY = "authorizationConstraint";
    private static final boolean DEFAULT_REVERSE_GORS_ORDER = false;

    /**
     * Map of wrappers for GORs corresponding to operations included in the plan.
     */
	private Map<Operation,GorWrapper> opGors;
    private WipMonitor wipMonitor;
    private final Set<Operation> outOps;
    private final Set<Operation> outOpsView;

	private final SortedSet<GorWrapper> waitingGors;
	private final Set<GorWrapper> updatedGors;

    private double horizonDays = DEFAULT_HORIZON_DAYS;
    private double estimationHorizonDays = DEFAULT_ESTIMATION_HORIZON_DAYS;
    private int rejectedLimit = DEFAULT_REJECTED_LIMIT;
    private boolean loggingEnabled = DEFAULT_LOGGING_ENABLED;
    private String gorPriorityProperty;
    private boolean reverseGorsOrder = DEFAULT_REVERSE_GORS_ORDER;

    private boolean canSupplyMoreOps = false;
    private boolean shallSupplyMoreOps = false;

    /**
     * Long.MIN_VALUE means no bound has been recorded yet; getCurrentAuthorizationTime then falls
     * back to the fixation date.
     */
    private long lastMinBound = Long.MIN_VALUE;
	private int changesCnt;

	public ConwipFilter() {
		// Identity map, because several operations share one wrapper; setScheduler replaces it
		// with the built wrappers.
		opGors = Maps.newIdentityHashMap();
        outOps = Sets.newIdentityHashSet();
        outOpsView = Collections.unmodifiableSet(outOps);
        // Natural-order TreeSet: its iteration order decides which GORs are admitted first, and
        // wrappers comparing as 0 count as duplicates here.
        waitingGors = Sets.newTreeSet();
		updatedGors = Sets.newIdentityHashSet();
	}

    /**
     * Sets horizon of conwip filter.
     * Normally available normtime of workplace is scaled to this
     * horizon and used as limit of normtime accepted for allocation by Conwip.
     * @param horizonDays positive horizon in days.
     */
    public void setHorizonDays(double horizonDays) {
        // The bound is slightly above 0 rather than 0 itself, so tiny or zero values are rejected;
        // horizons scale the estimated normtime.
        Preconditions.checkArgument(horizonDays > 1e-7, "horizonDays must be greater than 0");
        this.horizonDays = horizonDays;
    }

    /**
     * Horizon for estimation of available normtime. This value in days is used to
     * search for all intervals bookable for production considering calendar shifts.
     * @param estimationHorizonDays positive estimation horizon in days.
     */
    public void setEstimationHorizonDays(double estimationHorizonDays) {
        // estimationHorizonDays is a divisor when normtime is scaled, so zero must be rejected.
        Preconditions.checkArgument(estimationHorizonDays > 1e-7, "estimationHorizonDays must be greater than 0");
        this.estimationHorizonDays = estimationHorizonDays;
    }

    /**
     * Defines how many waiting GORs can be rejected for lack of capacity in one pass
     * before the search for GORs to pass through stops.
     * @param rejectedLimit positive limit for rejected GORs.
     */
    public void setRejectedLimit(int rejectedLimit) {
        Preconditions.checkArgument(rejectedLimit > 0, "rejectedLimit must be greater than 0");
        this.rejectedLimit = rejectedLimit;
    }

    public void setGorPriorityProperty(String gorPriorityProperty) {
        this.gorPriorityProperty = gorPriorityProperty;
    }

    public void setReverseGorsOrder(boolean reverseGorsOrder) {
        this.reverseGorsOrder = reverseGorsOrder;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    @Override
    public void setScheduler(Scheduler scheduler) {
        super.setScheduler(scheduler);
        // WipMonitor reads loggingEnabled and both horizons now, so all setters must be called
        // before setScheduler.
        wipMonitor = new WipMonitor(scheduler.getSuperplan(), loggingEnabled);

        ShopConfiguration conf = scheduler.getSuperplan().getShopConf();
        Preconditions.checkNotNull(gorPriorityProperty, "gorPriorityProperty must be set in ConwipFilter");
        // A property defined in the shop configuration is compared through its definition;
        // otherwise the name is looked up as a bean getter on the GOR.
        PropertyDefinition pd = conf.getPropertyDefinition(GeneralizedOrderRequest.class, gorPriorityProperty);
        Comparator<GorWrapper> gorComparator;
        if (pd != null) {
            gorComparator = new GorComparatorWrapper(new GorPropertyComparator(pd));
        } else {
            gorComparator = new GorComparatorWrapper(new GorInternalPropertyComparator(gorPriorityProperty));
        }
        Ordering<GorWrapper> gorOrdering = Ordering.from(gorComparator);
        if (reverseGorsOrder) {
            gorOrdering = gorOrdering.reverse();
        }

        // Wrappers are built only after the ordering is complete, including the optional reversal.
        opGors = GorWrapper.buildWrappers(getScheduler().getOperations(), gorOrdering);
    }

    /**
     * After planning we store authorization dates into GORs and write out the conwip log.
     */
    @Override
    public void onPlanningFinished() {
        ShopConfiguration conf = getScheduler().getSuperplan().getShopConf();
        PropertyDefinition authDatePd = conf.getPropertyDefinition(
                GeneralizedOrderRequest.class,
                AUTH_DATE_PROPERTY);
        PropertyDefinition authConstraintPd = conf.getPropertyDefinition(
                GeneralizedOrderRequest.class,
                AUTH_CONSTRAINT_PROPERTY);

        Set<GorWrapper> allWrappers = Sets.newIdentityHashSet();
        // The identity set visits each GOR once even though many operations map to it.
        allWrappers.addAll(opGors.values());

        for (GorWrapper gw : allWrappers) {
            if (authDatePd != null) {
                Long auth = (Long) gw.getGor().getProperty(authDatePd);
                // The authorization date only ever moves later. The constraint is rewritten only
                // together with the date, and set to null when no island blocked this GOR.
                if (auth == null || auth < gw.getAuthorizationTime()) {
                    gw.getGor().setProperty(authDatePd, gw.getAuthorizationTime());
                    if (authConstraintPd != null) {
                        if (gw.getLastBlockingIsland() != null) {
                            gw.getGor().setProperty(authConstraintPd, gw.getLastBlockingIsland().getName());
                        } else{
                            gw.getGor().setProperty(authConstraintPd, null);
                        }
                    }
                }
            }

        }
        wipMonitor.finish();
    }

    @Override
	public Tuple<Processor, Set<Operation>> process(Set<Operation> ops) {
        /*
         * Removed GORs are taken from waitingGors or marked as updated when running.
         * Added GORs are marked as updated when running or put in the waitingGors.
         */
		if (ops instanceof ChangeTrackingSet) {
			@SuppressWarnings("unchecked")
			ChangeTrackingSet<Operation> cts = (ChangeTrackingSet<Operation>) ops;
			ChangeTrackingSet.Changes<Operation> changes = cts.getChanges();
			for (Operation remOp : changes.getRemoved()) {
				GorWrapper remGor = opGors.get(remOp);
				if (remGor.isRunning()) {
					updatedGors.add(remGor);
				} else {
					waitingGors.remove(remGor);
				}
                ++changesCnt;
			}
			for (Operation addOp : changes.getAdded()) {
				GorWrapper addGor = opGors.get(addOp);
				if (addGor.isRunning()) {
					updatedGors.add(addGor);
				} else {
					waitingGors.add(addGor);
				}
                ++changesCnt;
			}
		} else {
			// On a full replacement, the waiting queue is rebuilt from scratch. Running GORs stay
			// running.
			waitingGors.clear();
			for (Operation op : ops) {
				GorWrapper gor = opGors.get(op);
				if (gor.isRunning()) {
					updatedGors.add(gor);
				} else {
					waitingGors.add(gor);
				}
			}
            // This forces the allocation pass below, even when nothing else changed.
            changesCnt = 1; // Pretend one change happened (all added to waiting for conwip).
		}

        // With no change and no request for more operations, the admitted set cannot differ, so
        // the pass is skipped.
        if (changesCnt > 0 || shallSupplyMoreOps) {
            int rejectedCnt = 0;
            Iterator<GorWrapper> iter = waitingGors.iterator();
            // rejectedLimit counts GORs refused for capacity, not GORs visited; admitted GORs do
            // not count toward it.
            while (iter.hasNext() && rejectedCnt < rejectedLimit){
                GorWrapper gw = iter.next();
                // A pending request for more operations admits the first waiting GOR regardless of
                // capacity, so island normtime can go negative.
                if (wipMonitor.isCapacity(gw) || shallSupplyMoreOps) {
                    wipMonitor.allocateCapacity(gw);
                    gw.setRunning(true);

                    // Removal goes through the iterator, because the TreeSet is being iterated.
                    iter.remove();
                    updatedGors.add(gw);

                    if (shallSupplyMoreOps) {
                        // Scheduler actually required more operations in the result.
                        // Let's include just the first one (even it requires more capacity than Conwip levels).
                        // If it is not enough the scheduler requests over again.
                        log.debug("One more operation passed through even when its capacity requirements" +
                                " exceed Conwip levels.");
                        shallSupplyMoreOps = false;
                        break;
                    }
                } else {
                    ++rejectedCnt;
                }
            }
            // The flag survives the loop only when waitingGors had nothing to visit, since the
            // first visited GOR is always admitted under it.
            if (shallSupplyMoreOps) {
                // If nothing was included for shallSupplyMoreOps we seem to be finished.
                log.error("No additional operation found for inclusion in the results of Conwip filter. Ugh.");
                canSupplyMoreOps = false;
                getScheduler().stopPlanning();
            }

            for (GorWrapper gw : updatedGors) {
                // Operations of updated GORs are replaced by those still present in ops, so
                // removed operations drop out of outOps.
                outOps.removeAll(gw.getOperations());
                outOps.addAll(Sets.intersection(gw.getOperations(), ops));
            }
            updatedGors.clear();

            // canSupplyMoreOps is true whenever some input operation is still held back.
            canSupplyMoreOps = outOps.size() != ops.size(); //false if all ops passed through the filter
        }

        // Bounds are updated on every call, even when no allocation pass ran.
        updateBounds();

        changesCnt = 0;
		return Tuple.create(getDefaultSuccessor(), outOpsView);
	}

    /**
     * Calculates minimal time of bound among operations which are free to plan
     * and sets simple bounds to these operations if it is needed.
     */
    private void updateBounds() {
        long minBound = Long.MAX_VALUE;
        for (Operation op : outOps) {
            long opBound = op.getBound().getTime();
            if (opBound < minBound) {
                minBound = opBound;
            }
        }

        if (minBound < Long.MAX_VALUE) {
            // lastMinBound never decreases. Example: last 1000, new minimum 800 → every released
            // operation gets a simple bound of 1000, and lastMinBound stays 1000.
            if (minBound < lastMinBound) {
                for (Operation op : outOps) {
                    op.updateSimpleBound(this, lastMinBound);
                }
            } else {
                lastMinBound = minBound;
            }
        }
    }

    @Override
    public boolean onPlanningStopping() {
        // The next process call must admit at least one more GOR. Stopping is allowed only when
        // nothing is held back.
        shallSupplyMoreOps = true;
        return !canSupplyMoreOps;
    }

    /**
     * We remove planned operation together with other operations from the same LA from 'out' queue.
     * and release some capacity by the duration of planned (represented) GAR.
     *
     * @param op planned operation
     */
    @Override
	public void onOperationPlanned(Operation op) {
		// Also removes outgoing operations from the same LA
		outOps.removeAll(op.getLaOps());
		// Mark operation as finished
		GorWrapper gorWrapper = opGors.get(op);
		// Capacity is returned per finished GAR, not per GOR.
		GorWrapper.GarWrapper gaw = gorWrapper.markGarAsFinished(op);
		// We allow more work in WiP if GAR is finished
		wipMonitor.freeCapacity(gaw);

		++changesCnt;
        if (gorWrapper.isFinished()) {
            // A finished GOR must not be re-added to outOps by the next pass.
            updatedGors.remove(gorWrapper);
        }
	}

    /**
     * Returns fixation date of the superplan until some bound was recorded,
     * afterwards the last minimal bound.
     * @return current authorization time
     */
    private long getCurrentAuthorizationTime() {
        return lastMinBound == Long.MIN_VALUE ? getScheduler().getSuperplan().getFixationDate() : lastMinBound;
    }

    /**
     * Monitor that checks actual limits of work in process by capability
     * islands. Note that it isn't thread safe.
     */
    private class WipMonitor {
        /**
         * Normtime (available time multiplied by one unit resources)
         * in milliseconds remaining for current date.
         */
        private final ImmutableMap<CapabilityIsland,AtomicLong> normtimeAvailable;
        private final ConwipLog conwipLog;

        /**
         * This constructor builds normtime available variable and estimates available
         * normtime from schedules of workplaces within estimation horizon.
         *
         * @param superplan superplan used by Conwip filter
         * @param enableLogging boolean indicating whether logging of conwip events has to be performed
         */
        public WipMonitor(@Nonnull Superplan superplan, boolean enableLogging) {
            Preconditions.checkNotNull(superplan);

            ImmutableMap.Builder<CapabilityIsland,AtomicLong> ntaBob = ImmutableMap.builder();
            for(CapabilityIsland island : superplan.getShopConf().getIslands()) {
                ntaBob.put(island, new AtomicLong());
            }
            normtimeAvailable = ntaBob.build();

            estimateAvailableNormtime(superplan);
            // The log snapshots availability only after estimation, so it records the initial
            // normtime.
            conwipLog = enableLogging ? new ConwipLog(superplan.getFixationDate(), normtimeAvailable) : null;
        }

        private void estimateAvailableNormtime(Superplan superplan) {
            Preconditions.checkState(GeneralizedRequest.isDateValid(superplan.getFixationDate()));

            // Let's ask each workplace for time horizon of estimationHorizon.
            ShopConfiguration conf = superplan.getShopConf();
            for(Workplace wp : conf.getWorkplaces()) {
                long from = superplan.getFixationDate();
                // 8.64E07 milliseconds per day
                long to = Math.round(from + ConwipFilter.this.estimationHorizonDays * 8.64E07);
                long l = calculateAvailableTime(superplan.getPlan().getWorkplaceSchedule(wp), from, to);

                // l should be normalized to horizonDays.
                long availableWp = Math.round(ConwipFilter.this.horizonDays * l / ConwipFilter.this.estimationHorizonDays);

                CapabilityIsland island = conf.getIsland(wp);
                AtomicLong availableTotal = normtimeAvailable.get(island);
                availableTotal.addAndGet(availableWp);

                // Guaranty that availableTotal is at least one millisecond.
                availableTotal.compareAndSet(0L, 1L);
            }
        }

        private long calculateAvailableTime(WorkplaceSchedule workplaceSchedule, long from, long to) {
            WpaDurationVisitor.DurationsSummary times = WpaDurationVisitor.calculateDurations(
                    workplaceSchedule, from, to);

            // Bubble, action and rebuild times all count as available time.
            return times.getBubbleTime() + times.getActionTime() + times.getRebuildTime();
        }

        public boolean isCapacity(@Nonnull GorWrapper gorWrapper) {
            boolean res = true;
            for (CapabilityIsland island : gorWrapper.getCapabilityIslands()) {
                // Only a positive remainder is required, not the full request, so admission can
                // overdraw an island. Only the first blocking island is recorded.
                if (normtimeAvailable.get(island).get() <= 0) {
                    gorWrapper.setLastBlockingIsland(island);
                    logBlock(island);
                    res = false;
                    break;
                }
            }
            return res;
        }

        public void allocateCapacity(@Nonnull GorWrapper gorWrapper) {
            // The authorization time is taken at admission, from the last minimal bound or the
            // fixation date.
            gorWrapper.setAuthorizationTime(getCurrentAuthorizationTime());
            for (Map.Entry<CapabilityIsland, Long> entry : gorWrapper.getRequestedNormtimes()) {
                CapabilityIsland island = entry.getKey();
                long requestedNormtime = entry.getValue();

                normtimeAvailable.get(island).addAndGet(-requestedNormtime);
            }
            logAllocation(gorWrapper);
        }

        public void freeCapacity(@Nonnull GorWrapper.GarWrapper gaw) {
            CapabilityIsland island = gaw.getIsland();

            normtimeAvailable.get(island).addAndGet(gaw.getRequestedNormtime());
            logDeallocation(gaw);
        }

        private void logAllocation(@Nonnull GorWrapper gorw) {
            if (conwipLog != null) {
                long t = GeneralizedRequest.isDateValid(lastMinBound) ? lastMinBound : getScheduler().getSuperplan().getFixationDate();
                conwipLog.logAllocation(gorw, t);
            }
        }

        private void logDeallocation(@Nonnull GorWrapper.GarWrapper gaw) {
            if (conwipLog != null) {
                conwipLog.logDeallocation(gaw, lastMinBound);
            }
        }

        private void logBlock(CapabilityIsland island) {
            if (conwipLog != null) {
                conwipLog.logBlock(island);
            }
        }

        public void finish() {
            if (conwipLog != null) {
                conwipLog.write();
            }
        }
    }
}
