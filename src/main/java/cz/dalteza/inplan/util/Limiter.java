package cz.dalteza.inplan.util;

import com.google.common.base.Preconditions;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class for message-limiting of continuous mass transmission of messages.
 * Used mostly for GUI updates when the task produces status messages in short intervals.
 * In such case, too many updates would slow down the GUI and the message itself is not
 * that important that there is a need to process all of them.
 *
 * @param <T> Type of messages.
 */
public class Limiter<T> {

	/**
	 * Timeout in ms for sending a single message.
	 */
	private final int timeout;

	/**
	 * Callback means to call callback when
	 * a message has to be delivered.
	 */
	private final LimiterCallback<T> callback;

	/**
	 * Time of the last message.
	 * <p>
	 * Access to this property is volatile. It is modified by {@link #process(Object)}
	 * and by the timer task.
	 */
	private volatile long lastMessageTime = 0L;

	/**
	 * The timer scheduling the delayed messages.
	 */
	private Timer timer;

	/**
	 * The buffer of the pending message.
	 * <p>
	 * Access to this property is atomic. The task running through timer
	 * and methods {@link #process(Object)} and {@link #stop()} are allowed
	 * to modify this property.
	 */
	private AtomicReference<T> pendingMessage;

	/**
	 * If true, no message can be processed.
	 */
	private boolean stopped;

	/**
	 * Callback for the class that uses this class.
	 *
	 * @param <T> Type of messages.
	 */
	public interface LimiterCallback<T> {

		/**
		 * The handler for the passed message
		 */
		public void onMessage(T message);

	}

	/**
	 * The timer task which sends the pending message (via the callback).
	 * <p>
	 * The task is scheduled by {@link Limiter#process(Object)} when a message
	 * arrives sooner than the timeout allows and no message is pending yet.
	 */
	private class LimiterTimerTask extends TimerTask {

		@Override
		public void run() {
			// Clearing the buffer first lets a later process() call schedule a new task.
			T message = pendingMessage.getAndSet(null);
			if (message != null) {
				lastMessageTime = System.currentTimeMillis();
				callback.onMessage(message);
			}
		}

	}

	/**
	 * Constructs the object with default timeout.
	 *
	 * @param callback Message handler.
	 */
	public Limiter(LimiterCallback<T> callback) {
		this(callback, 1000);
	}

	/**
	 * Creates the limiter.
	 *
	 * @param callback Message handler.
	 * @param timeout Length of the interval between two
	 *   messages in milliseconds.
	 * @throws NullPointerException Callback is null.
	 * @throws IllegalArgumentException Timeout is zero or negative.
	 */
	public Limiter(LimiterCallback<T> callback, int timeout) {
		Preconditions.checkNotNull(callback);
		Preconditions.checkArgument(timeout > 0, "Timeout must be positive number.");
		this.callback = callback;
		this.timeout = timeout;
		// java.util.Timer runs its own non-daemon thread, which stays alive until stop() cancels
		// it.
		timer = new Timer();
		pendingMessage = new AtomicReference<T>();
		stopped = false;
	}

	/**
	 * Passes a message further.
	 * The message is either delivered at once or buffered (replacing
	 * an older pending message) when there is a necessity to wait.
	 *
	 * @param message The message.
	 */
	public void process(T message) {
		Preconditions.checkNotNull(message, "Message passed to the limiter cannot be null.");
		Preconditions.checkState(!stopped, "Limiter has already been stopped.");
		long msgTime = System.currentTimeMillis();
		long delta = msgTime - lastMessageTime;
		// lastMessageTime starts at 0, so the first message is always delivered at once, on the
		// caller's thread.
		if (delta >= timeout) {
			callback.onMessage(message);
			lastMessageTime = msgTime;
		} else {
			// For example, with a timeout of 1000, a message arriving 300 ms after the last one is
			// held for 700 ms. Later messages in that window replace it without scheduling again.
			T oldMessage = pendingMessage.getAndSet(message);
			// Only the first buffered message schedules a task; delayed delivery runs on the timer
			// thread.
			if (oldMessage == null) {
				timer.schedule(new LimiterTimerTask(), timeout - delta);
			}
		}
	}

	/**
	 * Stops the limiter and dispatches the last message if necessary.
	 */
	public void stop() {
		Preconditions.checkState(!stopped, "Limiter has already been stopped.");
		stopped = true;
		// The timer is cancelled before draining. getAndSet lets only one of the task and stop()
		// take the pending message, so it is delivered at most once.
		timer.cancel();
		T message = pendingMessage.getAndSet(null);
		if (message != null) {
			callback.onMessage(message);
		}
	}

}
