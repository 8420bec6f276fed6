package cz.dalteza.inplan.report.urgentpath;

import cz.dalteza.inplan.mrp.CustomerRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logicka cast vypoctu cekani pred nebo mezi GAR, kterou lze menit.
 */
public interface InitialWaitingAnalyzer {

	/**
	 * Results go only into builder. With a null firstGar, implementations use the fixation date
	 * instead of an authorization time.
	 */
	void initialWaiting(@Nonnull PathNode firstNode, @Nullable GarPathNode firstGar,
						@Nonnull CustomerRequest cr, UrgentPathInfoBuilder builder);

}
