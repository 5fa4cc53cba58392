package de.cm.osm2po.service.security;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RateLimiter -- a lightweight approach to control key based api usage.
 * 
 * Keys can be added, deleted or updated on the fly by changing a properties file.
 * To add a key simply add a new line
 * <nobr><code>Key.123=100,10,2013-10-29</code></nobr>.
 * The first two params mean 100 calls per 10 sec, the third one is the
 * expiration date.
 * 
 * Non business critical data like cached keys and their current counters
 * are persisted to file on a regular basis -- including latest update
 * on possible limit or validity date changes. So after a 
 * crash the rateLimiter can return to proper service
 * without having to take care of keys locally.
 */
public class RateLimiter {

	public static final byte CREATOR_ANON = 0;
	public static final byte CREATOR_KEYSTORE = 1;
	private static final int DDOS_THRESHOLD = 10;
	private static final int BACKUP_INTERVAL = 10;
	private static final String LOGPREFIX = "RLC ";

	private Map<String, RateLimit> liveMap;
	private Log log;
	private File keystoreFile, backupFile;
	private Props internalKeystore;
	private Thread refreshRunnerThread;
	private long lastKeystoreModified;
	/**
	 * in millis
	 */
	private long refreshInterval;
	private long maxIdle;
	private int backupInterval;
	private static RateLimit limitDefault = new RateLimit(CREATOR_ANON, "15,30");

	public RateLimiter(Log log) {
		if (null == log) {
			log = Log.empty();
		}
		this.log = log;
		refreshInterval = 1000 * 60;
		backupInterval = BACKUP_INTERVAL;
		maxIdle = 1000 * 60 * backupInterval / 2;
		internalKeystore = null;
		keystoreFile = null;
		backupFile = null;
	}

	/**
	 * @param log
	 * @param backupFile
	 *            null to disable backup
	 * @param refreshInterval
	 *            in msec
	 * @param backupTrigger
	 *            each nth refresh cycle
	 * @param maxIdle
	 *            msec a non keystore (anonymous etc) key can be idle without
	 *            being removed from live map
	 */
	public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle) {
		this(log);
		this.backupFile = backupFile;
		this.refreshInterval = refreshInterval;
		backupInterval = backupTrigger;
		this.maxIdle = maxIdle;
	}

	public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle, Props keystore) {
		this(log, backupFile, refreshInterval, backupTrigger, maxIdle);
		internalKeystore = keystore;
	}

	public RateLimiter(Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle,
			File keystoreFile) {
		this(log, backupFile, refreshInterval, backupTrigger, maxIdle);
		this.keystoreFile = keystoreFile;
	}

	public final synchronized RateLimiter start() {
		if (null != refreshRunnerThread) {
			log.fatal(LOGPREFIX + getClass().getSimpleName() + " cannot be started twice. Call shutdown() first");
		} else {
			liveMap = new HashMap<String, RateLimit>();
			restoreLiveMap();
			refreshRunnerThread = new Thread(new RefreshRunner());
			refreshRunnerThread.start();
		}
		return this;
	}

	private class RefreshRunner implements Runnable {
		@Override
		public void run() {
			try {
				int n = 0;
				boolean needsBackup = false;
				while (true) {
					needsBackup |= refreshLiveMap();
					n++;
					if ((n % backupInterval) == 0) {
						n = 0;
						if (needsBackup) {
							needsBackup = false;
							backupLiveMap();
						}
					}
					Thread.sleep(refreshInterval);
				}
			} catch (InterruptedException ie) {
				log.info(LOGPREFIX + "INTERRUPT " + getClass().getSimpleName() + " " + Utils.TS());
			} catch (Throwable t) {
				log.error(t);
			}
		}
	}

	public final void shutdown() {
		try {
			log.info(LOGPREFIX + "SHUTDOWN " + getClass().getSimpleName() + " " + Utils.TS());
			refreshRunnerThread.interrupt();
			refreshRunnerThread.join();
			backupLiveMap();
			liveMap.clear();
			refreshRunnerThread = null;
		} catch (Throwable t) {
			log.error(t);
		}
	}

	public final synchronized RateLimit validate(String anonKey, final RateLimit anonLimit,
			List<String> liveKeyList) {
		RateLimit defaultLimit = null == anonLimit ? limitDefault : anonLimit;
		RateLimit rateLimit = null;

		// A comprehensive keyInfo is built for
		// improved logging if key is rejected
		String keyInfo = anonKey;
		if (null != liveKeyList) {
			for (String liveKey : liveKeyList) {
				rateLimit = liveMap.get(liveKey);
				if (null != rateLimit) {
					keyInfo += ('|' + liveKey);
					if (RateLimit.KEY_INITIAL == rateLimit.getStatus()) {
						// The only possibility to get KEY_INITIAL is, of course,
						// that the key has just been added by the keystore sync.
						// Therefore the first call is worth to be logged.
						log.message(LOGPREFIX + "FIRST CALL [" + keyInfo + "] " + rateLimit + " " + Utils.TS());
					}
					break;
				}
			}
		}
		if (null == rateLimit) {
			rateLimit = liveMap.get(anonKey);
			if (null == rateLimit) {
				rateLimit = new RateLimit();
				rateLimit.updateContraints(defaultLimit);
				rateLimit.resetMonitoring();
				liveMap.put(anonKey, rateLimit);
				log.info(LOGPREFIX + "KEY ADDED [" + keyInfo + "] " + rateLimit + " " + Utils.TS());
			}
		}
		rateLimit.validate();

		int status = rateLimit.getStatus();
		if (RateLimit.KEY_OK != status) {
			long malCounter = rateLimit.getMalCounter();
			if (malCounter >= DDOS_THRESHOLD) {
				rateLimit.penalizeDdos(malCounter * 10000);
				int logLevel = DDOS_THRESHOLD == malCounter ? 10 : 6;
				log.log(LOGPREFIX + "KEY DDOS (" + Utils.DF(malCounter) + ") [" + keyInfo + "] " + rateLimit
						+ " " + liveKeyList + " " + Utils.TS(), logLevel, null);
			} else {
				if (RateLimit.KEY_EXPIRED == status) {
					log.warn(LOGPREFIX + "KEY EXPIRED [" + keyInfo + "] " + rateLimit + " " + Utils.TS());
				} else if (RateLimit.KEY_RATELIMIT == status) {
					log.warn(LOGPREFIX + "KEY RATELIMIT REACHED [" + keyInfo + "] " + rateLimit + " " + Utils.TS());
				} else if (RateLimit.KEY_UNAUTHORIZED == status) {
					log.warn(LOGPREFIX + "KEY UNAUTHORIZED [" + keyInfo + "] " + rateLimit + " " + Utils.TS());
				}
			}
		}
		return rateLimit;
	}

	/**
	 * A RateLimit gets purged if it has a 0 as creator, i.e. it is an
	 * anonymous rateLimit, if it has not been used for longer than maxIdle
	 * msec and if its interval has ended.
	 * 
	 * @return true if liveMap has been modified
	 */
	private synchronized boolean refreshLiveMap() {
		boolean modified = false;
		List<String> expiredKeyList = new ArrayList<String>();
		log.progress(LOGPREFIX + "REFRESH [" + liveMap.size() + "] " + Utils.TS());

		for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
			String key = entry.getKey();
			RateLimit rl = entry.getValue();
			if ((CREATOR_ANON == rl.getCreator()) && (rl.getIdle() > maxIdle)) {
				if (System.currentTimeMillis() > rl.getIntervalEnd()) {
					expiredKeyList.add(key);
				}
			}
		}

		// An internal keystore Props has priority over a keystoreFile
		Props keystore = internalKeystore;
		if ((null == keystore) && (null != keystoreFile)) {
			try {
				if (keystoreFile.lastModified() > lastKeystoreModified) {
					InputStream is = new FileInputStream(keystoreFile);
					keystore = new Props(true);
					keystore.load(is);
					is.close();
				}
			} catch (Exception e) {
				keystore = null;
				log.error(LOGPREFIX + "KEYSTORE SYNC FAILED '" + keystoreFile + "'");
			}
		}
		if (null != keystore) {
			long lastUpdate = keystore.getLastModified();
			if (lastKeystoreModified < lastUpdate) {
				lastKeystoreModified = lastUpdate;

				// Add or update liveMap
				String val = null;
				for (String key : keystore) {
					if ('.' == key.charAt(0)) {
						continue; // Props uses ".keyName" to add a comment
					}
					try {
						val = keystore.getRawProperty(key);
						val = keystore.getProperty(key);
						RateLimit rateLimit = liveMap.get(key);
						if (null == rateLimit) {
							rateLimit = new RateLimit(CREATOR_KEYSTORE, val);
							liveMap.put(key, rateLimit);
							log.debug(LOGPREFIX + "KEYSTORE CREATED [" + key + "] " + rateLimit + " " + Utils.TS());
							modified = true;
						} else {

							// An already cached keystore key might have been updated
							if (rateLimit.updateConstraintsCsv(CREATOR_KEYSTORE, val)) {
								rateLimit.resetMonitoring();
								log.debug(LOGPREFIX + "KEYSTORE UPDATED [" + key + "] " + rateLimit + " " + Utils.TS());
								modified = true;
							}
						}
					} catch (Exception e) {
						log.error(LOGPREFIX + "KEYSTORE KEY '" + key + '=' + val + "'");
					}
				}

				// Remove keystore keys from liveMap if they don't exists
				// in keystore anymore.
				for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
					String key = entry.getKey();
					RateLimit rateLimit = entry.getValue();
					if ((CREATOR_KEYSTORE == rateLimit.getCreator()) && (!keystore.containsKey(key))) {
						log.debug(LOGPREFIX + "KEYSTORE REMOVED [" + key + "] " + rateLimit + " " + Utils.TS());
						expiredKeyList.add(key);
					}
				}
			}
		}

		// Removing outdated keys
		int nRemove = expiredKeyList.size();
		if (nRemove > 0) {
			int i = 0;
			for (String key : expiredKeyList) {
				RateLimit rateLimit = liveMap.remove(key);
				log.debug(LOGPREFIX + "KEY REMOVED(" + ++i + '/' + nRemove + ") [" + key + "] " + rateLimit + " " + Utils.TS());
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * liveMap is not stored in real time but each n-th refresh cycle.
	 * This reduces disk operation but extends the risk of data loss
	 * in case of a crash (or powerfail). Non-business-critical
	 * data only is stored. In case of any corruption or anything
	 * with access2restore we simply can delete/rename the file.
	 */
	private synchronized void backupLiveMap() {
		if (null == backupFile) {
			log.warn(LOGPREFIX + "BACKUP disabled! " + Utils.TS());
			return;
		}
		log.info(LOGPREFIX + "BACKUP [" + liveMap.size() + "] " + Utils.TS());
		boolean logData = log.isEnabled(1);
		try {
			OutStream outStream = new OutStreamDisk(backupFile);
			for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
				String key = entry.getKey();
				RateLimit rateLimit = entry.getValue();
				if (logData) {
					log.data(LOGPREFIX + "BACKUP " + key + ':' + rateLimit + '/'
							+ (rateLimit.getIdle()) + '/' + rateLimit.getAge());
				}
				new VarString(key).writeToStream(outStream);
				rateLimit.writeToStream(outStream);
			}
			outStream.close();
		} catch (Exception e) {
			log.error(e);
		}
	}

	private synchronized void restoreLiveMap() {
		if (null == backupFile) {
			return;
		}
		log.info(LOGPREFIX + "RESTORING " + Utils.TS());
		try {
			InStream inStream = new InStreamDisk(backupFile);
			liveMap.clear();
			while (!inStream.isEof()) {
				String key = new VarString().readFromStream(inStream).toString();
				RateLimit val = new RateLimit().readFromStream(inStream);
				log.debug(LOGPREFIX + "RESTORED [" + key + "] " + val);
				liveMap.put(key, val);
			}
			inStream.close();
			log.info(LOGPREFIX + "RESTORED [" + liveMap.size() + "] " + Utils.TS());
		} catch (Exception e) {
			log.error(LOGPREFIX + "RESTORE FAILED '" + backupFile + '\'');
		}
	}
}
