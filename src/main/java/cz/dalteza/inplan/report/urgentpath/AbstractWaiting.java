/*
 * Holds the order request, action request, start time and length shared by every waiting kind
 * built on it, and returns them through the Waiting getters. Subclasses print from as a Date and
 * length in hours, so both are kept in milliseconds.
 */
package cz.dalteza.inplan.report.urgentpath;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import javax.annotation.Nullable;

public abstract class AbstractWaiting implements Waiting {

    protected final GeneralizedOrderRequest gor;
    protected final GeneralizedActionRequest gar;
    protected final long from;
    protected final long length;

    protected AbstractWaiting(GeneralizedOrderRequest gor, GeneralizedActionRequest gar, long from, long length) {
        this.gor = gor;
        this.gar = gar;
        this.from = from;
        this.length = length;
    }

    @Override
    @Nullable
    public GeneralizedOrderRequest getGor() {
        return gor;
    }

    @Override
    @Nullable
    public GeneralizedActionRequest getGar() {
        return gar;
    }

    @Override
    public long getFrom() {
        return from;
    }

    @Override
    public long getLength() {
        return length;
    }

}
