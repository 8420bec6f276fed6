package cz.dalteza.inplan.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A time-ordered record of changes to a numeric balance (for example capacity given
 * and taken). Each event adds a positive or negative amount at a point in time; the
 * balance at a time is the initial value plus all amounts at or before that time.
 */
public class EventContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	/** One change of the balance. */
	private static final class Event implements Serializable {
		private static final long serialVersionUID = 1L;

		private final double amount;
		private final String description;

		private Event(double amount, String description) {
			this.amount = amount;
			this.description = description;
		}
	}

	private final double initialValue;
	private final TreeMap<Long, List<Event>> events = new TreeMap<>();
	private double plusSum = 0.0;
	private double minusSum = 0.0;

	/**
	 * @param initialValue balance before the first event
	 */
	public EventContainer(double initialValue) {
		this.initialValue = initialValue;
	}

	/**
	 * Records a change of the balance.
	 *
	 * @param time when the change happens
	 * @param amount change of the balance; positive adds, negative takes
	 * @param description human readable text of the change
	 */
	public void put(long time, double amount, String description) {
		List<Event> list = events.get(time);
		if (list == null) {
			list = new ArrayList<>();
			events.put(time, list);
		}
		list.add(new Event(amount, description));
		if (amount >= 0) {
			plusSum += amount;
		} else {
			minusSum -= amount;
		}
	}

	/** Gets the sum of all positive amounts. */
	public double getPlusSum() {
		return plusSum;
	}

	/** Gets the sum of all negative amounts, as a non-negative number. */
	public double getMinusSum() {
		return minusSum;
	}

	/**
	 * Gets whether the balance falls below zero at any time between {@code start} and
	 * {@code end} (both inclusive). Events before {@code start} count towards the balance.
	 */
	public boolean isNegative(long start, long end) {
		double balance = initialValue;
		for (Map.Entry<Long, List<Event>> entry : events.headMap(start, true).entrySet()) {
			balance += sum(entry.getValue());
		}
		if (balance < 0) {
			return true;
		}
		for (Map.Entry<Long, List<Event>> entry : events.subMap(start, false, end, true).entrySet()) {
			balance += sum(entry.getValue());
			if (balance < 0) {
				return true;
			}
		}
		return false;
	}

	private static double sum(List<Event> list) {
		double sum = 0.0;
		for (Event e : list) {
			sum += e.amount;
		}
		return sum;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("EventContainer [initial=").append(initialValue);
		for (Map.Entry<Long, List<Event>> entry : events.entrySet()) {
			for (Event e : entry.getValue()) {
				sb.append(", ").append(Formatter.formatMediumDateTime(entry.getKey())).append(": ").append(e.description);
			}
		}
		return sb.append(']').toString();
	}
}
