package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.EventListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * A list of event listeners registered under their listener type, like
 * {@link javax.swing.event.EventListenerList} but without Swing and with
 * type-safe access. It is safe to add or remove listeners while the listeners
 * are being notified.
 */
public class EventListenerList2 {

	/** One registered listener together with the type it was registered under. */
	private static final class Entry {
		private final Class<?> type;
		private final EventListener listener;

		private Entry(Class<?> type, EventListener listener) {
			this.type = type;
			this.listener = listener;
		}
	}

	private final List<Entry> entries = new CopyOnWriteArrayList<>();

	/**
	 * Registers the listener under the given type. Adding the same listener
	 * twice makes it notified twice.
	 */
	public synchronized <T extends EventListener> void add(@Nonnull Class<T> type, @Nonnull T listener) {
		Preconditions.checkNotNull(type);
		Preconditions.checkArgument(type.isInstance(Preconditions.checkNotNull(listener)),
				"Listener %s is not an instance of %s", listener, type);
		entries.add(new Entry(type, listener));
	}

	/**
	 * Removes the listener registered last under the given type; does nothing
	 * if it is not registered.
	 */
	public synchronized <T extends EventListener> void remove(@Nonnull Class<T> type, T listener) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			final Entry e = entries.get(i);
			if (e.type == type && e.listener == listener) {
				entries.remove(i);
				return;
			}
		}
	}

	/**
	 * @return the listeners registered under the given type, in the order they
	 *         were added; later changes of this list do not affect the result
	 */
	@Nonnull
	public <T extends EventListener> List<T> getListeners(@Nonnull Class<T> type) {
		final ImmutableList.Builder<T> result = ImmutableList.builder();
		for (Entry e : entries) {
			if (e.type == type) {
				result.add(type.cast(e.listener));
			}
		}
		return result.build();
	}
}
