package log;

import org.slf4j.LoggerFactory;

/**
 * Sets up logging of the planner: SLF4J with its simple backend, writing to the standard error stream.
 * <p>
 * The settings can be overridden by the {@code org.slf4j.simpleLogger.*} system properties.
 */
public final class Logging {

	private static final String PREFIX = "org.slf4j.simpleLogger.";

	private Logging() {
	}

	/**
	 * Initializes logging; must be called before the first logger is created.
	 */
	public static void init() {
		setDefault("defaultLogLevel", "info");
		setDefault("showDateTime", "true");
		setDefault("dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
		setDefault("showShortLogName", "true");
		LoggerFactory.getLogger(Logging.class).debug("Logging initialized");
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(PREFIX + key) == null)
			System.setProperty(PREFIX + key, value);
	}
}
