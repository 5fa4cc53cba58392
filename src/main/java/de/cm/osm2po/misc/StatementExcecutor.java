/*
 * Runs SQL statements while a background thread logs the statement's warnings as they appear.
 * execute clears old warnings, starts a poller, runs the SQL, then interrupts and joins the
 * poller. The poller checks the warning chain about once a second and logs a progress tick, then
 * does a last pass when interrupted.
 */
package de.cm.osm2po.misc;

import de.cm.osm2po.logging.Log;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class StatementExcecutor {

	private final Log log;
	private final int logLevel;
	private final Statement statement;
	private Thread swlThread;
	
	public StatementExcecutor (Statement statement,	Log log, int logLevel) {
		this.statement = statement;
		this.log = log;
		this.logLevel = logLevel;
	}
	
	public StatementExcecutor (Statement statement,	Log log) {
		this (statement, log, log.getLogLevel());
	}

	/**
	 * Synchronized because swlThread is one shared field. Returns false when execution throws, and
	 * the error is only logged.
	 */
	public final synchronized boolean execute (String sql) {
		boolean execOk = false;
		try {
			log.log ("DB " + Utils.TS() + " " + sql, logLevel, null);
			statement.clearWarnings();
			swlThread = new Thread (new StatementWarningsListener());
			swlThread.start();
			statement.execute (sql);
			execOk = true;
		} catch (Exception e) {
			log.error (e);
		} finally {
			try {
				swlThread.interrupt();
				swlThread.join();
			} catch (Exception e) {
				log.error (e);
			} 
		}
		return execOk;
	}
	
	/**
	 * Starts at the chain head when lastW is null, otherwise after lastW. Returns the last warning
	 * reached, so the next call logs only newer ones.
	 */
	private SQLWarning logNexts (SQLWarning lastW) {
		try {
			SQLWarning nextW = (lastW == null)
					? statement.getWarnings()
					: lastW.getNextWarning();
			while (nextW != null) {
				lastW = nextW;
				log.log("DB " + Utils.TS() + " " + lastW.getMessage(), logLevel, null);
				nextW = lastW.getNextWarning();
			}
		} catch (SQLException e) {
			log.error(e);
		}
		return lastW;
	}

	private class StatementWarningsListener implements Runnable {

		@Override
		public void run () {

			SQLWarning lastWarning = null;

			try {
				while (true) {
					lastWarning = logNexts (lastWarning);
					Thread.sleep(1000);
					log.progress("Tick " + System.currentTimeMillis()/1000);
				}
			} catch (InterruptedException ie) {
				// Final pass so warnings raised just before the interrupt are still logged.
				logNexts (lastWarning);
			} catch (Throwable t) {
				log.error (t);
			}
		}
	}
}
