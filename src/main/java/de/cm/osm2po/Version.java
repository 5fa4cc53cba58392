package de.cm.osm2po;

/**
 * Version information
 */
public class Version {
	
	private static final String __name__ = "osm2po-core";
	
	private static final String __version__ = "5.2.127";
	
	private static final String __licence__ = "free";
	
	private static final String __created__ = "201902081940";
	
	private Version() {}
	
	/**
	 * @return The version
	 */
	public static String getVersion() {
		return __version__;
	}
	
	/**
	 * @return The program name
	 */
	public static String getName() {
		return __name__;
	}

	/**
	 * @return The licence
	 */
	public static String getLicence() {
		return __licence__;
	}

	/**
	 * @return The creation timestamp (yyyyMMddHHmm)
	 */
	public static String getCreated() {
		return __created__;
	}
}
