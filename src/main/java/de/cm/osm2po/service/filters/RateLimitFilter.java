/*
 * Enforces per-client request quotas through a RateLimiter started in init. Quotas are keyed by
 * client IP and, when present, by an API key taken from Basic auth, the x-api-key header or the
 * xak parameter. preHandle builds an anonymous key with its limit plus a list of candidate keys,
 * asks the limiter to validate them, and turns a non-zero status into a ServiceException. When an
 * authenticated request passes, its RateLimit is stored on the exchange so postHandle can call
 * decreaseLimitCounter if no 200 response was sent.
 */
package de.cm.osm2po.service.filters;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Base64;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.service.Osm2poService;
import de.cm.osm2po.service.ServiceFilter;
import de.cm.osm2po.service.ServiceRequest;
import de.cm.osm2po.service.ServiceResponse;
import de.cm.osm2po.service.errors.ErrorEnum;
import de.cm.osm2po.service.errors.ServiceException;
import de.cm.osm2po.service.security.RateLimit;
import de.cm.osm2po.service.security.RateLimiter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RateLimitFilter implements ServiceFilter {

	private static final String HTX_ATTR = "HTX_RATELIMIT_KEY";
	
	private static final char ENDPOINT_SEP = '$';

	private static final char USERPASS_SEP = '@';

	
	private RateLimiter rateLimiter;
	
	private RateLimit defaultLimit;
	
	private Map<String, RateLimit> endpointDefaultLimitsMap;
	
	private boolean allowBasicAuth;
	
	private boolean bypassNullCmd;
	
	private Log log;
	
	
	public void init(Config config, int index) {
		
		this.log = config.getLog();
		if (null == this.log) {
			this.log = Log.stderr();
		}
		final String prefix = "service.filter." + index + ".";
		final String limitPrefix = prefix + "limit.";
		final int limitLen = limitPrefix.length();
		
		// Basic auth is on unless set to false. bypassNullCmd is off unless set to true, because
		// Boolean.valueOf(null) is false.
		allowBasicAuth = Boolean.valueOf(config.getProperty(prefix + "basicauth", "true"));
		bypassNullCmd = Boolean.valueOf(config.getProperty(prefix + "bypassNullCmd"));
		
		File keystoreFile = null;
		String keystorePath = config.getProperty(prefix + "keystore");
		if (keystorePath != null) {
			keystoreFile = new File(keystorePath);
		}
		File backupFile = null;
		String backupPath = config.getProperty(prefix + "backup");
		if (backupPath != null) {
			backupFile = new File(backupPath);
		}
		// Refresh and ttl are given in minutes, so the defaults come to 60000 ms and 300000 ms.
		final long refreshInterval = 60000 * Long.parseLong(config.getProperty(prefix + "refresh", "1"));
		final long maxIdle = 60000 * Long.parseLong(config.getProperty(prefix + "ttl", "5"));
		
		String strDefaultLimit = config.getProperty(prefix + "limit");
		if (strDefaultLimit != null) {
			defaultLimit = new RateLimit((byte)0, strDefaultLimit);
		}
		endpointDefaultLimitsMap = new HashMap<String, RateLimit>();
		// Every property under service.filter.<index>.limit. becomes an endpoint limit keyed by
		// its suffix. An unparsable value is logged and skipped instead of failing init.
		for (String limitKey : config) {
			if (limitKey.startsWith(limitPrefix)) {
				final String key = limitKey.substring(limitLen);
				final String csvVal = config.getProperty(limitKey);
				try {
					RateLimit rateLimit = new RateLimit((byte)0, csvVal);
					endpointDefaultLimitsMap.put(key, rateLimit);
				} catch (Exception e) {
					log.fatal(e);
				}
			}
		}
		rateLimiter = new RateLimiter(config.getLog(), backupFile, refreshInterval, 10, maxIdle, keystoreFile).start();
	}
	
	
	public boolean preHandle(ServiceRequest sr) throws Exception {
		
		if (null == sr.cmd && bypassNullCmd) {
			return false;
		}
				
		String authKey = allowBasicAuth ? Osm2poService.getHeaderValue(sr.htx.getRequestHeaders(), "Authorization") : null;
		
		if (null == authKey) {
			authKey = Osm2poService.getHeaderValue(sr.htx.getRequestHeaders(), "x-api-key");
			if (null == authKey) {
				authKey = sr.params.getProperty("xak");
			}
		} else if (authKey.startsWith("Basic")) {
			// Skips the "Basic " prefix. A well-formed "user:pass" becomes user@<abs hash of
			// pass>, so the plain password is not part of the key.
			authKey = authKey.substring(6);
			authKey = new String(Base64.decode(authKey));
			final String[] userpass = authKey.split(":");
			if (userpass.length != 2) {
				log.warn("[BASICAUTH] malformed credentials " + Utils.TS());
			} else {
				authKey = userpass[0] + USERPASS_SEP + Math.abs(userpass[1].hashCode());
				if (log.isEnabled(1)) {
					log.data("[BASICAUTH] '" + userpass[0] + "' " + Utils.TS());
				}
			}
		} else {
			log.error("Unexpected BasicAuth-Response : " + authKey);
		}
		
		String anonKey = sr.ip;
		RateLimit anonLimit = defaultLimit;
		// An endpoint-specific limit replaces the default and narrows the anonymous key to IP$cmd,
		// so each IP is counted separately for that endpoint.
		RateLimit anonEndpointLimit = endpointDefaultLimitsMap.get(sr.cmd);
		if (anonEndpointLimit != null) {
			anonLimit = anonEndpointLimit;
			anonKey = anonKey + ENDPOINT_SEP + sr.cmd;
		}
		
		List<String> keyList = new ArrayList<String>();
		// For an authenticated call to command c, the list is ip$, key$, key$c, key.
		keyList.add(sr.ip + ENDPOINT_SEP);
		if (authKey != null) {
			keyList.add(authKey + ENDPOINT_SEP);
			if (sr.cmd != null) {
				keyList.add(authKey + ENDPOINT_SEP + sr.cmd);
			}
			keyList.add(authKey);
		}
		
		RateLimit rateLimit = rateLimiter.validate(anonKey, anonLimit, keyList);
		
		int status = rateLimit.getStatus();
		if (status != 0) {
			// slow down repeated attempts with wrong keys
			if (-4 == status) {
				Thread.sleep(1000);
			}
			// -2 gives HTTP 423 and -1 gives 429. Any other non-zero status, including -4, gives
			// 401.
			switch (status) {
				case -2: throw new ServiceException(ErrorEnum.ERR_ACCOUNT_EXPIRED);
				case -1: throw new ServiceException(ErrorEnum.ERR_RATELIMIT_EXCEEDED);
				default: throw new ServiceException(ErrorEnum.ERR_UNAUTHORIZED);
			}
		}
		if (authKey != null) {
			sr.htx.setAttribute(HTX_ATTR, rateLimit);
		}
		return false;
	}
	
	
	public void shutDown() {
		rateLimiter.shutdown();
	}

	
	public void postHandle(ServiceRequest req, ServiceResponse resp, boolean sent) {
		// Only requests that stored a RateLimit, which means authenticated ones, are adjusted, and
		// only when no 200 response was sent.
		if (!sent || null == resp || resp.httpCode != 200) {
			RateLimit rateLimit = (RateLimit) req.htx.getAttribute(HTX_ATTR);
			if (rateLimit != null) {
				rateLimit.decreaseLimitCounter();
			}
		}
	}
}
