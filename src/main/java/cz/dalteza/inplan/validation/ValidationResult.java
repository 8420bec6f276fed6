package cz.dalteza.inplan.validation;

import cz.dalteza.inplan.util.problems.Problem;

import java.util.Collections;
import java.util.List;

public class ValidationResult {

  public enum PlanValidity {
    /**
     * The plan does not have problems (for it's phase).
     */
    VALID,

    /**
     * The plan has problems which will most likely cause problems if the
     * plan is used for manufacturing; but generally, it is executable.
     */
    WARNING,

    /**
     * The plan is too invalid to be used further.
     */
    ERROR
  }

  private final PlanValidity validity;

  private final List<Problem> results;

  public ValidationResult(List<Problem> results) {
    super();

    // This is a read-only view of the caller's list, not a copy, so later changes to that list
    // show through.
    this.results = Collections.unmodifiableList(results);

    // ERROR wins and ends the scan; WARNING only replaces VALID. For example, WARNING then ERROR
    // gives ERROR, and ERROR then WARNING also gives ERROR.
    PlanValidity valid = PlanValidity.VALID;
    for (Problem vr : results) {
      if (vr.getLevel() == Problem.Level.ERROR) {
        valid = PlanValidity.ERROR;
        break;
      }

      if (vr.getLevel() == Problem.Level.WARNING) {
        valid = PlanValidity.WARNING;
      }
    }

    this.validity = valid;
  }

  public ValidationResult() {
    this(Collections.<Problem> emptyList());
  }

  public PlanValidity getValidity() {
    return validity;
  }

  public boolean isValid() {
    // A plan with only warnings still counts as valid.
    return validity != PlanValidity.ERROR;
  }

  public List<Problem> getResults() {
    return results;
  }

  @Override
  public String toString() {
    return String.format("ValidationResults(%s, %s)", this.validity, this.results);
  }

}
