/*
 * Unchecked exception for a plan that cannot be used further. Whatever message is passed to a
 * constructor, getLocalizedMessage returns the localized "plan_not_valid" text.
 */
package cz.dalteza.inplan.validation;

import cz.dalteza.inplan.util.Localizer;

/**
 * The plan is too invalid to be used further.
 */
public class PlanNotValidException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public PlanNotValidException() {
    super();
  }

  public PlanNotValidException(String message) {
    super(message);
  }

  public PlanNotValidException(Throwable cause) {
    super(cause);
  }

  public PlanNotValidException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public String getLocalizedMessage() {
    // Ignores the stored message; getMessage still returns whatever message was given to the
    // constructor.
    return Localizer.getString("plan_not_valid");
  }
}
