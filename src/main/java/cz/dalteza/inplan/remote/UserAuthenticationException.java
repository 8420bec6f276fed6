package cz.dalteza.inplan.remote;

/**
 * Thrown when an operation needs an authenticated user but nobody has
 * successfully logged in to the server.
 */
public class UserAuthenticationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UserAuthenticationException() {
    super("User is not authenticated.");
  }
}
