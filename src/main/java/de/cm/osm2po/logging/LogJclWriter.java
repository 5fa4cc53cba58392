/*
 * Forwards log messages to the Apache Commons Logging logger named "osm2po", mapping each level to
 * a JCL method. Progress and note messages are dropped. The threshold defaults to LEVEL_NULL and
 * can be changed with setLogLevel.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import org.apache.commons.logging.LogFactory;

public class LogJclWriter implements LogWriter {
	private int logLevel = Log.LEVEL_NULL;
	private org.apache.commons.logging.Log jcl = LogFactory.getLog("osm2po");
	
	/**
	 * Builds a Log whose only writer is a new LogJclWriter.
	 */
	public static Log logInstance() {
		return new Log(Log.LEVEL_NULL).addLogWriter(new LogJclWriter());
	}
	
	@Override
	public LogWriter open(Config config, int index) {
		// open reads no settings; it only reports the concrete JCL logger class at debug level.
		if(config != null) {
			Log log = config.getLog();
			if(log != null) {
				log.debug("LogWriter["+ index +"] uses "+ jcl.getClass().getName());
			}
		}
		return this;
	}

	@Override
	public void log(String message, int logLevel) {
		if(logLevel < this.logLevel) return;
		// Levels below fatal have their newlines flattened to spaces; fatal messages keep theirs.
		if(logLevel < Log.LEVEL_FATAL) message = message.replace("\n", " ");
		try {
			switch (logLevel) {
				case Log.LEVEL_DATA: jcl.trace(message); break;
				case Log.LEVEL_BUGFIX: jcl.trace(message); break;
				case Log.LEVEL_DEBUG: jcl.debug(message); break;

				case Log.LEVEL_PROGRESS: 
					break;

				case Log.LEVEL_NOTE: break; // do nothing!
				case Log.LEVEL_WARN: jcl.warn(message); break;
				case Log.LEVEL_INFO: jcl.info(message); break;
				case Log.LEVEL_ERROR: jcl.error(message); break;

				case Log.LEVEL_MESSAGE: jcl.info(message); break;
				case Log.LEVEL_ALERT: jcl.error(message); break; // hmm. What's *really* different ;-(
				case Log.LEVEL_FATAL: jcl.fatal(message); break;
			} // switch
		} catch (Exception e) {
			// Exceptions thrown by the JCL backend are rethrown unchecked to the caller.
			throw new RuntimeException(e);
		}
	}

	@Override
	public LogWriter setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	@Override
	public int getLogLevel() {
		return logLevel;
	}

	/**
	 * Nothing is held open, so close does nothing and the writer stays usable.
	 */
	@Override
	public void close() {
	}
}
