/*
 * Implements LogWriter as a no-op: messages are dropped, and open and setLogLevel return this so
 * calls can be chained.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

/**
 * No-op implementation of LogWriter
 */
public class LogWriterAdapter implements LogWriter {

    @Override
    public LogWriter open(Config config, int logIndex) {
        return this;
    }

    @Override
    public void log(String msg, int level) {
    }

    @Override
    public LogWriter setLogLevel(int level) {
        return this;
    }

    @Override
    public int getLogLevel() {
        // The level stays 0 whatever setLogLevel was given.
        return 0;
    }

    @Override
    public void close() {
    }
}
