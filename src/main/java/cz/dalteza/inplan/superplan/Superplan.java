package cz.dalteza.inplan.superplan;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.mrp.SupplyRequest;
import cz.dalteza.inplan.plan.ActionActivity;
import cz.dalteza.inplan.plan.Activity;
import cz.dalteza.inplan.plan.CumulativeWorkplaceActivity;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.Plan;
import cz.dalteza.inplan.plan.RebuildActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraph;
import cz.dalteza.inplan.sdgraph.StoreDependencyGraphBuilder;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.CumulativeAction;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.ExternalStoreActivity;
import cz.dalteza.inplan.store.MaterialRequest;
import cz.dalteza.inplan.store.StoreActivity;
import cz.dalteza.inplan.store.StoreType;
import cz.dalteza.inplan.util.Collections3;
import cz.dalteza.inplan.util.TimeSpan;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class holding a {@link Plan} and it's {@link GeneralizedOrderRequest}s.
 * This structure is sometimes called ProductionTree.
 * It contains all requests and activities which represent a planning option.
 *
 */
public class Superplan implements ProductionTreeNode {

    /** Plan which is hold by this superplan. */
    private final Plan plan;

    /** GOR list of this superplan. */
    private List<GeneralizedOrderRequest> gors;

    /** A list of customer requests which can be planned along with the GORs. */
    private List<CustomerRequest> customerReqs;

    /** A list of supply requests which can be planned along with the GORs. */
    private List<SupplyRequest> supplyReqs;

    /** Map of GOR id to the GOR. */
    private Map<String,GeneralizedOrderRequest> gorIdMap;
    /** Map of SR id to the SR. */
    private Map<String,SupplyRequest> supReqIdMap;
    /** Map of CR id to the CR. */
    private Map<String,CustomerRequest> custReqIdMap;

    /** Date of fixation. */
    private long fixationDate = GeneralizedRequest.UNSET_DATE;
    
    /** Date to which external materials are initialized. */
    private long stockInitDate = GeneralizedRequest.UNSET_DATE;
    
    /** Revision of this superplan. */
    private long revision = 0;
    
    /** StoreDependencyGraph, calculated as necessary. */
    private StoreDependencyGraph sdg;
    /** Lock to make the SD Graph construction safe. */
    private final Lock sdGraphLock = new ReentrantLock();

    public Superplan(ShopConfiguration config) {
        // The plan is created once here and kept for the superplan's whole life; GORs, CRs and SRs
        // are bound to it when added.
        plan = new Plan(config);
        gors = Lists.newArrayList();
        customerReqs = Lists.newArrayList();
        supplyReqs = Lists.newArrayList();
        gorIdMap = Maps.newHashMap();
        supReqIdMap = Maps.newHashMap();
        custReqIdMap = Maps.newHashMap();
    }

    @Override
    public void unsafeAddChild(ProductionTreeNode child) {
        // Only GORs can be direct children of a superplan; any other node type is rejected.
        if (child instanceof GeneralizedOrderRequest)
            unsafeAddGor((GeneralizedOrderRequest) child);
        else
            throw new UnsupportedOperationException("Invalid type of PTN passed: " + child.getClass());
    }
    
    public void unsafeAddGor(GeneralizedOrderRequest req) {
        // The duplicate check runs before any mutation, so a rejected GOR is left with its old
        // plan and parent, and the superplan is unchanged.
        Preconditions.checkArgument(!gorIdMap.containsKey(req.getId()),
                "Superplan already contains GOR with id %s", req.getId());
        // The plan is set before the GOR becomes reachable through the list or the map.
        req.setPlan(plan);
        gors.add(req);
        gorIdMap.put(req.getId(), req);
        req.unsafeSetParent(this);
    }
    
    @Override
    public ProductionTreeNode getParent() {
        // The superplan is the root of the production tree, so it has no parent.
        return null;
    }
    
    @Override
    public void accept(ProductionTreeVisitor visitor, boolean childrenFirst) {
        // With childrenFirst false, the visit is pre-order (the superplan before its GORs); with
        // true, it is post-order.
        if (!childrenFirst)
            visitor.visit(this);
        for (GeneralizedOrderRequest gor : gors)
            gor.accept(visitor, childrenFirst);
        if (childrenFirst)
            visitor.visit(this);
    }
    
    @Override
    public void unsafeSetParent(ProductionTreeNode parent) {
        // The root cannot be attached under another node.
        throw new UnsupportedOperationException();
    }

    @Override
    public void childChanged(ProductionTreeNode child) {
        // Nothing is necessary
    }

    @Override
    public boolean unsafeRemoveChild(ProductionTreeNode child) {
        if (child instanceof GeneralizedOrderRequest)
            return unsafeRemoveGor((GeneralizedOrderRequest) child);
        else
            throw new UnsupportedOperationException("Invalid type of PTN passed: " + child.getClass());
    }
    
    /**
     * Remove a GOR from this superplan.
     * @return true if the GOR was removed successfully from its parent.
     */
    public boolean unsafeRemoveGor(GeneralizedOrderRequest gor) {
        // Only a GOR actually found in the list has its parent cleared and its id entry dropped.
        // Otherwise nothing changes and false is returned.
        if (gors.remove(gor)) { // this uses .equals, not ==
            // Parent must be the Superplan.
            gor.unsafeSetParent(null);
            // The map entry is removed by the GOR's current id, so the id must match the key it
            // was stored under.
            gorIdMap.remove(gor.getId());
            return true;
        }
        else
            return false;
    }
    
    /**
     * Safely updates the id of a GOR to it's new value.
     * @param gor GOR to rename
     * @param oldId old GOR id
     * @param newId new GOR id
     * @return true if the GOR was renamed successfully, false if this Superplan doesn't contain GOR with the given old id.
     * @throws IllegalArgumentException if there is another GOR with the new id, or if the gor.getId() is not oldId
     */
    public boolean unsafeRenameGor(GeneralizedOrderRequest gor, String oldId, String newId) {
        // Only the id map is rekeyed here; the GOR's own id and its place in the gors list are not
        // touched. After this returns, getGor(newId) finds the GOR, while gor.getId() still gives
        // whatever the GOR itself holds.
        if (!gor.getId().equals(oldId)) {
            throw new IllegalArgumentException("GOR " + gor + " and it's old id " + oldId + " are not the same.");
        }
        if (gorIdMap.containsKey(oldId)) {
            // A rename to the same id succeeds without touching the map, so it never trips the
            // duplicate check against itself.
            if (oldId.equals(newId)) {
                return true;
            }
            // Checked before the old key is removed, so a rejected rename leaves the map
            // unchanged.
            if (gorIdMap.containsKey(newId)) {
                throw new IllegalArgumentException("GOR with id " + newId + " is already in the superplan.");
            }
            gorIdMap.remove(oldId);
            gorIdMap.put(newId, gor);
            return true;
        } else 
            return false;
    }

    @Override
    public Superplan getSuperplan() {
        return this;
    }
    
    /**
     * Get all GORs of this superplan which are user selected to be planned.
     * @return A new list of all planable GORs.
     */
    public List<GeneralizedOrderRequest> getGorsToPlan() {
        // Returns a new list copy, so later changes to the GORs list or selection flags do not
        // affect it.
        return Lists.newArrayList(Iterables.filter(getGors(), new Predicate<GeneralizedOrderRequest>() {
            @Override
            public boolean apply(GeneralizedOrderRequest gor) {
                return gor.isUserSelected();
            }
        }));
    }
    
    /**
     * For each of the given GORs, clear it's GARs and activities until a bottleneck is encountered.
     * @param gors list of GORs to process.
     * @param bottlenecks bottleneck ids to search for
     */
    public void clearToFirstBottleneck(List<GeneralizedOrderRequest> gors, List<String> bottlenecks) {
        ProductionTreeAlgorithms.clearToFirstBottleneck(this,gors, bottlenecks);
    }
    
    /** Clear the plan. See {@link ProductionTreeAlgorithms#clearPlan(Superplan, List, Long, Long, boolean, boolean, boolean, boolean, boolean, ProductionTreeAlgorithms.FixationLevel)} */
    public ProductionTreeAlgorithms.ClearResult clearPlan(
            List<Workplace> workplaceList, 
            Long from, Long to, 
            boolean clearOfflines, boolean clearAas, boolean clearRebuilds, 
            boolean deleteOverlapping, boolean deleteAlternatives,
            ProductionTreeAlgorithms.FixationLevel fixationProtection
        ) {
        return ProductionTreeAlgorithms.clearPlan(this, workplaceList, from, to, 
                clearOfflines, clearAas, clearRebuilds, deleteOverlapping, deleteAlternatives, fixationProtection);
    }
    
    /**
     * Returns one line per GOR, each followed by its GARs.
     */
    public String dumpProductionTree() {
        StringWriter out = new StringWriter();
        new ProductionTreeDumper(out).dumpProductionTree();
        return out.toString();
    }
    
    private class ProductionTreeDumper {
        private final PrintWriter out;

        public ProductionTreeDumper(Writer out) {
            this(new PrintWriter(out));
        }
        
        public ProductionTreeDumper(PrintWriter out) {
            this.out = out;
        }

        /**
         * Writes one line: the GAR indented by level spaces, then a colon and its action
         * activities separated by spaces.
         */
        private void dumpGarTree(GeneralizedActionRequest gar, int level) {
            for (int i = 0; i < level; i++) {
                out.write(' ');
            }
            out.write(gar.toString());
            out.write(':');
            for (ActionActivity aa : gar.getActivities()) {
                out.write(" ");
                out.write(aa.toString());
            }
            out.write('\n');
        }

        private void dumpGorTree(GeneralizedOrderRequest gor, int level) {
            for (int i = 0; i < level; i++) {
                out.write(' ');
            }
            out.write(gor.toString());
            out.write('\n');
            for (GeneralizedActionRequest gar : gor.getGars()) {
                // Each GAR line is indented two spaces deeper than its GOR.
                dumpGarTree(gar, level + 2); //XXX magic constant
            }
        }
        
        public void dumpProductionTree() {
            for (GeneralizedOrderRequest gor : gors)
                dumpGorTree(gor, 0);
        }
    }
    
    /**
     * @return The plan held by this superplan
     */
    public Plan getPlan() {
        return plan;
    }

    /**
     * @return List of all GORs of this superplan.
     * It is not allowed to modify this list.
     * Insert and remove GORs from superplan using {@link #unsafeAddGor(cz.dalteza.inplan.superplan.GeneralizedOrderRequest)}
     * and {@link #unsafeRemoveGor(cz.dalteza.inplan.superplan.GeneralizedOrderRequest)}.
     */
    public List<GeneralizedOrderRequest> getGors() {
        // Read-only view; add and remove through the unsafe methods, so the id map stays in step
        // with the list.
        return Collections.unmodifiableList(gors);
    }
    
    /**
     * 
     * @param gorId
     * @return The GOR with the given id, or null if none found. The search is very fast - O(1).
     */
    public GeneralizedOrderRequest getGor(String gorId) {
        return gorIdMap.get(gorId);
    }
    
    /**
     * Create a copy of the {@link #gors} list, but only with GORs which are user selected.
     * @return A new array containing all GORs of this superplan 
     * which are marked as user selected.
     */
    public List<GeneralizedOrderRequest> getUserSelectedGors() {
        // Sized for the worst case where every GOR is selected.
        List<GeneralizedOrderRequest> l = new ArrayList<GeneralizedOrderRequest>(gors.size());
        for (GeneralizedOrderRequest gor : gors)
            if (gor.isUserSelected())
                l.add(gor);
        return l;
    }
    
    /**
     * @return a list of supply requests from this superplan. 
     * It is not allowed to modify the list.
     * 
     * @see #addSupplyRequest(cz.dalteza.inplan.mrp.SupplyRequest)
     * @see #removeSupplyRequest(cz.dalteza.inplan.mrp.SupplyRequest)
     * @see #getSupplyRequest(java.lang.String)
     */
    public List<SupplyRequest> getSupplyRequests() {
        // Read-only view, so additions and removals go through methods that keep supReqIdMap in
        // step.
        return Collections.unmodifiableList(supplyReqs);
    }
    
    /**
     * @return a list of customer requests from this superplan. 
     * It is not allowed to modify the list.
     * 
     * @see #addCustomerRequest(cz.dalteza.inplan.mrp.CustomerRequest)
     * @see #removeCustomerRequest(cz.dalteza.inplan.mrp.CustomerRequest)
     * @see #getCustomerRequest(java.lang.String)
     */
    public List<CustomerRequest> getCustomerRequests() {
        // Read-only view, so additions and removals go through methods that keep custReqIdMap in
        // step.
        return Collections.unmodifiableList(customerReqs);
    }
    
    /**
     * @return a list of customer and supply requests together. 
     * It is not allowed to modify the list's elements.
     */
    public List<MaterialRequest> getMaterialRequests() {
        return Collections3.joinLists(getCustomerRequests(), getSupplyRequests());
    }

    /**
     * @return The whole shop configuration for this superplan's plan instance.
     */
    public ShopConfiguration getShopConf() {
        return plan.getShopConf();
    }
    
    /**
     * Creates a new offline activity on a workplace. The end is shortened to the start
     * of the next activity if they would overlap.
     * 
     * @param start Start date of the offline.
     * @param end End date of the offline.
     * @param workplace Workplace on which the activity is to be placed.
     * @return New instance of offline made on a workplace.
     * @throws IllegalArgumentException if another activity is running at the start date
     */
    public OfflineActivity newOffline(long start, long end, Workplace workplace) {
        WorkplaceSchedule schedule = getPlan().getWorkplaceSchedule(workplace);
        // Starting inside another activity is rejected, but an overlap at the end is resolved by
        // cutting the end back.
        if (schedule.getActivityStartIncl(start) != null)
            throw new IllegalArgumentException("New activity cannot start during other activity!");
        WorkplaceActivity nextActivity = schedule.getNextActivity(start);
        // The end is clipped to the next activity's start. For example, start 100, end 500 and a
        // next activity at 300 give an offline of 100 to 300.
        if (nextActivity != null && nextActivity.getStart() < end)
            end = nextActivity.getStart();
        return new OfflineActivity(start, end, workplace);
    }
    
    /**
     * Creates a new rebuild activity on a workplace. The end is shortened to the start
     * of the next activity if they would overlap.
     * 
     * @param start Start date of the rebuild.
     * @param end End date of the rebuild.
     * @param workplace Workplace on which the activity is to be placed.
     * @return New instance of rebuild made on a workplace.
     * @throws IllegalArgumentException if another activity is running at the start date
     */
    public RebuildActivity newRebuild(long start, long end, Workplace workplace) {
        WorkplaceSchedule schedule = getPlan().getWorkplaceSchedule(workplace);
        if (schedule.getActivityStartIncl(start) != null)
            throw new IllegalArgumentException("New activity cannot start during other activity!");
        WorkplaceActivity nextActivity = schedule.getNextActivity(start);
        // Same clipping as for offlines: the rebuild ends no later than the next activity's start.
        if (nextActivity != null && nextActivity.getStart() < end)
            end = nextActivity.getStart();
        return new RebuildActivity(start, end, workplace);
    }

    /**
     * Creates a new ActionActivity on the given workplace starting exactly at the given date.
     * The end is derived from the action's production time for cumulative actions,
     * otherwise from the time needed to make the given amount.
     * 
     * @param start Start date of the new activity.
     * @param amount Requested amount for the activity.
     * @param action Action which will be done in new activity
     * @param workplace Workplace on which the activity is to be placed.
     * @return new ActionActivity occupying a place on the workplace. 
     */
    public ActionActivity newActionActivity(long start, double amount, Action action, Workplace workplace) {
        long end;
        // A cumulative action takes its fixed production time whatever the amount. For example,
        // start 1000 and production time 600 give end 1600, both for amount 1 and for amount 50.
        if (action instanceof CumulativeAction) {
            end = start + action.getProductionTime();
        } else {
            // Non-cumulative actions scale with the amount through timeToMake.
            end = start + action.timeToMake(amount);
        }
        return newActionActivity(start, end, amount, action, workplace);
    }
    /**
     * Creates a new ActionActivity on the given workplace between the given dates.
     * It may start during another activity only if it is added to a cumulative activity
     * of the same cumulation type.
     * 
     * @param start Start date of the new activity.
     * @param end End date of the new activity.
     * @param amount Requested amount for the activity.
     * @param action Action which will be done in new activity
     * @param workplace Workplace on which the activity is to be placed.
     * @return new ActionActivity occupying a place on the workplace. 
     * @throws IllegalArgumentException if the activity collides with another activity
     */
    public ActionActivity newActionActivity(long start, long end, double amount, Action action, Workplace workplace) {
        WorkplaceSchedule schedule = getPlan().getWorkplaceSchedule(workplace);
        WorkplaceActivity collidingWa = schedule.getActivityStartIncl(start);
        // When there is no colliding activity, the instanceof test is false, so addingToCWA is
        // false. A cumulative action joins an existing cumulative activity only when the
        // cumulation types are equal.
        boolean addingToCWA =
                collidingWa instanceof CumulativeWorkplaceActivity && 
                action instanceof CumulativeAction &&
                ((CumulativeAction)action).getCumulationType().equals(((CumulativeWorkplaceActivity)collidingWa).getCumulationType());
        if (collidingWa != null && !addingToCWA) {
            throw new IllegalArgumentException("New activity cannot start during other activity!");
        }
        WorkplaceActivity nextActivity = schedule.getNextActivity(start);
        // When joining a cumulative activity, the overlap with the following activity is not
        // checked. Otherwise an end past the next start throws, instead of being shortened as
        // offlines and rebuilds are.
        if (!addingToCWA && nextActivity != null && end > nextActivity.getStart()) {
            throw new IllegalArgumentException(String.format(
                    "Amount too big, cannot paste between %d and %d, crossing with %s.", start, end, nextActivity));
        }

        return new ActionActivity(start, end, workplace, action, amount);
    }
    
    /**
     * Adds a new GOR to this superplan, calculates it's materials, 
     * creates SA allocations and adds all the resulting nodes to the production tree in a safe way.
     * @param gor GOR to be added.
     */
    public void addGor(GeneralizedOrderRequest gor) {
        ProductionTreeAlgorithms.addGor(this, gor);
    }
    
    /**
     * Adds a customer request to the superplan.
     * Also sets plan and properties to the {@link CustomerRequest}.
     * @param custReq 
     * @throws IllegalArgumentException if a CR with the same id is already present
     */
    public void addCustomerRequest(CustomerRequest custReq) {
        // The new CR is put into the id map first, and the returned previous entry reveals a
        // duplicate. On a duplicate, the old CR is put back so the map is unchanged, and the
        // exception is thrown before the list, plan or properties are touched.
        CustomerRequest prevCr = custReqIdMap.put(custReq.getId(), custReq);
        if (prevCr != null) {
            custReqIdMap.put(prevCr.getId(), prevCr);
            throw new IllegalArgumentException("Cannot add CR to superplan because of duplicate id " + custReq.getId());
        }
        customerReqs.add(custReq);
        custReq.setPlan(plan);
        custReq.setProperties(null, getShopConf().getPropertyDefinitionsInfoFor(CustomerRequest.class));
    }
    
    /**
     * Removes a customer request from this Superplan.
     * Sets {@code null} plan to the CR.
     * @param custReq 
     */
    public void removeCustomerRequest(CustomerRequest custReq) {
        // The CR is detached from the plan even when it was not in the list.
        customerReqs.remove(custReq);
        custReq.setPlan(null);
        custReqIdMap.remove(custReq.getId());
    }

    /**
     * Find CR with the given id in the superplan.
     * @param id CR id to be found
     * @return The CR, or null if none found.
     */
    public CustomerRequest getCustomerRequest(String id) {
        return custReqIdMap.get(id);
    }
    
    
    /**
     * Adds a supply request to the superplan.
     * Also sets plan and properties to the {@link SupplyRequest}.
     * @param supReq 
     * @throws IllegalArgumentException if a SR with the same id is already present
     */
    public void addSupplyRequest(SupplyRequest supReq) {
        // Same put-then-restore scheme as for CRs. A rejected SR leaves the id map as it was and
        // is never added to the list or given this plan.
        SupplyRequest prevSr = supReqIdMap.put(supReq.getId(), supReq);
        if (prevSr != null) {
            supReqIdMap.put(prevSr.getId(), prevSr);
            throw new IllegalArgumentException("Cannot add SR to superplan because of duplicate id " + supReq.getId());
        }
        supplyReqs.add(supReq);
        supReq.setPlan(plan);
        supReq.setProperties(null, getShopConf().getPropertyDefinitionsInfoFor(SupplyRequest.class));
    }
    
    /**
     * Removes a supply request from this Superplan.
     * Sets {@code null} plan to the SR.
     * @param supReq 
     */
    public void removeSupplyRequest(SupplyRequest supReq) {
        // The SR is detached from the plan even when it was not in the list.
        supplyReqs.remove(supReq);
        supReq.setPlan(null);
        supReqIdMap.remove(supReq.getId());
    }

    /**
     * Find SR with the given id in the superplan.
     * @param id SR id to be found
     * @return The SR, or null if none found.
     */
    public SupplyRequest getSupplyRequest(String id) {
        return supReqIdMap.get(id);
    }
    
    /**
     * Safely remove a GOR from this superplan.
     * @param gor GOR to remove
     * @return List of all not compatible (related) nodes which were removed with the GOR
     */
    public List<? extends ProductionTreeNode> removeGor(GeneralizedOrderRequest gor) {
        return ProductionTreeAlgorithms.removeGor(gor, this);
    }
    
    
    public void addOffline(OfflineActivity offline) {
        ProductionTreeAlgorithms.addOffline(this, offline);
    }
    
    public void addRebuild(RebuildActivity rebuild) {
        ProductionTreeAlgorithms.addRebuild(this, rebuild);
    }
    
    public void removeWorkplaceActivity(WorkplaceActivity wa) {
        ProductionTreeAlgorithms.removeWorkplaceActivity(this, wa);        
    }

    public long getFixationDate() {
        return fixationDate;
    }

    public void setFixationDate(long fixationDate) {
        this.fixationDate = fixationDate;
    }

    public long getStockInitDate() {
        return stockInitDate;
    }

    public void setStockInitDate(long stockInitDate) {
        this.stockInitDate = stockInitDate;
    }

    public TimeSpan getTimeBounds() {
        TimeSpan planBounds = plan.getTimeBounds();
        TimeSpan productionTreeBounds = ProductionTreeAlgorithms.getTimeBounds(this);
        TimeSpan res = TimeSpan.union(planBounds, productionTreeBounds);
        // A valid fixation date is added as a zero-length span, so the bounds always cover it even
        // when no activity lies there.
        if (GeneralizedRequest.isDateValid(fixationDate))
            res = TimeSpan.union(res, TimeSpan.fromStartEnd(fixationDate, fixationDate));
        return res;
    }

    public Collection<ExternalStoreActivity> getUserSelectedStoreActivities() {
        // The filtered collection is a live Guava view over a freshly built list. Later schedule
        // changes are not reflected, but isUserSelected is evaluated again on each iteration.
        Collection<ExternalStoreActivity> retVal = Collections2.filter(this.getExternalStoreActivities(StoreType.EXTERNAL),
                new Predicate<ExternalStoreActivity>() {
            @Override
            public boolean apply(ExternalStoreActivity input) {
                return input.isUserSelected();
            }
        });
        return retVal;
    }
    
    public List<ExternalStoreActivity> getExternalStoreActivities(StoreType storeType) {
        List<ExternalStoreActivity> res = new ArrayList<>();
        // Only ExternalStoreActivity instances of the given store type are collected, into a new
        // list each call.
        for (StoreActivity sa : getPlan().getStoreSchedule(storeType).activities())
            if (sa instanceof ExternalStoreActivity)
                res.add((ExternalStoreActivity) sa);
        return res;
    }

    /** 
     * Clear plan. See {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)} for details.
     * @param workplaceList see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param from see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param to see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param clearOfflines see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param clearAas see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param clearRebuilds see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param deleteOverlapping see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param deleteAlts see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param fixationProtection see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @param deleteBlockedGars see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     * @return see {@link ProductionTreeAlgorithms#clearPlan(cz.dalteza.inplan.superplan.Superplan, java.util.List, java.lang.Long, java.lang.Long, boolean, boolean, boolean, boolean, boolean, boolean, cz.dalteza.inplan.superplan.ProductionTreeAlgorithms.FixationLevel, boolean)}
     */
    public ProductionTreeAlgorithms.ClearResult clearPlan(
            List<Workplace> workplaceList, 
            Long from, Long to, 
            boolean clearOfflines, boolean clearAas, boolean clearRebuilds, 
            boolean deleteOverlapping, boolean deleteAlts,
            ProductionTreeAlgorithms.FixationLevel fixationProtection,
            boolean deleteBlockedGars
        ) {
        // This overload always passes true for the extra flag between deleteAlts and
        // fixationProtection. The last argument receives the negation of deleteBlockedGars, so
        // deleteBlockedGars = true reaches the callee as false.
        return ProductionTreeAlgorithms.clearPlan(this, workplaceList, from, to, 
                clearOfflines, clearAas, clearRebuilds,
                deleteOverlapping, deleteAlts, true,
                fixationProtection, !deleteBlockedGars);
    }
    
    /**
     * Revision of this superplan.
     */
    public long getRevision() {
        return revision;
    }

    /**
     * Revision of this superplan.
     */
    public void setRevision(long revision) {
        this.revision = revision;
    }

    /**
     * Get a StoreDependencyGraph which can be used to find materials dependencies between AAs.
     * The graph is built lazily and cached until {@link #invalidateSDGraph()} is called.
     * @return A SD Graph for this productiontree version.
     */
    public StoreDependencyGraph getSDGraph() {
        // The lock makes the lazy build happen at most once per invalidation, and makes
        // invalidateSDGraph wait for a build in progress. A caller may still keep a graph
        // reference after a later invalidation.
        sdGraphLock.lock();
        try {
            if (sdg == null) {
                // The graph is built over this superplan with GOR node mode and FIFO priority.
                sdg = StoreDependencyGraphBuilder.createWithPriorityFifo(
                        this, StoreDependencyGraphBuilder.NodeMode.GOR).build();
            }
            return sdg;
        } finally {
            sdGraphLock.unlock();
        }
    }

    /**
     * Mark this production tree structure as structurally changed, 
     * invalidating the cached SD Graph.
     */
    public void invalidateSDGraph() {
        sdGraphLock.lock();
        try {
            // The next getSDGraph call rebuilds the graph from the current tree.
            sdg = null;
        } finally {
            sdGraphLock.unlock();
        }
    }

    /**
     * Does this superplan contains a given node?
     *
     * @param ptn Node to be checked
     * @return True if the node belongs to this tree
     */
    public boolean contains(ProductionTreeNode ptn) {
        // Null is never contained. Membership is decided by identity of the superplan reached from
        // the node.
        return ((ptn != null) && (ProductionTreeAlgorithms.getSuperplan(ptn) == this));
    }

    /**
     * Does this superplan contains a given activity?
     *
     * @param activity Activity to be checked
     * @return True if the activity belongs to this superplan's plan
     */
    public boolean contains(Activity activity) {
        // Null is never contained. Membership is decided by identity of the activity's plan with
        // this superplan's plan.
        return ((activity != null) && (activity.getPlan() == plan));
    }

}
