package cz.dalteza.inplan.planning;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PlanningListener that logs for planning progress. Suitable for long planning runs not requiring long-term
 * data storage or other functionality.
 *
 */
public class LoggingListener implements PlanningListener {

    /** Logger. */
    private static final Logger log = LoggerFactory.getLogger(LoggingListener.class);
    /** Default frequency of processing events. */
    private static final long DEFAULT_INTERVAL = 1000L;

    /** Current procession unit counter. */
    private final AtomicInteger cnt;
    /** Total number of units to process. */
    private final AtomicInteger total;
    /** Process start time. */
    private final long start = System.currentTimeMillis();
    /** Last event processing time. */
    private long lastTime = start;
    /** Count at the time of last event processing. */
    private long lastCnt = 0;

    /** Log events generator and performer. */
    private final Timer timer;

    /**
     * Constructor with default log frequency 1 sec.
     */
    public LoggingListener() {
        this(DEFAULT_INTERVAL);
    }

    /**
     * Constructor with predefined log frequency.
     * @param intervalMs The logging interval.
     */
    public LoggingListener(long intervalMs) {
        cnt = new AtomicInteger();
        total = new AtomicInteger();

        timer = new Timer("planning progress");
        // The first log comes after one interval, then repeats at a fixed rate. Timer(String)
        // starts a non-daemon thread, which keeps the JVM alive until onCancel or onFinish cancels
        // it.
        timer.scheduleAtFixedRate(new LogTask(), intervalMs, intervalMs);
    }

    @Override
    public void onProgress(PlanningProgressEvent e) {
        // Only stores the values. Logging runs on the timer thread, and the atomics make the
        // latest values visible there.
        cnt.set(e.getUnit());
        total.set(e.getUnitCount());
    }

    @Override
    public void onCancel(PlanningCanceledEvent e) {
        timer.cancel();

        log();
        log.info("Planning cancelled.");
    }

    @Override
    public void onFinish(PlanningFinishedEvent e) {
        timer.cancel();

        // The finish event carries the final counters. They are stored before the last log line so
        // that line shows them.
        cnt.set(e.getUnit());
        total.set(e.getUnitCount());

        log();
        log.info("Planning finished.");
    }

    /**
     * Performs the logging.
     */
    private void log() {
        long now = System.currentTimeMillis();

        int c = cnt.get();
        int t = total.get();

        // For example, c = 50 and t = 200 give ratio 0.25.
        double ratio = (double) c / t;

        double ops;
        if (now - lastTime > 0) {
            // Units per second since the previous log. For example, 30 units in 1500 ms gives
            // 20.0. The guard avoids dividing by zero elapsed time.
            ops = ((double) (c - lastCnt)) / (now - lastTime) * 1000.0;
        } else {
            ops = 0;
        }

        // Linear extrapolation. At ratio 0.25 after 60 s, the finish is start + 240 s.
        Date expectedFinish = new Date((long) ((now - start) / ratio) + start);

        if (log.isInfoEnabled()) {
            log.info(String.format("%d/%d (%3.3f%%) OPS: %6.2f EFT: %s", c, t, ratio * 100.0, ops, expectedFinish));
        }

        // Stored so the next OPS covers only the following interval.
        lastCnt = c;
        lastTime = now;
    }

    /**
     * TimerTask executing the logging.
     */
    private class LogTask extends TimerTask {
        @Override
        public void run() {
            log();
        }
    }
}
