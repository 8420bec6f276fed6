package cz.dalteza.inplan.util.errlog;

import com.google.common.base.Preconditions;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Log of the problems encountered while importing data and planning; iterable over its items
 * in the order in which they were added.
 */
public class ErrorLog implements Iterable<ErrorLogItem> {

    private final List<ErrorLogItem> items = new CopyOnWriteArrayList<>();

    /**
     * Adds a problem.
     *
     * @param priority       priority of the problem, the higher the more serious
     * @param messageKey     key of the problem's message in the message bundles
     * @param nameValuePairs names and values put into the message, alternating: name1, value1, name2, value2, ...
     */
    public void add(int priority, String messageKey, Object... nameValuePairs) {
        Preconditions.checkArgument(nameValuePairs.length % 2 == 0, "names and values must be in pairs");
        items.add(new ErrorLogItem(priority, messageKey, nameValuePairs));
    }

    @Override
    public Iterator<ErrorLogItem> iterator() {
        return items.iterator();
    }
}
