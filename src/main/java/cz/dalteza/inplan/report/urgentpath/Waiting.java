/*
 * Common view of a waiting period on the urgent path: its length, its start time, an optional GAR
 * and GOR, and visitor dispatch.
 */
package cz.dalteza.inplan.report.urgentpath;

import cz.dalteza.inplan.superplan.GeneralizedActionRequest;
import cz.dalteza.inplan.superplan.GeneralizedOrderRequest;

import javax.annotation.Nullable;

public interface Waiting {

	long getLength();
	
	/**
	 * Gets the start time of this waiting.
	 */
	long getFrom();
	
	@Nullable
	GeneralizedActionRequest getGar();
	
	@Nullable
	GeneralizedOrderRequest getGor();
	
	void accept(WaitingVisitor visitor);
	
}
