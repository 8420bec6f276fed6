package cz.dalteza.inplan.planning.mokos.conwip;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.ImmutableMap;

import cz.dalteza.inplan.shop.CapabilityIsland;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conwip log summarizes allocation/deallocation done during conwip
 * planning loop. It reflects stage of availability and available
 * normtimes not only at the end. It also contains list of all operations that
 * required normtime from islands.
 *
 * Notes: This class is not thread safe.
 */
public class ConwipLog {

    private static final Logger log = LoggerFactory.getLogger(ConwipLog.class);

    private final long fixationTime;
    private final ImmutableMap<CapabilityIsland, ConwipIslandLog> islandLogs;

    /**
     * Creates new log with logs for individual islands. This constructor copies
     * values of normtimeAvailable into immutable variable.
     *
     * @param fixationTime time of fixation which is the start of planning
     * @param normtimeAvailable availability of given islands
     */
    protected ConwipLog(long fixationTime, Map<CapabilityIsland,AtomicLong> normtimeAvailable) {
        this.fixationTime = fixationTime;
        ImmutableMap.Builder<CapabilityIsland, ConwipIslandLog> islLogBob = ImmutableMap.builder();
        for (Map.Entry<CapabilityIsland,AtomicLong> entry : normtimeAvailable.entrySet()) {
            // This copies the current counter value, so later allocations do not change the logged
            // availability.
            islLogBob.put(entry.getKey(), new ConwipIslandLog(entry.getKey().getName(), entry.getValue().get()));
        }
        islandLogs = islLogBob.build();
    }

    /**
     * Registers allocation of normtime for all islands which this gorWrapper requires.
     *
     * @param gorw gorWrapper allocating normtime
     * @param t time of the allocation
     */
    public void logAllocation(@Nonnull GorWrapper gorw, long t) {
        for (GorWrapper.GarWrapper gaw : gorw.getGarWrappers()) {
            // Every GAR island must be among the logged islands; ImmutableMap.get returns null for
            // others, which ends in NullPointerException.
            islandLogs.get(gaw.getIsland()).logAllocation(gaw, t);
        }
    }

    /**
     * Registers deallocation of normtime of one GAR.
     *
     * @param gaw GAR wrapper deallocating normtime
     * @param t time of the deallocation
     */
    public void logDeallocation(@Nonnull GorWrapper.GarWrapper gaw, long t) {
        islandLogs.get(gaw.getIsland()).logDeallocation(gaw, t);
    }

    public Collection<ConwipIslandLog> getIslands() {
        return islandLogs.values();
    }

    public long getFixationTime() {
        return fixationTime;
    }

    public void write() {
        try {
            // A new temp file is created on every write, so earlier logs are not overwritten.
            File f = File.createTempFile("conwip", ".json");
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            // Jackson serializes through public getters, producing fields such as islands and
            // fixationTime.
            mapper.writeValue(f, this);
            log.info("Wrote conwip progress log to {}", f);
        } catch (Exception e) {
            log.warn("Cannot write conwip progress log. {}", e.getMessage());
        }
    }

    public void logBlock(CapabilityIsland island) {
        islandLogs.get(island).logBlock();
    }
}
