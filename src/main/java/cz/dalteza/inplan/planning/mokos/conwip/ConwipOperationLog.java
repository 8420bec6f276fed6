/*
 * Holds one GAR's normtime allocation on an island: ConwipIslandLog creates it when the GAR's GOR
 * is allocated and sets the deallocation time once the GAR is planned. Jackson writes it through
 * its getters, so JSON keys follow getter names (requestedNt, allocT, deallocT).
 */
package cz.dalteza.inplan.planning.mokos.conwip;

/**
 * Conwip operation log provides json serializable structure to store information
 * about conwip allocations/deallocations for one operation.
 */
public class ConwipOperationLog {

    private final String gor;
    private final String action;
    private final long requestedNormtime;
    private final long allocTime;
    private final int order;
    /**
     * Stays 0 until setDeallocT runs, so 0 in the written log means no deallocation was recorded.
     */
    private long deallocTime;

    public ConwipOperationLog(String gor, String action, long requestedNormtime, int order, long allocTime) {
        this.gor = gor;
        this.action = action;
        this.requestedNormtime = requestedNormtime;
        this.allocTime = allocTime;
        this.order = order;
    }

    protected void setDeallocT(long deallocTime) {
        this.deallocTime = deallocTime;
    }


    public String getGor() {
        return gor;
    }

    public String getAction() {
        return action;
    }

    public long getRequestedNt() {
        return requestedNormtime;
    }

    public long getAllocT() {
        return allocTime;
    }

    public int getOrder() {
        return order;
    }

    public long getDeallocT() {
        return deallocTime;
    }
}
