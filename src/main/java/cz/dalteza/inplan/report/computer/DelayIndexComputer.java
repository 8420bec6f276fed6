/*
 * Scores how much each capability, consumed material and tool contributes to the delays of
 * customer requests. The constructor runs the whole evaluation once. For each delayed customer
 * request it computes the urgent path, and a visitor walks that path's waitings. For each waiting,
 * the visitor adds to a per-resource index the waiting length, capped at the request's delay and
 * divided by delay times priority. All three maps are then divided by one shared maximum, so
 * values are comparable across resource kinds, and the getters only read the finished maps.
 */
package cz.dalteza.inplan.report.computer;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import cz.dalteza.inplan.mrp.CustomerRequest;
import cz.dalteza.inplan.report.urgentpath.AuthorizationWaiting;
import cz.dalteza.inplan.report.urgentpath.CapacityWaiting;
import cz.dalteza.inplan.report.urgentpath.MaterialWaiting;
import cz.dalteza.inplan.report.urgentpath.ReleaseDateWaiting;
import cz.dalteza.inplan.report.urgentpath.ToolWaiting;
import cz.dalteza.inplan.report.urgentpath.UrgentPathAnalyzer;
import cz.dalteza.inplan.report.urgentpath.UrgentPathInfo;
import cz.dalteza.inplan.report.urgentpath.UrgentPathInfoBuilder;
import cz.dalteza.inplan.report.urgentpath.Waiting;
import cz.dalteza.inplan.report.urgentpath.WaitingVisitor;
import cz.dalteza.inplan.shop.Material;
import cz.dalteza.inplan.superplan.Superplan;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates resources delay index.
 */
public class DelayIndexComputer {

    private static final Logger log = LoggerFactory.getLogger(DelayIndexComputer.class);

    /**
     * Waitings of at most one minute (60,000 ms) are ignored by updateIndex; one of exactly 60,000
     * ms is also skipped because the comparison is <=.
     */
    @VisibleForTesting
    static final long SMALL_WAITING_THRESHOLD = 60 * 1000L;

    /**
     * Accumulator whose mutators are private, so only the computer can change it and callers of
     * the getters can only read values.
     */
    public static class DelayIndex {
        private double index;

        public double getIndex() {
            return index;
        }

        private void addIndex(double val) {
            this.index += val;
        }

        private void setIndex(double index) {
            this.index = index;
        }
    }

    /**
     * Keyed by capability name or by authorization constraint id, and filled only while the
     * constructor runs.
     */
    private final Map<String, DelayIndex> capabilityIndexes = Maps.newHashMap();
    private final Map<String, DelayIndex> materialIndexes = Maps.newHashMap();
    private final Map<String, DelayIndex> toolIndexes = Maps.newHashMap();

    public DelayIndexComputer(Superplan superplan) {
        evaluateResources(superplan);
    }

    /**
     * Evaluates delay indexes for resources of the given superplan.
     */
    private void evaluateResources(Superplan superplan) {
        UrgentPathAnalyzer upa = new UrgentPathAnalyzer(superplan);
        UrgentPathInfoBuilder builder = UrgentPathInfo.builder(superplan);

        DelayIndexUpdater delayIndexUpdater = new DelayIndexUpdater();

        for (CustomerRequest cr : superplan.getCustomerRequests()) {
            UrgentPathInfo urgentPathInfo = builder.build(upa.computeUrgentPath(cr), cr);
            if (!urgentPathInfo.isCrDelayed()) {
                continue;
            }

            long crDelay = urgentPathInfo.getCrDelay();
            // The product is floored at 1, so the divisor is never zero or negative. Example: a
            // delay of 120,000 ms with priority 2 gives a factor of 1/240,000, so long-delayed or
            // high-priority requests weigh less per millisecond.
            double factor = 1.0 / Math.max((crDelay * cr.getPriority()), 1L);

            // One updater is reused for every request, so both setters must run before accept;
            // otherwise the previous request's delay and factor would apply.
            delayIndexUpdater.setCrDelay(crDelay);
            delayIndexUpdater.setFactor(factor);

            // Dispatches each waiting on this request's urgent path to the matching visit method
            // of the updater.
            urgentPathInfo.accept(delayIndexUpdater);
        }

        // normalize all index types by their common maximum
        double max = maxIndex(toolIndexes, capabilityIndexes, materialIndexes);
        normalizeIndexes(toolIndexes, max);
        normalizeIndexes(capabilityIndexes, max);
        normalizeIndexes(materialIndexes, max);
    }

    /**
     * Starts from 0, so empty maps give 0 and only positive indexes can raise the result.
     */
    @SafeVarargs
    private static double maxIndex(Map<String, DelayIndex>... idxMaps) {
        double max = 0;
        for (Map<String, DelayIndex> indexes : idxMaps) {
            for (DelayIndex delayIndex : indexes.values()) {
                if (max < delayIndex.getIndex()) {
                    max = delayIndex.getIndex();
                }
            }
        }
        return max;
    }

    private void normalizeIndexes(Map<String, DelayIndex> delayIndexes, double max) {
        for (DelayIndex idx : delayIndexes.values()) {
            idx.setIndex(idx.getIndex() / max);
        }
    }

    /**
     * Gives computed delay indexes.
     *
     * @return map: tool name -> index.
     */
    public Map<String, DelayIndex> getToolIndexes() {
        return Collections.unmodifiableMap(toolIndexes);
    }

    /**
     * Gives computed delay indexes.
     *
     * @return map: capability name -> index.
     */
    public Map<String, DelayIndex> getCapabilityIndexes() {
        return Collections.unmodifiableMap(capabilityIndexes);
    }

    /**
     * Gives computed delay indexes.
     *
     * @return map: material name -> index.
     */
    public Map<String, DelayIndex> getMaterialIndexes() {
        return Collections.unmodifiableMap(materialIndexes);
    }

    /**
     * Consumed materials are looked up among material indexes and all others among tool indexes,
     * by name; a name with no recorded waiting yields 0.
     */
    public double getDelayIndex(@Nonnull Material material) {
        DelayIndex res;
        if (material.isConsumed()) {
            res = materialIndexes.get(material.getName());
        } else {
            res = toolIndexes.get(material.getName());
        }
        return res != null ? res.getIndex() : 0;
    }

    public double getDelayIndex(@Nonnull String capability) {
        Preconditions.checkNotNull(capability);
        DelayIndex delayIndex = capabilityIndexes.get(capability);
        return delayIndex != null ? delayIndex.getIndex() : 0;
    }

    /**
     * Finds capability with highest delay index.
     *
     * @return capability most delayed on or null if there is no such.
     */
    @Nullable
    public String getMostDelayingCapability() {
        return getMostDelayingResource(capabilityIndexes);
    }

    /**
     * Finds material with highest delay index.
     *
     * @return material most delayed on or null if there is no such.
     */
    @Nullable
    public String getMostDelayingMaterial() {
        return getMostDelayingResource(materialIndexes);
    }

    /**
     * Finds tool with highest delay index.
     *
     * @return tool most delayed on or null if there is no such.
     */
    @Nullable
    public String getMostDelayingTool() {
        return getMostDelayingResource(toolIndexes);
    }

    /**
     * With a start of 0 and a strict comparison, ties keep the first entry seen in hash-map order,
     * and a map whose indexes are all 0 or below returns null.
     */
    @Nullable
    private String getMostDelayingResource(Map<String, DelayIndex> indexMap) {
        double max = 0;
        String maxRes = null;
        for (Map.Entry<String, DelayIndex> entry : indexMap.entrySet()) {
            DelayIndex idx = entry.getValue();
            if (max < idx.getIndex()) {
                max = idx.getIndex();
                maxRes = entry.getKey();
            }
        }
        return maxRes;
    }

    /**
     * Inner class, so it writes straight into the outer computer's three maps; crDelay and factor
     * describe the request currently being visited.
     */
    private class DelayIndexUpdater implements WaitingVisitor {

        private long crDelay;
        private double factor;

        public void setCrDelay(long crDelay) {
            this.crDelay = crDelay;
        }

        public void setFactor(double factor) {
            this.factor = factor;
        }

        private void updateIndex(@Nonnull String id,
                                 @Nonnull Map<String, DelayIndex> indexMap,
                                 @Nonnull Waiting waiting) {
            if (waiting.getLength() <= SMALL_WAITING_THRESHOLD) {
                return;
            }

            DelayIndex idx = indexMap.get(id);
            if (null == idx) {
                idx = new DelayIndex();
                indexMap.put(id, idx);
            }

            // A waiting counts at most the request's own delay. Example: a 300,000 ms waiting with
            // crDelay 120,000 ms and factor 1/240,000 adds 120,000 / 240,000 = 0.5.
            idx.addIndex(Math.min(waiting.getLength(), crDelay) * factor);
        }

        @Override
        public void visit(CapacityWaiting waiting) {
            updateIndex(waiting.getCapability(), capabilityIndexes, waiting);
        }

        @Override
        public void visit(AuthorizationWaiting waiting) {
            String constraint = waiting.getConstraint();

            // With a constraint, the waiting is charged to capabilityIndexes under the constraint
            // id; without one, only a debug line naming the GOR and action is written and no index
            // changes.
            if (constraint != null) {
                updateIndex(constraint, capabilityIndexes, waiting);
            } else {
                StringBuilder sb = new StringBuilder();
                if (waiting.getGor() != null) {
                    sb.append(waiting.getGor().getId());
                    if (waiting.getGar() != null) {
                        sb.append(':').append(waiting.getGar().getAction());
                    }
                } else {
                    sb.append("unknown");
                }

                log.debug("Cannot find authorization waiting constraint id for waiting on {}.", sb.toString());
            }
        }

        @Override
        public void visit(ToolWaiting waiting) {
            // Every listed tool receives the full weight of the waiting, so a waiting on two tools
            // adds the same amount to each of them.
            Iterator iterator = waiting.getMaterials().iterator();
            while (iterator.hasNext()) {
                Material mat = (Material) iterator.next();
                updateIndex(mat.getName(), toolIndexes, waiting);
            }
        }

        @Override
        public void visit(MaterialWaiting waiting) {
            // Same handling as tool waitings, but recorded in materialIndexes, which getDelayIndex
            // reads for consumed materials.
            Iterator iterator = waiting.getMaterials().iterator();
            while (iterator.hasNext()) {
                Material mat = (Material) iterator.next();
                updateIndex(mat.getName(), materialIndexes, waiting);
            }
        }

        @Override
        public void visit(ReleaseDateWaiting waiting) {
            // ReleaseDateWaiting does not influence any resource
        }
    }
}
