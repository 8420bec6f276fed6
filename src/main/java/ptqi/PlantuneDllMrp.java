/*
 * Plans production orders backwards from demand for a shop superplan, extending the base MRP with
 * phantom products, whose actiongram's root action also yields other products. At construction the
 * shop's products are scanned into two maps: one from each phantom to the products it yields, and
 * one from each yielded product to the phantoms whose default actiongram yields it. Balancing a
 * product takes order requests from its queue and creates new ones when stock runs out. Each order
 * is registered by walking its operations from last to first against workplace schedules, which
 * emits component demands, and demand priority is then pushed back onto the producing orders. A
 * phantom order sits in the queue of every product it yields, so two sets make sure its stock is
 * added once and it is scheduled once, with only its due date able to move earlier afterwards.
 */
package ptqi;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import cz.dalteza.inplan.mrp4.Mrp;
import cz.dalteza.inplan.plan.OfflineActivity;
import cz.dalteza.inplan.plan.WorkplaceActivity;
import cz.dalteza.inplan.plan.WorkplaceSchedule;
import cz.dalteza.inplan.property.PropertyDefinition;
import cz.dalteza.inplan.shop.Action;
import cz.dalteza.inplan.shop.Actiongram;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.shop.MaterialQuantity;
import cz.dalteza.inplan.shop.Product;
import cz.dalteza.inplan.shop.ShopConfiguration;
import cz.dalteza.inplan.shop.Workplace;
import cz.dalteza.inplan.store.StoreSchedule;
import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;
import cz.dalteza.inplan.superplan.Superplan;
import cz.dalteza.inplan.util.IdentityHashSet;
import cz.dalteza.inplan.util.Tuple;
import cz.dalteza.inplan.util.errlog.ErrorLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlantuneDllMrp extends Mrp {
    /**
     * Checks the quantity of a new order against its actiongram in createGor; built with the
     * no-argument Limits constructor.
     */
    private final GeneralizedOrderRequest.Limits limits;
    private final ErrorLog errorLog;
    /**
     * Orders whose priority pair has already set once; identity-based, so later pairings can only
     * lower the number instead of overwriting it.
     */
    private final Set<GeneralizedOrderRequest> priorityUpdated;
    /**
     * Boolean Action property; when true, registerGor times the operation as a single unit
     * whatever the quantity.
     */
    private final PropertyDefinition fixedProductionTimePd;
    
    /**
     * Phantom orders whose output popGor has already added to stock; a second pop of the same
     * order from another yielded product's queue adds nothing.
     */
    HashSet<GeneralizedOrderRequest> alreadyPoppedPhantomGors;
    /**
     * Every order registerGor has handled, phantom or not; a repeated registration only moves the
     * due date earlier.
     */
    HashSet<GeneralizedOrderRequest> alreadyRegisteredPhantomGors;

    /**
     * Yielded product to the phantoms whose default actiongram yields it, sorted by name so
     * findSuitablePhantom takes the first.
     */
    Map<Product, List<Product>> prod2phantom;
    /**
     * Phantom to the products yielded by the root actions of its actiongrams, other than itself;
     * being a key here is what makes a product a phantom.
     */
    Map<Product, List<Product>> phantomParts;

    public PlantuneDllMrp(
            @Nonnull Superplan superplan,
            @Nonnull ErrorLog errorLog,
            @Nonnull String fixedProductionTimePropName
    ) {
        super(superplan, createParameters());
        // Throws a NullPointerException at construction if the shop defines no Action property
        // with the given name.
        fixedProductionTimePd = Preconditions.checkNotNull(superplan.getShopConf().getPropertyDefinition(Action.class, fixedProductionTimePropName));
        this.errorLog = errorLog;
        limits = new GeneralizedOrderRequest.Limits();
        priorityUpdated = new IdentityHashSet<>();

        prod2phantom = new HashMap<>();
        phantomParts = new HashMap<>();
        
        // Fills both phantom maps from the shop configuration so that collectGors, balance and
        // createGor can read them.
        registerPhantoms();

        alreadyPoppedPhantomGors = new HashSet<GeneralizedOrderRequest>();
        alreadyRegisteredPhantomGors = new HashSet<GeneralizedOrderRequest>();

    }

    @SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:HiddenField"})
    private static Mrp.MrpParameters createParameters() {
        Mrp.MrpParameters p = new Mrp.MrpParameters();
        p.priorityShift = 0;
        p.unaddressedShift = 0;
        p.opBuffer = 0;
        p.bomStepBuffer = 0;
        p.materialBuffer = 0;
        return p;
    }

    @Override
    protected void collectGors() {
        // Queues each existing order on its product; an order with no chosen actiongram gets the
        // product's default one, which popGor later requires.
        for (GeneralizedOrderRequest gor : superplan.getGors()) {
            Product p = gor.getProduct();

            if (!gor.hasSelectedActiongram()) {
                gor.setActiongram(p.getDefaultActiongram());
            }

            ProductInfo info = getProductInfo(p);
            info. gors.add(gor);

            // A phantom order is also queued on every product it yields, so whichever of them is
            // balanced first can consume it.
            if(isPhantom(p)) {
                Collection<Product> phantomParts = this.phantomParts.get(p);
                for(Product phantomProd : phantomParts) {
                    ProductInfo phantomInfo = getProductInfo(phantomProd);
                    phantomInfo. gors.add(gor);
                }
            }

        }
    }

    /**
     * Example: if the default actiongram of P yields P plus 2 of A, phantomParts gets P to [A] and
     * prod2phantom gets A to [P]. Only default actiongrams add to prod2phantom. A yielded
     * non-product material still makes the owner a phantom, with nothing added to its list.
     */
    protected void registerPhantoms() {
        prod2phantom = new HashMap<>();
        phantomParts = new HashMap<>();
        for( Product product : superplan.getShopConf().getProducts()) {
            for( Actiongram a : product.getActiongrams()) {
                for(MaterialQuantity producingItem : a.getRootAction().getProduces()) {
                    if(producingItem.getMaterial()==product) {
                        continue;
                    }
                    if(!phantomParts.containsKey(product)) {
                        phantomParts.put(product, new ArrayList<>());
                    }
                    
                    Material producing = producingItem.getMaterial();
                    if(producing instanceof Product) {
                        Product producingProd = (Product)producing;
                        phantomParts.get(product).add(producingProd);
                        if(product.getDefaultActiongram()==a && !prod2phantom.containsKey(producingProd)) {
                            prod2phantom.put(producingProd, new ArrayList<>());
                        }
                        if(product.getDefaultActiongram()==a) {
                            prod2phantom.get(producingProd).add(product);
                        }
                    }
                }
            }
        }

        // Name order keeps the choice in findSuitablePhantom independent of the order in which the
        // shop returns its products.
        for(List<Product> phantoms : prod2phantom.values()) {
            int bestCount = 0;
            Collections.sort(phantoms, new Comparator<Product>() {
                @Override
                public int compare(Product o1, Product o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });  
        }
    }

    protected boolean isPhantom(Product p) {
        if(phantomParts.containsKey(p)) {
            return true;
        }
        return false;
    }

    protected boolean isPhantomPart(Product p) {
        if(prod2phantom.containsKey(p)) {
            return true;
        }
        return false;
    }
    

    @Override
    @Nonnull
    protected GeneralizedOrderRequest popGor(@Nonnull ProductInfo info) {
        GeneralizedOrderRequest gor = info.gors.removeFirst();
        Preconditions.checkState(gor.hasSelectedActiongram());
        // GOR je phantom, jeho efekt je ale uplatnen u partu na "stock qty"

        if(isPhantom(gor.getProduct())) {
            // A phantom order reached again through another yielded product's queue is returned as
            // is, since its output is already in stock.
            if(alreadyPoppedPhantomGors.contains(gor)) {
                return gor;
            } else {
                alreadyPoppedPhantomGors.add(gor);
            }
        }

        // Example: 10 requested and 2 out of plan, with an action yielding 3 of A per unit, adds
        // 24 to A's stock and records this GAR as the stock source for pairing.
        for (GeneralizedActionRequest gar : gor.getGars()) {
            double qty = gar.getRequestedQty() - gar.getOutOfPlanQty();
            if (qty > 0) {
                for (MaterialQuantity mq : gar.getAction().getProduces()) {
                    if (mq.getMaterial() instanceof Product) {
                        Product p = (Product) mq.getMaterial();
                        ProductInfo pi = getProductInfo(p);
                        pi.stockQty += mq.getQty() * qty;
                        pi.stockSource = gar;
                    }
                }
            }
        }

        return gor;
    }

    @SuppressWarnings({"checkstyle:HiddenField", "checkstyle:MethodLength", "checkstyle:CyclomaticComplexity",
            "checkstyle:JavaNCSS", "checkstyle:CommentsIndentation"})
    @Override
    protected void registerGor(@Nonnull GeneralizedOrderRequest gor, long dd) {
        // With due date 500, a repeat call with dd 450 moves it to 450, while dd 600 leaves it at
        // 500; operations and demands are not recomputed.
        if(alreadyRegisteredPhantomGors.contains(gor)) {
            if(dd<gor.getDueDate()) {
                gor.setDueDate(dd);
            }
            return;
        }
        alreadyRegisteredPhantomGors.add(gor);

        gor.setDueDate(dd);
        gor.setPriority(5); // Default priority pro PlanTune
        if (mrpOrderGorPd != null) {
            // Stores the running count of registered orders on the order when that property is
            // defined.
            gor.setProperty(mrpOrderGorPd, processedGorsCnt);
        }
        ++processedGorsCnt;

        long shift = 0; // how much MRP have shifted date *to the left* when walking the operations from the end to the beginning.
        // Example: dd 1000, and the last operation takes 100 plus 20 of rebuild on a workplace
        // whose single span before 1000 is long enough, giving shift 120 and latest start 880;
        // with 30 of preparation, the previous operation is due at 850.
        for (GeneralizedActionRequest gar : Lists.reverse(gor.getGars())) {
            Action action = gar.getAction();

            // init GAR due date
            gar.setDueDate(dd - shift);
 
            long ttm = action.timeToMake(gar.getRequestedQty());

            // A missing property value counts as false.
            Boolean fixedProductionTime = (Boolean) action.getProperty(fixedProductionTimePd);
            if(fixedProductionTime != null && fixedProductionTime) {
                // action has fixed duration, always takes the time of a single unit
                ttm = action.timeToMake(1.0);
            }

            // The action's largest rebuild time is reserved on top of the making time when fitting
            // it into a workplace schedule.
            long ttmWithRebuild = ttm + superplan.getShopConf().getMaxRebuildTime(action);
            List<Workplace> availWorkplaces = superplan.getShopConf().getWorkplaces(action.getCapabilityReq());
            // Keeps the smallest shift, i.e. the latest start over all capable workplaces; it
            // stays at Long.MAX_VALUE only if none has the capability.
            long minWpShift = Long.MAX_VALUE;
            for (Workplace wp : availWorkplaces) {
                long wpShift = getLpsShiftOnWorkplace(wp, ttmWithRebuild, gar.getDueDate());

                if (wpShift < minWpShift) {
                    minWpShift = wpShift;
                }
            }

            // With no capable workplace, the operation is placed ttm before its due date, without
            // rebuild time.
            if (minWpShift < Long.MAX_VALUE) {
                shift += minWpShift;
            } else {
                shift += ttm;
            }
            gar.setLatestPossibleStart(dd - shift);

            // create demands. Subtract the outOfPlan material, as it was not computed here.
            double qty = gar.getRequestedQty() - gar.getOutOfPlanMat();
            // Only the part of the request not covered by out-of-plan material creates component
            // demands, due at the operation's latest start.
            if (qty > 0) {

                for (MaterialQuantity mq : action.getBom()) {
                    if (mq.getMaterial() instanceof Product) {
                        Product p = (Product) mq.getMaterial();

                        ProductInfo info = getProductInfo(p);
                        // The demand keeps its GAR so getPriority can later read the priority of
                        // the order that needs the component.
                        info.demands.add(new GarDemand(dd - shift - bomStepBuffer, mq.getQty() * qty, gar));

                    } else {
                        // getMaterialInfo returns null in this class, so non-product materials
                        // create no demand here.
                        MaterialInfo info = getMaterialInfo(mq.getMaterial());
                        if (info != null) { // for each material with defined dueDate
                            info.demands.add(new GarDemand(dd - shift - materialBuffer, mq.getQty() * qty, gar));
                        }
                    }
                }
            }

            // Preparation time separates this operation's start from the end of the operation
            // before it.
            shift += action.getMinTimeToPrepare() + opBuffer;
        }
    }

    /**
     * Example: ttm 50, lpe 1000, spans [960,1100] then [900,950]: the first gives 40 once clipped
     * to 1000 and the second the remaining 10, so the result is 940. If the iterator yields
     * nothing, the result is lpe.
     */
    private long getLpsOnWorkplace(Workplace wp, long ttm, long lpe) {
        WorkplaceSchedule wps = superplan.getPlan().getWorkplaceSchedule(wp);

        Iterator<WorkplaceActivity> iter = wps.backwardIteratorWithBubbles(lpe, true);
        long t = ttm;
        long lps = lpe;
        while (iter.hasNext() && t > 0) {
            WorkplaceActivity wpa = iter.next();
            if (wpa instanceof OfflineActivity) {
                continue;
            }

            long end = Math.min(wpa.getEnd(), lpe); 

            long usable = end - wpa.getStart(); 
            // A span starting after lpe has negative length once clipped; it is taken as covering
            // all remaining time, which ends the loop.
            if(usable<0) {
                usable = t;
            }

            long useT = Math.min(t, usable);
            t -= useT;
            lps = end - useT;
        }

        return lps;
    }

    /**
     * How far before lpe the work must start on this workplace; 60 in the getLpsOnWorkplace
     * example.
     */
    private long getLpsShiftOnWorkplace(Workplace wp, long ttm, long lpe) {
        return lpe - getLpsOnWorkplace(wp, ttm, lpe);
    }

    /**
     * Component demand raised by a GAR's BOM, keeping the GAR so its priority can be traced to the
     * parent order.
     */
    protected static class GarDemand extends Demand {
        public final GeneralizedActionRequest gar;

        protected GarDemand(long date, double qty, GeneralizedActionRequest gar) {
            super(date, qty);
            this.gar = gar;
        }

        public GeneralizedActionRequest getGar() {
            return gar;
        }
    }

    @Override
    public void run() {
        super.run();
    }

    /**
     * Links each product yielded by a default actiongram to the product owning it and orders the
     * products by these links with topoSortProducts. On a cycle, the products in it are logged and
     * the shop's own order is used.
     */
    @Override
    protected List<Product> getSortedProducts() {
        // Produkty sortovane podle fiktivni spotreby polotovaru
        ShopConfiguration conf = superplan.getShopConf();
        List<Tuple<Product, Product>> producingDeps = Lists.newArrayList();
        for (Product p : conf.getProducts()) {
            for (MaterialQuantity mq : p.getDefaultActiongram().getRootAction().getProduces()) {
                if (mq.getMaterial() == p) {
                    continue; // vyrobky nezavisi na sobe
                }

                if (mq.getMaterial() instanceof Product) {
                    producingDeps.add(Tuple.create((Product) mq.getMaterial(), p));
                }
            }
        }

        Tuple<List<Product>, Set<Product>> res = ShopConfiguration.topoSortProducts(conf.getProducts(), producingDeps);
        if (!res.getSecond().isEmpty()) {
            errorLog.add(2, "mrp.cycle_in_fiction_products", "cycle", res.getSecond());
            return conf.getSortedProducts();
        }

        return res.getFirst();
    }

    /**
     * Reads the flag without clearing it and throws an unchecked exception, so a run can stop in
     * the middle of balancing.
     */
    private static void checkInterrupted() {
        if (Thread.currentThread ().isInterrupted()) {
            throw new RuntimeInterruptedException();
        }
    }

    @Override
    @SuppressWarnings("empty-statement")
    protected void balance(@Nonnull ProductInfo info) {
        checkInterrupted();
        // Phantoms get no orders of their own here; their orders are created and consumed while
        // balancing the products they yield.
        if(isPhantom(info.product)) {
            // Phantom gory se sami iniciuji pri generovani zavislostni v 
            // PlanTune DLL MRP
            return;
        }

        // Stock not matched to any demand is scheduled at the fixation date plus the unaddressed
        // shift.
        final long unaddressedTime = superplan.getFixationDate() + unaddressedShift;

        // Each pass pairs stock with the first demand; the loop ends only through the returns
        // inside, when no demand and no stock are left or no order can be made.
        while (true) {
            Mrp.Demand demand = info.demands.peekFirst();
            // A near-zero demand is dropped and its remainder added to the next one, which is how
            // a used-up demand leaves the queue. If it was the last, demand becomes null and
            // remaining stock is paired as unaddressed.
            if (demand != null && demand.qty <= 1e-07) { // skipping/merging demands below 1e-07
                Mrp.Demand prevDemand = info.demands.removeFirst();
                demand = info.demands.peekFirst();
                if (demand != null) {
                    demand.qty += prevDemand.qty;
                }
            }

            // Refills stock from queued orders first and then from createGor, registering each at
            // the current demand's date.
            while (info.stockQty <= 1e-07) {
                if (info.gors.isEmpty()) {
                    if (demand == null) {
                        return; // no more demands
                    }

                    GeneralizedOrderRequest gor = createGor(info);
                    if (gor == null) {
                        return; // product cannot be produced
                    }

                    info.gors.add(gor);
                    // A new phantom order is already in this product's queue, so it only needs to
                    // reach the other products it yields.
                    if(isPhantom(gor.getProduct())) {
                        Collection<Product> phantomParts = this.phantomParts.get(gor.getProduct());
                        for(Product phantomProd : phantomParts) {
                            ProductInfo phantomInfo = getProductInfo(phantomProd);
                            if(phantomProd != info.product) {
                                // produkt co je vyrobn z Phantomu
                                phantomInfo.gors.add(gor);
                            }
                        }
                    }
                }

                GeneralizedOrderRequest gor = popGor(info);
                // With no demand left, queued orders are still registered, at the unaddressed
                // time.
                registerGor(gor, demand != null ? demand.date : unaddressedTime);
            }

            double pairedQty;
            if (demand != null) {
                // Example: demand 30 against stock 12 pairs 12, leaving 18 on the demand and no
                // stock, so the next pass fetches another order.
                pairedQty = Math.min(demand.qty, info.stockQty);
                demand.qty -= pairedQty;
            } else {
                // pair all stock with unaddressed demand
                pairedQty = info.stockQty;
            }

            Preconditions.checkState(pairedQty > 1e-07, "Strange paired qty: %s", pairedQty);
            info.stockQty -= pairedQty;

            if (info.stockSource != null) { // if stock is not result of the outOfPlan material
                pair(info.stockSource, demand, info.product, pairedQty);
            }
        }
    }

    @Override
    protected void balance(@Nonnull MaterialInfo info) {
        checkInterrupted();
        super.balance(info);
    }

    @Override
    @Nullable
    protected GeneralizedOrderRequest createGor(@Nonnull ProductInfo info) {
        // Needs at least one pending demand; balance calls it only when one exists.
        Product p = info.product;

        double demandQty;
        // A positive horizon takes demands dated before the first one plus the horizon, and a
        // negative one takes them all. Example: horizon 100 with demands at 0, 50 and 150 for 5, 3
        // and 4 gives 8 units, and the first two are moved to date 0.
        if (p.getAggregationHorizon() != 0) {
            boolean finiteWindow = p.getAggregationHorizon() > 0;
            long windowStart = info.demands.getFirst().date;
            long windowEnd = windowStart + p.getAggregationHorizon();
            // dueDate vsech zahrnutych demandu je zmenen na windowStart pri agregaci
            demandQty = 0.0;
            for (Demand d : info.demands) {
                if (finiteWindow && d.date >= windowEnd) {
                    break;
                }

                demandQty += d.qty;
                d.date = windowStart;
            }
        } else {
            demandQty = info.demands.getFirst().qty;
        }

        // Batch limits apply after subtracting stock: with min 10 and max 50, a need of 4 becomes
        // 10 and 80 becomes 50.
        double qty = demandQty - info.stockQty;
        if (p.getMinBatch() > 0) {
            qty = Math.max(qty, p.getMinBatch());
        }
        if (p.getMaxBatch() > 0) {
            qty = Math.min(qty, p.getMaxBatch());
        }

        String id;
        // Tries name:index ids until one is unused; the counter stays advanced for the next call.
        do {
            id = p.getName() + ":" + info.gorIndex;
            ++info.gorIndex;
        } while (superplan.getGor(id) != null);

        // An order for a product yielded by a phantom is placed on the phantom instead, in phantom
        // units. Example: 25 needed with 4 per phantom unit gives ceil(6.25) = 7; if the phantom's
        // default root action does not list the product, 1 per unit is assumed.
        if(isPhantomPart(p)) {
            Product phantomProd = findSuitablePhantom(p);
            id += "-F";
            double producingQty = 1.0;
            for(MaterialQuantity producing : phantomProd.getDefaultActiongram().getRootAction().getProduces()) {
                if(producing.getMaterial()==p) {
                    producingQty = producing.getQty();
                }
            }
            p = phantomProd;
            qty = Math.ceil(qty / producingQty);
        }

        GeneralizedOrderRequest newGor = new GeneralizedOrderRequest(id, p, qty, superplan.getFixationDate(),
            superplan.getFixationDate(), GeneralizedOrderRequest.State.PROPOSED);
        
        Actiongram ag = p.getDefaultActiongram();

        // Only a default actiongram whose name starts with an asterisk is accepted; otherwise the
        // error is logged and no order is made.
        if(!ag.getName().startsWith("*")) {
            errorLog.add(2, "mrp.no_valid_alternative", "product", p.getName());
            return null;
        }
        if (!limits.isActiongramQtyValid(qty, ag)) {
            errorLog.add(2, "mrp.manuf_too_long", "product", p.getName(), "qty", qty);
            return null;
        }
        newGor.setActiongram(ag);
        // The order joins the superplan only after both checks pass.
        superplan.addGor(newGor);
        ++newGorsCnt;
        return newGor;
    }

    /**
     * Needs a key of prod2phantom; get(0) works because registerPhantoms creates a list only when
     * adding a phantom to it.
     */
    protected Product findSuitablePhantom(Product phantomPart) {
        // first phantom in name order
        Product p = prod2phantom.get(phantomPart).get(0);
        return p;
    }

    @Override
    @SuppressWarnings("checkstyle:InnerAssignment")
    protected void initInfo(@Nonnull ProductInfo info, @Nonnull StoreSchedule ss) {
        super.initInfo(info, ss);
        // Lower priority numbers come first, ties by earlier date, so balance serves urgent
        // demands before earlier but less urgent ones.
        sortDeque(info.demands, Comparator
                .<Demand>comparingInt(PlantuneDllMrp::getPriority)
                .thenComparingLong(d -> d.date)); // priority demands first
    }

    /**
     * A null demand, as passed for unaddressed stock, falls to the default branch and gets 10.
     */
    private static int getPriority(Demand d) {
        if (d instanceof CrDemand) {
            return ((CrDemand) d).getCr().getPriority();
        } else if (d instanceof GarDemand) {
            return ((GeneralizedOrderRequest) ((GarDemand) d).gar.getParent()).getPriority();
        } else {
            return 10; // default priority
        }
    }

    @Override
    @Nullable
    protected MaterialInfo getMaterialInfo(Material m) {
        return null;
    }

    @Override
    protected void pair(@Nullable GeneralizedActionRequest gar, Demand demand, Material material, double qty) {
        if (gar == null) {
            return; // only in outOfPlan case
        }

        // Example: an order paired with demands of priority 7 and then 3 ends at 3; the first
        // pairing replaces the 5 set by registerGor even when it is larger.
        int priority = getPriority(demand);
        GeneralizedOrderRequest gor = (GeneralizedOrderRequest) gar.getParent();

        if (priorityUpdated.contains(gor)) {
            gor.setPriority(Math.min(priority, gor.getPriority()));
        } else {
            gor.setPriority(priority);
            priorityUpdated.add(gor);
        }
    }



}
