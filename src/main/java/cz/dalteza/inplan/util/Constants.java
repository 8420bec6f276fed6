package cz.dalteza.inplan.util;

/**
 * Various constants and small utilities.
 *
 * Not defined here, but related to application:
 *     #{@link ApplicationProperties} - properties
 *
 */
public final class Constants {
    
    /** Default root username. */
    public static final String DEFAULT_ROOT_USERNAME = "planadmin";

    /** Double compare tolerance. */
    public static final double DOUBLE_ZERO = 0.0000001;

    /**
     * Braced segments in these paths are template variables, substituted per call.
     */
    public static final String API_BASE_URL = "/api";
    public static final String API_REFRESH = "/refresh";
    public static final String API_ROLES = "/roles";
    public static final String API_REVISIONS = "/revisions";
    public static final String API_LATEST_CONFIGURATION = "/latest-configuration";
    public static final String API_LATEST_PLAN = "/latest-plan";
    
    public static final String API_HISTORICAL_PLAN = "/historical-plan/revision/{revision}";
    /**
     * Carries the variant as a query parameter, unlike the other paths.
     */
    public static final String API_HISTORICAL_PLAN_VARIANT_CLIENT =
            "/historical-plan/revision/{revision}?variant={variant}";
    
    public static final String API_LATEST_PLAN_REVISION = "/latest-plan-revision";
    /**
     * force is a path segment, not a query parameter.
     */
    public static final String API_EXPORT_PLAN = "/export/{force}";
    public static final String API_SERVER_NAME = "/server-name";
    // import original plan from file
    public static final String API_IMPORT = "/import";
    // import original SQL data set
    public static final String API_IMPORT_SQL_SET = "/import-sql-set";
    // import original SQL data get info
    public static final String API_IMPORT_SQL_GET = "/import-sql-get";
    // delete original SQL data
    public static final String API_IMPORT_SQL_REMOVE = "/import-sql-remove";   
    // export archive with exported plan and sql
    public static final String API_EXPORT = "/export";
    // run server-side task
    public static final String API_RUN_TASK = "/run-task/{name}";
    public static final String API_CHECK_ACCESS = "/check-access";
    public static final String API_PLUGINS = "/plugins/{kind}";
    public static final String API_UI_USER_SETTINGS = "/ui-user-settings";
    public static final String API_IS_MAINTENANCE_MODE = "/is-maintenance-mode";

    // parameters name as defined in API_X constants
    public static final String API_PARAM_TABLES = "tables[]";
    /**
     * Parameter names must match those used in the API paths above.
     */
    public static final String API_PARAM_NAME = "name";
    // SQL style of import SQL data export file
    public static final String API_PARAM_IMPORT_SQL_STYPE = "stype";
   
    /** Default root role. */
    public static final String AUTH_ROOT = "ROOT";

    /**
     * Throws even if reached by reflection, so no instance can exist.
     */
    private Constants() {
        throw new UnsupportedOperationException();
    }
}
