/*
 * Points the osm2po Log at LogJclWriter and captures what reaches the java.util.logging logger
 * "osm2po" with an in-memory Handler. The test then checks that only the warning, above the
 * logger's INFO level, arrives.
 */
package de.cm.osm2po.logging;

import static org.junit.Assert.assertEquals;

import de.cm.osm2po.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LogJclWriterTest {

	@Test
	public void handsTheEntriesAtOrAboveTheLoggersLevelToCommonsLogging() {
		// commons-logging finds no other backend on the classpath and writes to java.util.logging
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			@Override public void publish(LogRecord record) { records.add(record); }
			@Override public void flush() { }
			@Override public void close() { }
		};
		Logger jul = Logger.getLogger("osm2po");
		jul.addHandler(handler);
		// Stops records from also going to the console handlers of the parent loggers.
		jul.setUseParentHandlers(false);
		// INFO is the threshold that drops the debug entry and lets the warning through.
		jul.setLevel(Level.INFO);
		try {
			Config config = new Config("log.5.class=de.cm.osm2po.logging.LogJclWriter");
			Log log = config.getLog().unlock();
			records.clear(); // what Config logged
			log.debug("below");
			log.warn("above");
			assertEquals(1, records.size());
			assertEquals(Level.WARNING, records.get(0).getLevel());
			assertEquals("above", records.get(0).getMessage());
			config.close();
		} finally {
			jul.removeHandler(handler);
			jul.setUseParentHandlers(true);
			// A null level makes the logger inherit its parent's level again.
			jul.setLevel(null);
		}
	}

}
