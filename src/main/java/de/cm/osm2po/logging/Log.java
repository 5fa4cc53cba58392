/*
 * Routes each leveled message to a list of LogWriter instances, counting messages per level and
 * optionally prefixing the calling thread. While the Log is locked, messages are queued as
 * "level#message" strings, and unlock replays them in order. A writer that throws during delivery
 * is closed and removed, and its failure is reported through that same queue. The log, unlock and
 * counter methods synchronize on the instance, and createNonSelfCallingWriterLog lets a writer log
 * through this Log without its own messages coming back to it.
 */
package de.cm.osm2po.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Simple logging. Decoupled from Consoles and same.
 */
public final class Log implements Iterable<LogWriter> {

	public static final int LEVEL_NULL     =  0;
	public static final int LEVEL_DATA     =  1;
	public static final int LEVEL_BUGFIX   =  2;
	public static final int LEVEL_DEBUG    =  3;
	public static final int LEVEL_PROGRESS =  4;
	public static final int LEVEL_NOTE     =  5;
	public static final int LEVEL_WARN     =  6;
	public static final int LEVEL_INFO     =  7;
	public static final int LEVEL_ERROR    =  8;
	public static final int LEVEL_MESSAGE  =  9;
	public static final int LEVEL_ALERT    = 10;
	public static final int LEVEL_FATAL    = 11;

	/**
	 * Indexed by level constant; log clamps every level into 0..11, so each lookup is in range.
	 * LEVEL_MESSAGE reuses the INFO tag, and every tag is six characters wide so message text
	 * lines up.
	 */
	public static final String [ ]  LEVEL_PREFIX_ARR = {
		"      ",
		"DATA  ",
		"FIX   ",
		"DEBUG ",
		"...   ",
		"NOTE  ",
		"WARN  ",
		"INFO  ",
		"ERROR ",
		"INFO  ",
		"ALERT ",
		"FATAL "};

	/**
	 * Trims and lower-cases first, so " Warn " gives LEVEL_WARN; null or an unknown name gives -1,
	 * and no name maps to LEVEL_NULL.
	 */
	public static int translateLogLevel(String strLogLevel) {
		if(strLogLevel != null) {
			strLogLevel = strLogLevel.trim().toLowerCase();
			if("data".equals(strLogLevel))     return LEVEL_DATA;
			if("bugfix".equals(strLogLevel))   return LEVEL_BUGFIX;
			if("debug".equals(strLogLevel))    return LEVEL_DEBUG;
			if("progress".equals(strLogLevel)) return LEVEL_PROGRESS;
			if("note".equals(strLogLevel))     return LEVEL_NOTE;
			if("warn".equals(strLogLevel))     return LEVEL_WARN;
			if("info".equals(strLogLevel))     return LEVEL_INFO;
			if("error".equals(strLogLevel))    return LEVEL_ERROR;
			if("message".equals(strLogLevel))  return LEVEL_MESSAGE;
			if("alert".equals(strLogLevel))    return LEVEL_ALERT;
			if("fatal".equals(strLogLevel))    return LEVEL_FATAL;
		}
		return -1;
	}

	private List<LogWriter> logWriterList = new ArrayList<LogWriter>();

	// list of "level#message" records collected while Log is locked
	private List<String> logRecordList = new ArrayList<String>();

	/**
	 * Threshold used only by isEnabled and by the thread prefix in log; log still counts lower
	 * messages and hands them to the writers, which filter on their own levels.
	 */
	private int logLevel = LEVEL_INFO;

	private boolean logThread;

	/**
	 * Volatile because lock writes it without holding the monitor.
	 */
	private volatile boolean locked;

	// protected by "this"
	private long [ ] logCounters = new long[LEVEL_FATAL +1];
	/**
	 * Returns a copy, so callers cannot change the live counts.
	 */
	public final synchronized long [ ] getCounters() {
		return Arrays.copyOf(logCounters, logCounters.length);
	}
	public final synchronized void resetCounters() {
		Arrays.fill(logCounters, 0);
	}

	// -- Factory methods -- //

	// -- Empty Log - no writers -- //
	public static Log empty() {
		return new Log();
	}

	// -- Prefab Logs -- //

	// Log adds only a ConsoleWriter
	public static Log stdout() { 
		return stdout(LEVEL_WARN);
	}

	public static Log stderr() { 
		return stderr(LEVEL_ERROR);
	}

	// -- Prefab Logs with log levels -- // 

	public static Log stdout(int level) {
		// The Log and its console writer get the same level.
		return new Log(level).addLogWriter(new LogConsoleWriter().setPrintTo(LogConsoleWriter.OUT).setLogLevel(level));
	}

	public static Log stderr(int level) {
		return new Log(level).addLogWriter(new LogConsoleWriter().setPrintTo(LogConsoleWriter.ERR).setLogLevel(level));
	}



	// -- constructors -- // 

	public Log() {
		this.logLevel = LEVEL_INFO;
	}

	public Log(int logLevel) {
		this();
		this.logLevel = logLevel;
	}

	public final Log setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public final int getLogLevel() {
		return this.logLevel;
	}

	public final Log setLogThread(boolean logThread) {
		this.logThread = logThread;
		return this;
	}
	public final boolean isLogThread() {
		return logThread;
	}

	public final Log addLogWriter(LogWriter writer) {
		this.logWriterList.add(writer);
		return this;
	}

	/**
	 * Close failures are swallowed so every writer gets its close call; the old list is returned
	 * and replaced by an empty one, so later messages reach no writer until new ones are added.
	 */
	public final List<LogWriter> closeAllWriters() {
		if(this.logWriterList != null) {
			for (LogWriter logWriter : this.logWriterList) {
				try { logWriter.close(); } catch (Throwable ignore) { }
			}
		}
		final List<LogWriter> wl = logWriterList;
		logWriterList = new ArrayList<LogWriter>();
		return wl;
	}

	@Override public final Iterator<LogWriter> iterator() {
		return this.logWriterList.iterator();
	}

	// -- convenience logging levels -- //
	public final void data(String msg)    { log(msg, LEVEL_DATA, null); }
	public final void bugfix(String msg)  { log(msg, LEVEL_BUGFIX, null); }
	public final void debug(String msg)   { log(msg, LEVEL_DEBUG, null); }

	public final void note(String msg)    { log(msg, LEVEL_NOTE, null); }
	public final void warn(String msg)    { log(msg, LEVEL_WARN, null); }
	public final void info(String msg)    { log(msg, LEVEL_INFO, null); }
	public final void error(String msg)   { log(msg, LEVEL_ERROR, null); }
	public final void fatal(String msg)   { log(msg, LEVEL_FATAL, null); }

	public final void message(String msg) { log(msg, LEVEL_MESSAGE, null); }
	public final void alert(String msg)   { log(msg, LEVEL_ALERT, null); }

	public final void progress(String msg) { log(msg, LEVEL_PROGRESS, null); }

	/**
	 * Logs the first 10 stack frames; the remaining frames are only counted.
	 */
	public final void error(Throwable t) {
		error(translateError(t, 10));
	}
	public final void fatal(Throwable t) {
		fatal(translateError(t, 10));
	}

	/**
	 * Compares against this Log's threshold, not against any writer's.
	 */
	public final boolean isEnabled(int logLevel) {
		return logLevel >= this.logLevel;
	}

	/**
	 * Does not synchronize, so it takes effect at once even while another thread is inside log,
	 * whose next messages are then queued.
	 */
	public final Log lock() {
		this.locked = true;
		return this;
	}
	public final synchronized Log unlock() {
		this.locked = false;
		// Replays FIFO and splits at the first '#' only, so a message that itself contains '#' is
		// kept whole.
		while(!logRecordList.isEmpty()) {
			String msg = logRecordList.remove(0);
			int idx = msg.indexOf('#');
			String level = msg.substring(0, idx);
			msg = msg.substring(idx +1);
			// If another thread locks again mid-replay, log would re-queue each record it takes
			// out and the loop would never end, so the flag is cleared again.
			if(locked) {
				error("Log cannot be locked while unlock is active");
				locked = false;
			}
			log(msg, Integer.parseInt(level), null);
		}
		return this;
	}
	
	/**
	 * @param sender - null if called by user
	 */
	public final synchronized void log(String message, int logLevel, LogWriter sender) {		
		if(null == this.logWriterList) {
			return;
		}
		
		// Out-of-range levels are clamped, e.g. 15 becomes 11 (FATAL) and -3 becomes 0.
		if(logLevel < 0) logLevel = 0;
		if(logLevel >= LEVEL_PREFIX_ARR.length) logLevel = LEVEL_PREFIX_ARR.length -1;

		// Queued messages are counted only when unlock replays them.
		if(locked) {
			this.logRecordList.add(logLevel +"#"+ message);
		}
		else {
			
			this.logCounters[logLevel]++;
			
			// log thread id
			if(logLevel >= this.logLevel &&  logThread) {
				Thread ct = Thread.currentThread();
				if(LEVEL_PROGRESS == logLevel) 
					message = "T"+ ct.getId() +" "+ message;
				else
					message = "T"+ ct.getId() +"-"+ ct.getName().toUpperCase() +" "+ message;
			}

			List<LogWriter> brokenWriterList = null;
			for (LogWriter lw : logWriterList) {
				try { 
					// The sender is set only by a Log made with createNonSelfCallingWriterLog,
					// which keeps a writer's own messages from looping back to it.
					if(lw != sender) { // skip the writer that issued this message
						lw.log(message, logLevel); 
					}
				}
				catch (Throwable t) { // a failing writer is closed and removed
					if(null == brokenWriterList) {
						brokenWriterList = new ArrayList<LogWriter>();
					}
					try { 
						lw.close(); 
					} catch (Throwable ignore) { 
					}
					// Failure notices are queued rather than logged right away because the writer
					// list is still being iterated.
					this.logRecordList.add(LEVEL_FATAL +"#"+ translateError(t, 10));
					this.logRecordList.add(LEVEL_WARN +"#"+ lw.getClass().getSimpleName() +" closed and removed");
					brokenWriterList.add(lw);
				}
			}
			if(brokenWriterList != null) {
				// Removal waits until the loop ends so the list is not modified while it is
				// iterated; the reentrant unlock then delivers the queued notices.
				logWriterList.removeAll(brokenWriterList);
				unlock(); // writes the notices above to the writers left
			}
		}
	}

	// -- helper -- //

	public static String translateError(Throwable t, int stackTraceLen) {
		String msg = null;
		String clazz = null;
		String errString = "Unknown Error";
		if(t != null) {
			if(t.getClass() != null) clazz = t.getClass().getName();
			msg = t.getMessage();
			if(null == msg && t.getCause() != null) msg = t.getCause().getMessage();

			errString = "Exception at "+ new Date().toString() +"\nMessage: "+ (null == msg ? "Unknown" : msg) + "\nClass: "+ (null == clazz ? "Unknown" : clazz)+"\nStacktrace:";
			if(null == t.getStackTrace()) {
				errString += "null";
			}
			else {
				int lines = t.getStackTrace().length;
				if(0 == lines) {
					errString += " is empty!";
				}
				else {
					int more = lines;
					for (int i = 0; i < stackTraceLen && i < lines; i++, more--) {
						errString += "\n"+ t.getStackTrace()[i].toString();
					}
					if(more > 0) errString += "\n"+ more +" more...";
				}
			}
		}
		return errString;
	}

	public final void logWarnCounters() {
		logWarnCounters(logCounters);
	}

	/**
	 * Example: WARN 3 and ERROR 1 give "Log statistics: WARNs:3 ERRORs:1". The decrement offsets
	 * the count that log just added for this line.
	 */
	public final void logWarnCounters(long [ ] counters) {
		String lwc = null;
		for (int level : new int[]{LEVEL_WARN, LEVEL_ERROR, LEVEL_ALERT, LEVEL_FATAL}) {
			if(counters[level] > 0) {
				if(null == lwc) lwc = "Log statistics:";
				lwc += ' '+ LEVEL_PREFIX_ARR[level].trim() +'s'+ ':' + counters[level];
			}
		}
		if(lwc != null) {
			log(lwc, LEVEL_WARN, null);
			logCounters[LEVEL_WARN]--; // don't count our own message
		}
	}

	/**
	 * Returns a new Log whose only writer forwards into this Log with the given sender, so this
	 * Log skips that writer.
	 */
	public final Log createNonSelfCallingWriterLog(final LogWriter sender) {
		return new Log(logLevel).addLogWriter(new LogWriterAdapter() {
			@Override
			public void log(String message, int logLevel) {
				Log.this.log(message, logLevel, sender);
			}
		});
	}
}
