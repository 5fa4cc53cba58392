/*
 * Writes log messages at or above a threshold level to standard out, standard error or nowhere.
 * The target is chosen through setPrintTo or the config key "log.N.to". Progress messages are
 * redrawn in place on one console line, using a carriage return and space padding. The next
 * non-progress message overwrites that line and then ends it. isLastLogProgress and
 * lastProgressMsgLen carry this state from one log call to the next.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.PrintStream;

/** 
  Simple console writer. Defaults to PrintStream(out) and LEVEL_INFO
*/
public class LogConsoleWriter implements LogWriter {

	public static final int NULL = 0;
	public static final int OUT = 1;
	public static final int ERR = 2;

	private int logLevel = Log.LEVEL_INFO;
	private PrintStream printStream;
	private boolean isLastLogProgress;
	private int lastProgressMsgLen;

	public LogConsoleWriter() {
        setPrintTo(OUT);
	}

	// From a Config
	@Override public LogWriter open(Config config, int index) {
		// open first resets the threshold to progress; only a non-negative result from
		// translateLogLevel replaces it.
		this.logLevel = Log.LEVEL_PROGRESS;
		if(config != null) {
			String strLogTo = config.getProperty("log."+ index +".to");
			if(strLogTo != null) {
				strLogTo = strLogTo.trim().toLowerCase();
				// Any "to" value other than out or err leaves the stream null, so log prints
				// nothing.
				setPrintTo(NULL);
				if("out".equals(strLogTo)) setPrintTo(OUT);
				if("err".equals(strLogTo)) setPrintTo(ERR);
			}
			
			int logLevel = Log.translateLogLevel(config.getProperty("log."+ index +".level", "progress"));
			if(logLevel >= 0)  setLogLevel(logLevel);
		}
		return this;
	}

	@Override public LogWriter setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	@Override public int getLogLevel() {
		return this.logLevel;
	}

	public LogConsoleWriter setPrintTo(int printTo) {
		switch (printTo) {
		case OUT: this.printStream = System.out; break;
		case ERR: this.printStream = System.err; break;
		default:  this.printStream = null; break;
		}
		return this;
	}
	
	@Override public void log(String message, int logLevel) {
		if(logLevel < this.logLevel) return;
		
		// After each newline the prefix at index 0 is inserted, so continuation lines also carry a
		// prefix.
		final String msg = (Log.LEVEL_PREFIX_ARR[logLevel] + message).replace("\n", "\n"+ Log.LEVEL_PREFIX_ARR[0]);
		
		if(null != this.printStream) {

			// print Progress
			if(Log.LEVEL_PROGRESS == logLevel) {
				isLastLogProgress = true;
				this.printStream.print("\r"+ msg);
				
				int msgLen = msg.length();
				// Pads with spaces to blank the tail of a longer previous progress line. For
				// example, after 30 characters, a 22-character message gets 8 spaces.
				for(int i = msgLen; i < lastProgressMsgLen; i++) {
					this.printStream.print(" ");
				}
				lastProgressMsgLen = msgLen;
			}
			
			// print all other - including message after progress
			else {
				// A message that follows progress overwrites the progress line instead of starting
				// below it, then resets the padding length.
				if(isLastLogProgress) {
					isLastLogProgress = false;
					this.printStream.print("\r"+ msg);
					int msgLen = msg.length();
					for(int i = msgLen; i < lastProgressMsgLen; i++) {
						this.printStream.print(" ");
					}
					lastProgressMsgLen = 0;
					this.printStream.println();
				}
				else {
					this.printStream.println(msg);
				}
			}
		}
	}

	@Override public void close() {
		// Raising the threshold to Integer.MAX_VALUE makes every later log call return early; the
		// stream itself stays open.
		this.logLevel = Integer.MAX_VALUE;
	}
}
