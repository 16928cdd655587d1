/*
 * A lazily created singleton of string values that stay null until a setter fills them;
 * ContentManager copies them into requests and skips any that are still null.
 */
package com.lanvirio.adview;

/**
 * The values detected once for the whole process (SDK version, user agent, location), shared by
 * every ad view.
 */
public class AutoDetectParameters {
	private static AutoDetectParameters instance;

	private String version;
	private String ua;
	private String latitude;
	private String longitude;
	private String rad;

	private AutoDetectParameters() {
	}

	/**
	 * Synchronized so threads asking at once share one instance; a test resets the private field
	 * by reflection to start over as in a new process.
	 */
	public static synchronized AutoDetectParameters getInstance() {
		if (instance == null) {
			instance = new AutoDetectParameters();
		}
		return instance;
	}

	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getUa() {
		return ua;
	}
	public void setUa(String ua) {
		this.ua = ua;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getRad() {
		return rad;
	}
	public void setRad(String rad) {
		this.rad = rad;
	}
}
