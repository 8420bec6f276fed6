/*
 * Export failure that carries three separate lists of per-gorId problems, grouped as release,
 * changeAlt and updateSchedule problems. Each Problem pairs a gorId with a description.
 */
package cz.dalteza.inplan.remote.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExportDetailedException extends ExportException {

	/**
	 * Serializable so that problems travel with the exception; its fields have no setters.
	 */
	public static class Problem implements Serializable {

		private static final long serialVersionUID = 1L;

		private String gorId;
		private String description;

		public Problem(String gorId, String description) {
			this.gorId = gorId;
			this.description = description;
		}

		public String getGorId() {
			return gorId;
		}

		public String getDescription() {
			return description;
		}
	}

	private static final long serialVersionUID = 1L;

	private List<Problem> releaseProblems;
	private List<Problem> changeAltProblems;
	private List<Problem> updateScheduleProblems;

	public ExportDetailedException(List<Problem> releaseProblems, List<Problem> changeAltProblems, List<Problem> updateScheduleProblems) {
		super();
		this.releaseProblems = copyProblemList(releaseProblems);
		this.changeAltProblems = copyProblemList(changeAltProblems);
		this.updateScheduleProblems = copyProblemList(updateScheduleProblems);
	}

	public List<Problem> getReleaseProblems() {
		return copyProblemList(releaseProblems);
	}

	public List<Problem> getChangeAltProblems() {
		return copyProblemList(changeAltProblems);
	}

	public List<Problem> getUpdateScheduleProblems() {
		return copyProblemList(updateScheduleProblems);
	}

	/**
	 * Both the constructor and every getter make a copy, so callers can neither alter the stored
	 * lists nor see later changes to their own. A null list becomes an empty one, so getters never
	 * return null.
	 */
	private List<Problem> copyProblemList(List<Problem> problems) {
		List<Problem> copy;
		if (problems != null) {
			copy = new ArrayList<Problem>(problems);
		} else {
			copy = new ArrayList<Problem>();
		}
		return copy;
	}
}
