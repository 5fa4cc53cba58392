/*
 * Collects log lines at or above its level into a text buffer and mails the buffer through Smtp as
 * a single message. A mail is triggered by a line at MESSAGE level or above, by a full buffer, by
 * a background interval thread finding text in the buffer, or by close. Each send hands a snapshot
 * of the buffer to a pool of five threads, where Sender makes up to three attempts. open must run
 * before log because it builds the buffer, pool, interval thread and, unless one was passed in,
 * the Smtp client.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.Smtp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 <p>Buffers and sends log messages by SMTP in an Thread.</p>

 Produces a <b>logLevel specific</b> averaged mail count instead of one mail per message.
 */
public class LogMailWriter implements LogWriter {
	
	private volatile boolean closed;
	/**
	 * Highest level buffered since the last mail; it names the subject and is reset to LEVEL_NULL
	 * after each send.
	 */
	private volatile int topLoggedLevel;
	
	/**
	 * Created in open so that this writer's own status messages never come back into its buffer.
	 */
	private Log log;
	private int logLevel;
	
	// should be prepared
	private Smtp smtp;
	
	private String to;

	private StringBuilder logHistory;
	private int maxHistoryLength;
	private long counter;

	private ExecutorService senderThreads;
	private Thread intervalSenderThread;
	
	private long interval;
	
	private String subjPrefix;

	public LogMailWriter() {
	}

	/**
	 * Uses the given smtp
	 * @param smtp
	 */
	public LogMailWriter(Smtp smtp) {
		this.smtp = smtp;
	}

	@Override public LogWriter setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	@Override public int getLogLevel() {
		return logLevel;
	}

	@Override public LogWriter open(Config config, int index) {
		this.log = config.getLog().createNonSelfCallingWriterLog(this);
		this.closed = false;

		String prefix = "log."+ index +".";
		// An unknown level name becomes -1, which lets every level through.
		setLogLevel(Log.translateLogLevel(config.getProperty(prefix +"level", "warn")));
		int port = Integer.parseInt(config.getProperty(prefix +"port", "465"));
		boolean ssltls = Boolean.valueOf(config.getProperty(prefix +"ssltls", "true")).booleanValue();
		this.to = config.getProperty(prefix +"to");
		String host = config.getProperty(prefix +"host");
		String from = config.getProperty(prefix +"from");
		String user = config.getProperty(prefix +"user");
		String pass = config.getProperty(prefix +"pass");
		
		this.logHistory = new StringBuilder();
		// Configured in units of 1024 characters: the default 1024 gives 1,048,576 characters.
		this.maxHistoryLength = 1024 * Integer.parseInt(config.getProperty(prefix +"maxchars", "1024"));
		// Configured in minutes: the default 60 gives 3,600,000 ms.
		this.interval = 60000*Integer.parseInt(config.getProperty(prefix +"interval", "60"));
		this.subjPrefix = config.getProperty(prefix + "prefix", "OSM2PO");
		
		// An Smtp passed to the constructor is kept; otherwise one is built from these properties.
		if(null == smtp) { // not in CTOR
			smtp = new Smtp(log, from, host, port, ssltls, user, pass);
		}
		senderThreads = Executors.newFixedThreadPool(5);

		intervalSenderThread = new Thread(new IntervalSender());
		intervalSenderThread.setName(LogMailWriter.class.getSimpleName() +"IntervalThread");
		intervalSenderThread.start();
		return this;
	}

	@Override public void log(String msg, int logLevel) {
		if(closed) {
			return;
		}
		
		if(logLevel < this.logLevel) {
			return;
		}

		// Progress messages are never mailed, whatever the threshold.
		switch (logLevel) {
		case Log.LEVEL_PROGRESS: 
			return;
		}

		// Guards the buffer and top level against sendHistory and the interval thread.
		synchronized(this) {
			if(logLevel > topLoggedLevel) {
				topLoggedLevel = logLevel;
			}
			final String levelStr = Log.LEVEL_PREFIX_ARR[logLevel];
			// Newlines become spaces so each message stays on one line after its level tag.
			logHistory.append(levelStr + msg.replace('\n', ' ')).append('\n');
			if(logLevel >= Log.LEVEL_MESSAGE || logHistory.length() >= maxHistoryLength) {
				sendHistory();
			}
		}
	}

	// -- 

	private synchronized void sendHistory() {
		// Example: prefix OSM2PO, third mail, top level ERROR gives "OSM2PO-LOG[3]-ERROR".
		String subjLevelStr = Log.LEVEL_PREFIX_ARR[topLoggedLevel].trim();

		final String subject = subjPrefix + "-LOG[" + (++counter) +"]-"+ subjLevelStr;
		final String message = logHistory.toString();
		logHistory.setLength(0);
		topLoggedLevel = Log.LEVEL_NULL;

		senderThreads.execute(new Sender(log, smtp, to, subject, message));
	}

	/**
	 * The closed flag is set before the interrupt so the interval loop stops. The remaining text
	 * is queued before the pool shuts down, then close waits up to 5 seconds. A failed send sleeps
	 * 60 seconds, so it usually outlasts that wait.
	 */
	@Override public void close() {
		if(closed) return;
		
		try {
			log.info("SMTP starting close sequence");
			this.closed = true;
			this.intervalSenderThread.interrupt();
			if(logHistory.length() > 0) {
				sendHistory();
			}
			senderThreads.shutdown();
			if(senderThreads.awaitTermination(5, TimeUnit.SECONDS)) {
				log.info("SMTP closed");
			}
			else {
				log.warn("SMTP closed - not all mails delivered");
			}
		} catch(Throwable t) {
			log.error(t);
		}
	}

	// -- inner classes 

	/** Sends mails in a separate Thread */
	private static class Sender implements Runnable {
		/**
		 * Up to three attempts, waiting a minute after each refused send; an interrupt or
		 * exception stops retrying, and any exit without success logs the discard.
		 */
		private static final int maxErrs = 3;
		private static final long sleepAfterSendErr = 60000; 
		private final Log log;
		private final Smtp smtp;
		private final String to, subject, message;

		public Sender(Log log, Smtp p, String to, String subject, String message) { 
			this.log = log; 
			this.smtp = p; 
			this.to = to;
			this.subject = subject;
			this.message = message; 
		}
		@Override public void run() {
			for (int errs = 1; errs <= maxErrs; errs++) {
				try {
					log.progress("SMTP Log to "+ to);
					if(!smtp.send(subject, message, to, null, null)) {
						log.warn("SMTP failed ["+ errs +"/"+ maxErrs +"]");
						Thread.sleep(sleepAfterSendErr);
					}
					else {
						log.info("SMTP '"+ subject +"' sent to "+ to);
						return;
					}
				}
				catch (InterruptedException ie) {
					log.info(LogMailWriter.class.getSimpleName() + ".Sender interrupted");
					break;
				}
				catch (Exception e) {
					log.error(e);
					break;
				}
			} // for
			log.error("SMTP '"+ subject +"' discarded" );
		} // run
	} // class

	/**
	 * Sleeps for the interval, then mails any buffered text. The closed flag is checked again
	 * after waking so nothing is sent once close has begun, and close's interrupt ends the sleep.
	 */
	private class IntervalSender implements Runnable {
		@Override public void run() {
			LogMailWriter lm = LogMailWriter.this;
			try {
				while(!lm.closed) {
					Thread.sleep(interval);
					if(lm.closed) {
						break;
					}
					if(lm.logHistory.length() > 0) {
						lm.log.info("SMTP "+ LogMailWriter.this.getClass().getSimpleName() +"-Interval reached. Flushing - "+ Utils.TS());
						lm.sendHistory();
					}
					else {
						lm.log.info("SMTP LogHistory is empty. Nothing sent - "+ Utils.TS());
					}
				}
			}
			catch (InterruptedException ie) {
				lm.log.info("SMTP "+ LogMailWriter.this.getClass().getSimpleName() + IntervalSender.this.getClass().getSimpleName() +" interrupted");
			}
			catch (Throwable t) {
				lm.log.error(t);
			}
		}
	}
}
