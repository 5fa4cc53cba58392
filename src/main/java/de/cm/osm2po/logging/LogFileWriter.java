/*
 * Writes one line per message to a file, skipping progress messages and folding newlines into " |
 * ". open derives the file path, append flag, level and size limit from the "log.N." keys,
 * defaulting to workDir/prefix_2po.log. When a size limit is set, the file length is checked
 * periodically. Once the limit is reached, the file is renamed to a timestamped BACKUP name and
 * reopened under its original path. If the rename fails, rotation is switched off and the failure
 * is reported through the config's Log.
 */
package de.cm.osm2po.logging;

import de.cm.osm2po.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes strings to a file
 */
public class LogFileWriter implements LogWriter {

	private final static int FILESIZECHECKINTERVAL = 1000;

	private PrintStream printStream;
	private File file;
	/**
	 * Starting at the interval makes the very first logged message trigger a size check.
	 */
	private int logCounter = FILESIZECHECKINTERVAL;

	private boolean append;
	private long maxFileLen;

	private int logLevel = Log.LEVEL_DEBUG;
	
	// from config
	private Log parentLog;

	@Override public LogWriter open(Config config, int index) {
		this.logLevel = Log.LEVEL_DEBUG;
		this.parentLog = config.getLog();

		File file = null;
		boolean append = true;
		String extFile = config.getProperty("log."+ index +".file");
		if(extFile != null) {
			file = new File(extFile);
		}
		else {
			file = new File(config.getWorkDir(),  config.getPrefix() +"_2po.log");
		}
		append = Boolean.valueOf(config.getProperty("log."+ index +".append", "true")).booleanValue();
		
		this.logLevel =  Log.translateLogLevel(config.getProperty("log."+ index +".level", "debug"));
		
		// Megabytes are converted to bytes, so "5" gives 5242880; the default "0" disables
		// rotation.
		this.maxFileLen = 1024L * 1024 * Integer.valueOf(config.getProperty("log."+index +".maxSizeMb", "0")).intValue();
		
		setFile(file, append);
		
		return this;
	}

	@Override public LogWriter setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		return this;
	}

	public LogFileWriter setFile(File file, boolean append) {
		// Closing first releases any stream from an earlier setFile, so reopening never leaks a
		// handle.
		close();
		if(file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}

		try {
			this.file = file;
			this.append = append;
			this.printStream = new PrintStream(new FileOutputStream(file, append));
		}
		catch (Exception e) {
			// File errors are rethrown unchecked, so a bad path fails at open or setFile time.
			throw new RuntimeException(e);
		}
		return this;
	}

	@Override public int getLogLevel() {
		return this.logLevel;
	}

	@Override public void log(String message, int logLevel) {
		if(null == this.printStream) return;
		
		if(logLevel < this.logLevel) return;

		// mostly progress. ignore..
		if(Log.LEVEL_PROGRESS == logLevel) return;

		// Stack in single line
		final String msg = (Log.LEVEL_PREFIX_ARR[logLevel] + message).replace("\n", " | ");

		this.printStream.println(msg);
		
		// guard file len
		if(maxFileLen > 0 && FILESIZECHECKINTERVAL < ++logCounter) {
			logCounter = 0;
			if(file.length() >= maxFileLen) {
				close();
				String ts = new SimpleDateFormat("yyMMddHHmmssSSS").format(new Date());
				File backupFile = new File(file.getParentFile(), "BACKUP-"+ ts +"-"+ file.getName());
				boolean ok = file.renameTo(backupFile);
				// The same path is reopened with the original append flag, so a fresh file starts
				// after the rename.
				setFile(file, this.append);
				if(!ok) {
					// A zero limit stops all further checks, so a failed rename is not retried.
					maxFileLen = 0;
					// this writer is passed as sender and therefore skipped
					parentLog.log("Could not rename '"+ file.getAbsolutePath() +"' to '"+ backupFile.getAbsolutePath() +"'", Log.LEVEL_ERROR, this);
				}
			}
		}
	}

	@Override public void close() {
		if(this.printStream != null) {
			this.printStream.close(); // flushes
			this.printStream = null;
		}
	}
}
