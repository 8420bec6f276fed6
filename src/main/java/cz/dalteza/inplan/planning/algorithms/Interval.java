package cz.dalteza.inplan.planning.algorithms;

/**
 * Time interval [start, end) in milliseconds.
 */
public class Interval {

	private final long start;
	private final long end;

	public Interval(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
