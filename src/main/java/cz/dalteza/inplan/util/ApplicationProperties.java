/*
 * Holds one static property table that is filled once, when the class loads. Values are first read
 * from the resource file beside this class. Then any system property whose name matches the
 * known-name pattern replaces the file value with the same key. Callers read the table through the
 * getters, and setProperty changes it for every later reader.
 */
package cz.dalteza.inplan.util;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common access to application properties.
 *
 * Applications properties defined in "in_plan_client.properties" are overloaded
 * by command line arguments passed to application. Command line arguments
 * have form -Dproperty=value.
 */
public class ApplicationProperties {

    private final static Logger log = LoggerFactory.getLogger(ApplicationProperties.class);

    public static final String USER = "user";
    public static final String SERVER_HOST = "server_host";
    public static final String SERVER_REGISTRY_PORT = "server_registry_port";
    public static final String SERVER_URL = "server_url";
    public static final String SESSION_MANAGER_BIND_NAME = "session_manager_bind_name";
    public static final String START_PERSPECTIVE = "inplan.start.perspective";
    /**
     * Which completed filter should default selected in filters.
     */
    public static final String DEFAULT_COMPLETED_FILTER = "inplan.default_completed_filter";
    public static final String DEFAULT_REPLAN_DELAYED = "default_replan_delayed";
    /**
     * Whether data entry editors (in Request Property Editor) should use precision or not.
     */
    public static final String PROPERTY_EDITOR_HIGH_PRECISION = "property_editor.high_precision";

    /**
     * RegEx for filtering known properties from system properties.
     */
    private final static Pattern knownProps = Pattern.compile(
            "(^\\Q" + USER + "\\E$)|" +
                    "(^\\Q" + SERVER_HOST + "\\E$)|" +
                    "(^\\Q" + SERVER_REGISTRY_PORT + "\\E$)|" +
                    "(^\\Q" + SERVER_URL + "\\E$)|" +
                    "(^\\Q" + SESSION_MANAGER_BIND_NAME + "\\E$)|" +
                    "(^\\Q" + DEFAULT_COMPLETED_FILTER + "\\E$)|" +
                    "(^\\Q" + DEFAULT_REPLAN_DELAYED + "\\E$)|" +
                    "(^\\Q" + START_PERSPECTIVE + "\\E$)|" +
                    "(^\\Q" + PROPERTY_EDITOR_HIGH_PRECISION + "\\E$)|" +
                    "(^param\\..*$)");

    private static final Properties props = new Properties();
    static {        
        Properties sysProps = System.getProperties();
        // A relative resource name resolves against this class's package. If the file is missing,
        // the stream is null and load fails. The failure is caught and logged, so the table then
        // holds only the matched system properties.
        InputStream propStream = ApplicationProperties.class.getResourceAsStream("in_plan_client.properties");
        try {            
            props.load(propStream);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // filter known props from system
        for (Object propKey : sysProps.keySet()) {
            // The cast assumes every system property key is a String.
            String propName = (String) propKey;
            // Each listed key is anchored at both ends, so it must match the whole name. Names
            // starting with "param." match with any suffix. For example, "param.x" matches, but
            // "user.name" does not, because ^user$ needs the name to end after "user".
            Matcher matcher = knownProps.matcher(propName);
            // is it known property?
            if (matcher.find()) {
                // Putting the value after the file load means a system property such as
                // -Dserver_host=h wins over the file's server_host.
                props.put(propName, sysProps.get(propName));
            }
        }
    }
    
    public static Set<Map.Entry<Object, Object>> entrySet() {
        // Returns the backing entry set, not a copy, so later setProperty calls show through it.
        return props.entrySet();
    }

    public static final String getProperty(String name) {
        return props.getProperty(name);
    }

    public static final String getProperty(String name, String defaultValue) {
        // The default is used only when the key is absent.
        return props.getProperty(name, defaultValue);
    }

    public static final String getRequiredProperty(String name) throws IllegalStateException {
        String val = getProperty(name);
        // Only a missing key fails; an empty value counts as set.
        if (val == null) {
            throw new IllegalStateException("Property " + name + " is not set.");
        }
        return val;
    }

    /**
     * Sets property to global properties singleton.
     */
    public static void setProperty(String name, String value) {
        // The table is static, so this overrides file and system values for all callers.
        props.setProperty(name, value);
    }

    private ApplicationProperties() {
    }

}
