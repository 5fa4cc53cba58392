/*
 * Buffers log lines at or above a configured level and posts them in batches as JSON to a Slack
 * incoming-webhook URL. open reads the log.<index>.* settings, builds the URL, and starts a
 * background thread that flushes the buffer once per interval. log appends to the shared buffer
 * under the object's lock, and it flushes at once for levels from LEVEL_MESSAGE up or when the
 * buffer reaches its size limit. Each flush hands the text to a five-thread pool that does the
 * HTTPS POST. open must run before log or close, because it creates the buffer, the pool and the
 * URL.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.JsonBuilder;
import de.cm.osm2po.misc.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class LogSlackWriter implements LogWriter {

    /**
     * Volatile so that the interval thread sees close() set it without taking the lock.
     */
    private volatile boolean closed;
    private Log log;

    private int logLevel; // min logLevel by default all
    /**
     * Text waiting to be sent, one line per message with its level prefix; appended and drained
     * only under this object's lock.
     */
    private StringBuilder logHistory;
    private int maxHistoryLength;

    private URL channelUrl;

    private ExecutorService senderThreads;
    private Thread intervalSenderThread;
    private long interval;

    @Override
    public LogWriter setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public LogWriter open(Config config, int index) {

        // The writer's own status and error lines go through this Log rather than through the
        // writer itself.
        log = config.getLog().createNonSelfCallingWriterLog(this);

        String prefix = "log." + index + ".";

        String channel = config.getProperty(prefix + "channel");
        if (null == channel) {
            throw new IllegalArgumentException(prefix + "channel not set");
        }

        // A channel given as "T/B/X" and one given as "/T/B/X" both end up as
        // ".../services/T/B/X".
        if (!channel.startsWith("/")) {
            channel = "/" + channel;
        }

        try {
            channelUrl = new URL("https://hooks.slack.com/services" + channel);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        closed = false;

        // Messages below this level are dropped in log(); the default setting is "warn".
        setLogLevel(Log.translateLogLevel(config.getProperty(prefix + "level", "warn")));
        logHistory = new StringBuilder();
        // The setting counts units of 1024 characters, so the default of 1024 gives a limit of
        // 1,048,576 characters before an early flush.
        maxHistoryLength = 1024 * Integer.parseInt(config.getProperty(prefix + "maxchars", "1024"));
        // The setting is in minutes, so the default of 60 gives 3,600,000 ms between timed
        // flushes.
        interval = 60000 * Integer.parseInt(config.getProperty(prefix + "interval", "60"));

        // Posting runs on these threads, so log() only enqueues a send; at most five posts run at
        // once and the rest wait in the pool's queue.
        senderThreads = Executors.newFixedThreadPool(5);
        intervalSenderThread = new Thread(new IntervalSender());
        intervalSenderThread.start();

        return this;
    }

    @Override
    public void log(String msg, int logLevel) {
        if (closed) {
            return;
        }
        if (logLevel < this.logLevel) {
            return;
        }
        // progress messages are not sent
        if (logLevel == Log.LEVEL_PROGRESS) {
            return;
        }
        synchronized (this) {
            // The level is used as an index, so it must lie within LEVEL_PREFIX_ARR.
            String levelStr = Log.LEVEL_PREFIX_ARR[logLevel];
            logHistory.append(levelStr + msg).append('\n');
        }
        // severe messages and a full history are sent immediately
        if (logLevel >= Log.LEVEL_MESSAGE || logHistory.length() >= maxHistoryLength) {
            sendHistory();
        }
    }

    /**
     * Takes a snapshot of the buffer and empties it in one locked step, so a line appended
     * meanwhile goes into the next batch rather than being lost or sent twice.
     */
    private synchronized void sendHistory() {
        if (logHistory.length() > 0) {
            String message = logHistory.toString();
            logHistory.setLength(0);
            senderThreads.execute(new Sender(log, channelUrl, message));
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        try {
            log.info("SLACK starting close sequence");
            closed = true;
            // Wakes the timer thread from its sleep, so it ends through the InterruptedException
            // branch instead of waiting out the interval.
            intervalSenderThread.interrupt();
            // Sends whatever is left before shutdown(); after shutdown() the pool would reject the
            // task.
            sendHistory();
            senderThreads.shutdown();
            if (senderThreads.awaitTermination(5, TimeUnit.SECONDS)) {
                log.info("SLACK closed");
            } else {
                log.warn("SLACK closed but not all messages sent");
            }
        } catch (Throwable t) {
            log.error(t);
        }
    }


    /**
     * Loops until closed, sleeping one interval and then flushing a non-empty buffer; the second
     * closed check skips a flush that close() already performed.
     */
    private class IntervalSender implements Runnable {
        public void run() {
            LogSlackWriter lm = LogSlackWriter.this;
            try {
                while (!lm.closed) {
                    Thread.sleep(lm.interval);
                    if (lm.closed) {
                        return;
                    }
                    if (lm.logHistory.length() > 0) {
                        lm.log.info("SLACK " + LogSlackWriter.this.getClass().getSimpleName()
                                + "-Interval reached. Flushing - " + Utils.TS());
                        lm.sendHistory();
                    } else {
                        lm.log.info("SLACK LogHistory is empty. Nothing sent - " + Utils.TS());
                    }
                }
            } catch (InterruptedException ie) {
                lm.log.info("SLACK " + LogSlackWriter.this.getClass().getSimpleName()
                        + getClass().getSimpleName() + " interrupted");
            } catch (Throwable t) {
                lm.log.error(t);
            }
        }
    }

    /**
     * One POST of one batch; each exception is caught and logged, so a failed send drops that
     * batch and leaves the pool thread free.
     */
    private static class Sender implements Runnable {
        private final Log log;
        private final String message;
        private URL channel;

        public Sender(Log log, URL channel, String message) {
            this.log = log;
            this.message = message;
            this.channel = channel;
        }

        @Override
        public void run() {
            try {
                log.progress("SLACK Log to " + channel);
                final String json = JsonBuilder.build(message, "text");
                final byte[] payload = json.getBytes(StandardCharsets.UTF_8);
                final HttpsURLConnection conn = (HttpsURLConnection) channel.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Content-Length", String.valueOf(payload.length));
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(payload);
                os.close();
                // Asking for the response makes the request complete; for an HTTP error status it
                // throws, and the error is logged below.
                InputStream is = conn.getInputStream();
                is.close();
            } catch (Exception e) {
                log.error(e);
            }
        }
    }
}
