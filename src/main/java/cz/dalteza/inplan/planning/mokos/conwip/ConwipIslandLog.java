package cz.dalteza.inplan.planning.mokos.conwip;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Conwip island log summarizes allocation/deallocation done during conwip
 * planning loop. It reflects stage of island's availability and available
 * normtime not only at the end. It also contains list of all operations that
 * required normtime from the island.
 *
 * Notes: This class is not thread safe.
 */
public class ConwipIslandLog {

    private final String islandName;
    /**
     * This is the value at log creation; it is not updated by later allocations.
     */
    private final long normtimeAvailable;
    /**
     * The linked map keeps operations in allocation order for the output. It is keyed by GAR
     * wrapper identity or equality.
     */
    private Map<GorWrapper.GarWrapper, ConwipOperationLog> opLogs;
    private boolean blocking;

    /**
     * Creates a new log providing structure to store information about
     * conwip allocations/deallocations progress.
     *
     * @param islandName name of the island on which the log is done
     * @param normtimeAvailable availability of the island
     */
    protected ConwipIslandLog(String islandName, long normtimeAvailable) {
        this.islandName = islandName;
        this.normtimeAvailable = normtimeAvailable;
        this.opLogs = Maps.newLinkedHashMap();
        this.blocking = false;
    }

    /**
     * Registers allocation of normtime by given GAR wrapper.
     *
     * @param gaw GAR wrapper allocating normtime
     * @param t time of the allocation
     */
    protected void logAllocation(@Nonnull GorWrapper.GarWrapper gaw, long t) {
        ConwipOperationLog opLog = new ConwipOperationLog(
                gaw.getParent().getGor().getId(),
                gaw.getGar().getAction().getName(),
                gaw.getRequestedNormtime(),
                gaw.getParent().getOrder(),
                t);
        ConwipOperationLog old = opLogs.put(gaw, opLog);
        // Each GAR may be allocated only once per log; a repeat throws IllegalStateException.
        Preconditions.checkState(old == null, "Allocation of %s was already logged.", gaw);
    }

    /**
     * Registers deallocation of normtime by given GAR wrapper.
     *
     * @param gaw GAR wrapper deallocating normtime
     * @param t time of the deallocation
     */
    protected void logDeallocation(@Nonnull GorWrapper.GarWrapper gaw, long t) {
        ConwipOperationLog opLog = opLogs.get(gaw);
        // A deallocation without a prior allocation throws IllegalStateException.
        Preconditions.checkState(opLog != null, "Allocation of %s was not logged before deallocation.", gaw);
        opLog.setDeallocT(t);
    }

    /**
     * Report that island was blocking further allocation of normtime.
     */
    protected void logBlock() {
        // Once set, the blocking flag is never cleared.
        blocking = true;
    }

    public Collection<ConwipOperationLog> getOperations() {
        return opLogs.values();
    }

    public long getNtAvailable() {
        return normtimeAvailable;
    }

    public String getIslandName() {
        return islandName;
    }

    public boolean isBlocking() {
        return blocking;
    }
}
