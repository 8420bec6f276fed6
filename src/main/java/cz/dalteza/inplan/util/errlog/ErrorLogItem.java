package cz.dalteza.inplan.util.errlog;

import cz.dalteza.inplan.util.Localizer;

/**
 * One problem of an {@link ErrorLog}.
 */
public class ErrorLogItem {

    /** Severity of a problem, derived from its priority. */
    public enum Level {
        WARNING,
        ERROR
    }

    /** Lowest priority of a problem that is an {@link Level#ERROR}. */
    static final int ERROR_PRIORITY = 2;

    private final int priority;
    private final String messageKey;
    private final Object[] nameValuePairs;

    ErrorLogItem(int priority, String messageKey, Object[] nameValuePairs) {
        this.priority = priority;
        this.messageKey = messageKey;
        this.nameValuePairs = nameValuePairs.clone();
    }

    public int getPriority() {
        return priority;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Level getLevel() {
        return priority >= ERROR_PRIORITY ? Level.ERROR : Level.WARNING;
    }

    /**
     * Returns the localized text of the message key, with each {@code {name}} replaced by the named value.
     */
    public String getMessage() {
        String msg = Localizer.getString(messageKey);
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            msg = msg.replace("{" + nameValuePairs[i] + "}", String.valueOf(nameValuePairs[i + 1]));
        }
        return msg;
    }

    @Override
    public String toString() {
        return messageKey + " (" + priority + "): " + getMessage();
    }
}
