package cz.dalteza.inplan.remote;

import java.util.Collections;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Keeps the current authentication state shared by all processing threads.
 * Only one user is expected to be authenticated at a time.
 */
public abstract class InSecurityManager {

  private static Logger log = LoggerFactory.getLogger(InSecurityManager.class);

  private static String username;
  private static String password;
  private static List<String> userRoles = Collections.emptyList();
  private static boolean sane = false;

  /**
   * System property which, when set, bypasses the authentication checks.
   */
  private static final String BACKDOOR_PROPERTY = "backdoor";

  public static boolean isBackdoorEnabled() {
    return System.getProperty(BACKDOOR_PROPERTY) != null;
  }

  public static String getUsername() {
    checkSanity();
    if (isBackdoorEnabled()) {
      return "";
    }
    return username;
  }

  public enum Access {
    /** Logged in and entry ok */
    OK,
    /** No entry, wrong login */
    DENIED,
    /** No entry, unable to connect, server not working etc. */
    UNAVAILABLE
  }

  /**
   * Checks whether the current user has the given user role. Users with the
   * ROOT role, as well as the backdoor, pass every check.
   *
   * @param userRole User role required for the requested permission
   * @return Whether the user is authorized by {@code userRole}
   */
  public static boolean hasUserRole(String userRole) {
    checkSanity();
    return isBackdoorEnabled() || userRoles.contains("ROOT") || userRoles.contains(userRole);
  }

  /**
   * Returns whether the entered credentials are valid. On success, stores the
   * credentials and loads the user roles from the back-end.
   *
   * @return Login was successful or not
   * @throws HttpClientErrorException If not logged in, or there is another problem (eg. invalid plugin api)
   * @throws HttpHostConnectException Unable to connect to given server
   */
  public static Access login(String username, String password)
    throws HttpClientErrorException, HttpHostConnectException {
    try {
      ServerManager.setCredentials(username, password);
      Boolean accessAllowed = ServerManager.checkAccess();
      if (accessAllowed == null) {
        restorePreviousCredentials();
        return Access.UNAVAILABLE;
      } else if (!accessAllowed) {
        restorePreviousCredentials();
        return Access.DENIED;
      }
      InSecurityManager.userRoles = ServerManager.getUserRoles();
      InSecurityManager.username = username;
      InSecurityManager.password = password;
      sane = true;
      return Access.OK;
    } catch (Exception e) {
      log.error(e.getMessage());
      restorePreviousCredentials();

      if (e instanceof HttpClientErrorException) {
        throw (HttpClientErrorException) e;
      } else if (e instanceof HttpHostConnectException) {
        throw (HttpHostConnectException) e;
      }
      return Access.UNAVAILABLE;
    }
  }

  /**
   * Restores the previous credentials to ServerManager if the login failed.
   */
  private static void restorePreviousCredentials() {
    if (InSecurityManager.username != null) {
      try {
        ServerManager.setCredentials(InSecurityManager.username, InSecurityManager.password);
      } catch (Exception e2) {
        log.error("Could not restore the server manager to current credentials", e2);
      }
    }
  }

  /**
   * Checks that the login is valid and we did successfully synchronize
   * with the back-end.
   */
  public static void checkSanity() {
    if (!isSane()) {
      throw new UserAuthenticationException();
    }
  }

  public static boolean isSane() {
    return isBackdoorEnabled() || sane;
  }

}
