package cz.dalteza.inplan.planning.algorithms;

/**
 * Direction of processing in time.
 */
public enum Direction {
	FORWARD,
	/**
	 * Processing towards earlier times; filtering then clips the end of an activity, not its
	 * start, at the cut time.
	 */
	BACKWARD;
}
