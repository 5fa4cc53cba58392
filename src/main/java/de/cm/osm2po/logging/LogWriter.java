package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

/**
 * Abstracts the output stream for logging.
 */
public interface LogWriter {

    /**
     * Opens / initializes the log-writer with certain config
     *
     * @param config   osm2po config
     * @param logIndex index of the log
     * @return this
     */
    LogWriter open(Config config, int logIndex);

    /**
     * Sets the log level
     *
     * @param logLevel see the constants in Log
     * @return this
     */
    LogWriter setLogLevel(int logLevel);

    /**
     * @return current log level
     */
    int getLogLevel();

    /**
     * Logs a message of a certain level
     *
     * @param msg      message
     * @param logLevel see constants in Log
     */
    void log(String msg, int logLevel);

    /**
     * Closes / cleans up resources.
     */
    void close();
}
