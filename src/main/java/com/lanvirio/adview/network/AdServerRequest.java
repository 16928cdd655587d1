/*
 * Collects the settings of an ad server request as string key/value pairs in one shared map and
 * reads them back, filling unset values from the device where a default exists. Setters write into
 * parameters under the key constants, checking null and, for location and size values, numeric
 * ranges; most return this so calls can be chained. Getters return the stored string, or a
 * fallback taken from the Activity's configuration or display metrics, Build, system properties or
 * Settings.Secure. Most reads and writes lock on the map itself. Custom parameters live in a
 * separate Hashtable, and the server URL comes from the subclass through AdServerRequestInterface.
 */
package com.lanvirio.adview.network;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.lanvirio.adview.log.Log;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abstract class for specifying Advertising Server Request related information
 *
 */
public abstract class AdServerRequest implements AdServerRequestInterface  {

	public int sizeX = -1;

	public int sizeY = -1;

	public int timeout = 3000;

	/**
	 * Holds every standard request value as a string: numbers and booleans go in through
	 * String.valueOf. ConcurrentHashMap rejects null values with NullPointerException, which is
	 * why the setters test for null before calling put.
	 */
	protected Map<String, String> parameters = new ConcurrentHashMap<String, String>();

   /****
	* Parameter keys: secret, zone
	*/
	protected final String parameter_secret = "secret";
	protected final String parameter_zone = "zone";


	/**
	 * Private keys into the parameters map, one per request field; only the secret, zone and
	 * openudid keys are visible outside this class.
	 */
	private final String parameter_adtype = "adtype";
	private final String parameter_orientation = "orientation";
	private final String parameter_screenwidth = "screenwidth";
	private final String parameter_screenheight = "screenheight";
	private final String parameter_scale = "scale";
	private final String parameter_latitude = "latitude";
	private final String parameter_longitude = "longitude";
	private final String parameter_rad = "rad";
	private final String parameter_useragent = "useragent";
	private final String parameter_devicemodel = "devicemodel";
	private final String parameter_connection = "connection";
	/**
	 * Public and static, unlike the other keys, so code outside this class can name the same map
	 * key.
	 */
	public static final String parameter_openudid = "openudid";
	private final String parameter_idx = "idx";
	private final String parameter_idx2 = "idx2";
	private final String parameter_gender = "gender";
	private final String parameter_minwidth = "minwidth";
	private final String parameter_maxwidth = "maxwidth";
	private final String parameter_widthoptional = "widthoptional";
	private final String parameter_minheight = "minheight";
	private final String parameter_maxheight = "maxheight";
	private final String parameter_heightoptional = "heightoptional";
	private final String parameter_align = "align";
	private final String parameter_close = "close";
	private final String parameter_browser = "browser";
	private final String parameter_sdkversion = "sdkversion";
	private final String parameter_age  = "age";
	private final String parameter_country  = "country";
	private final String parameter_region  = "region";
	private final String parameter_city  = "city";
	private final String parameter_area  = "area";
	private final String parameter_zip  = "zip";
	private final String parameter_carrier  = "carrier";
	private final String parameter_income  = "income";
	private final String parameter_AAID = "aaid";
	private final String parameter_limit_ad_tracking = "limit_ad_tracking";


	/**
	 * Getters that fall back to configuration or display metrics cast this to Activity, so a
	 * Context that is not an Activity throws ClassCastException there; getOpenUDID needs only a
	 * plain Context.
	 */
	private Context appContext;
	/**
	 * Kept apart from parameters and stored by reference, so later changes the caller makes to the
	 * same Hashtable show through getCustomParameters; null until set.
	 */
	private Hashtable<String, String> customParameters;

	public AdServerRequest(Context context) {
		this.appContext = context;
	}

	/**
	 * A null secret is logged and ignored, so any earlier secret stays in the map.
	 */
	public AdServerRequest setSecret(String secret){
		if (secret!=null){
			synchronized (this.parameters) {
			this.parameters.put(parameter_secret, secret);
			}
		}
		else {
			Log.e("MRAID", "secret=" + secret + " (valid: secret != null)");
		}

		return this;
	}

	public AdServerRequest setZone(String zone){
		if (zone!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_zone, zone);
			}
		}
		else {
			Log.e("MRAID", "zone=" + zone + " (valid: zone != null)");
		}

		return this;
	}

	/**
	 * Returns void instead of this, so unlike the other setters it cannot be chained.
	 */
	public void setAdtype(String adtype){
		if (adtype!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_adtype, adtype);
			}
		}
		else {
			Log.e("MRAID", "adtype=" + adtype + " (valid: adtype != null)");
		}
	}


	public AdServerRequest setOrientation(String orientation){
		if (orientation!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_orientation, orientation);
			}
		}
		else {
			Log.e("MRAID", "orientation=" + orientation + " (valid: orientation != null)");
		}

		return this;
	}

	public AdServerRequest setScreenWidth(String screenwidth){
		if (screenwidth!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_screenwidth, screenwidth);
			}
		}
		else {
			Log.e("MRAID", "screenwidth=" + screenwidth + " (valid: screenwidth != null)");
		}

		return this;
	}

	public AdServerRequest setScreenHeight(String screenheight){
		if (screenheight!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_screenheight, screenheight);
			}
		}
		else {
			Log.e("MRAID", "screenheight=" + screenheight + " (valid: screenheight != null)");
		}

		return this;
	}

	public AdServerRequest setScale(String scale){
		if (scale!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_scale, scale);
			}
		}
		else {
			Log.e("ERROR", "scale=" + scale + " (valid: scale != null)");
		}

		return this;
	}

	public AdServerRequest setLatitude(String latitude){
		if (latitude!=null){
			// -1000 lies outside the accepted range, so text that fails to parse, such as "abc",
			// ends in the error branch instead of being stored.
			double latitudeDouble = -1000;
			try {
				latitudeDouble = Double.parseDouble(latitude);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// The bounds are inclusive and the original string, not the parsed double, is stored,
			// so "45.50" stays "45.50"; "NaN" parses but fails both comparisons and is rejected.
			if(latitudeDouble>=-90 && latitudeDouble<=90) {
				synchronized (this.parameters) {
					this.parameters.put(parameter_latitude, latitude);
				}
			}
			else {
				Log.e("MRAID", "latitude=" +latitude + "  (valid: -90<=double<=90)");
			}
		}

		return this;
	}

	public AdServerRequest setLongitude(String longitude){
		if (longitude!=null){
			double longitudeDouble = -1000;
			try {
				longitudeDouble = Double.parseDouble(longitude);
			}
			catch (Exception e) {
				//unparsable values keep -1000 and fail the range check below
			}

			// Bounds are inclusive: "180" is stored, "180.1" is logged and dropped, leaving any
			// previous longitude in place.
			if(longitudeDouble>=-180 && longitudeDouble<=180) {
				synchronized (this.parameters) {
					this.parameters.put(parameter_longitude, longitude);
				}
			}
			else {
				Log.e("MRAID", "longitude="+ longitude + " (valid: -180<=double<=180)");
			}
		}

		return this;
	}

	public AdServerRequest setRad(String rad){
		if (rad!=null){
			double radDouble = -1000;
			try {
				radDouble = Double.parseDouble(rad);
			}
			catch (Exception e) {
				//unparsable values keep -1000 and fail the range check below
			}

			// Uses the same ±180 bounds as longitude, so "-5" is stored and "200" is logged and
			// dropped.
			if(radDouble>=-180 && radDouble<=180) {
				synchronized (this.parameters) {
					this.parameters.put(parameter_rad, rad);
				}
			}
			else {
				Log.e("MRAID", "rad="+ rad + " (valid: -180<=double<=180)");
			}
		}

		return this;
	}

	/**
	 * Unlike setSecret and setZone, a null here is dropped silently without a log entry.
	 */
	public AdServerRequest setUseragent(String useragent){
		if (useragent!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_useragent, useragent);
			}
		}

		return this;
	}

	public AdServerRequest setDeviceModel(String devicemodel){
		if (devicemodel!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_devicemodel, devicemodel);
			}
		}

		return this;
	}


	public AdServerRequest setConnection(String connection){
		if (connection!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_connection, connection);
			}
		}

		return this;
	}


	public AdServerRequest setOpenudid(String openudid){
		if (openudid!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_openudid, openudid);
			}
		}

		return this;
	}


	public AdServerRequest setIdx(String idx){
		if (idx!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_idx, idx);
			}
		}

		return this;
	}

	public AdServerRequest setIdx2(String idx2){
		if (idx2!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_idx2, idx2);
			}
		}

		return this;
	}

	public AdServerRequest setGender(String gender){
		if (gender!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_gender, gender);
			}
		}

		return this;
	}

	public AdServerRequest setAge(String age){
		if (age!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_age, age);
			}
		}

		return this;
	}


	/**
	 * Null removes the key so getMinWidth falls back to 1; zero or a negative value is only logged
	 * and the previous value is kept, so setMinWidth(0) changes nothing.
	 */
	public AdServerRequest setMinWidth(Integer minwidth){
		if (minwidth!=null){
			if (minwidth > 0) {
				synchronized (this.parameters) {
					this.parameters.put(parameter_minwidth, String.valueOf(minwidth));
				}
			}
			else {
				Log.e("MRAID", "minwidth=" + minwidth.toString() + " valid>0");
			}
		}
		else {
			this.parameters.remove(parameter_minwidth);
		}

		return this;
	}

	/**
	 * Zero is accepted here, unlike setMinWidth; a negative value is logged and the old value
	 * kept, while null clears the key so getMaxWidth derives it from the display.
	 */
	public AdServerRequest setMaxWidth(Integer maxwidth){
		if (maxwidth!=null){
			if (maxwidth >=0) {
				synchronized (this.parameters) {
					this.parameters.put(parameter_maxwidth, String.valueOf(maxwidth));
				}
			}
			else {
				Log.e("MRAID", "maxwidth=" + maxwidth.toString() + " valid < 0");
			}
		}
		else {
			this.parameters.remove(parameter_maxwidth);
		}

		return this;
	}

	/**
	 * No null test: String.valueOf on a null Boolean stores the text "null", which
	 * getWidthOptional reads back as false through Boolean.valueOf.
	 */
	public AdServerRequest setWidthOptional(Boolean widthoptional){
		synchronized (this.parameters) {
			this.parameters.put(parameter_widthoptional, String.valueOf(widthoptional));
		}

		return this;
	}

	public AdServerRequest setMinHeight(Integer minheight){
		if (minheight!=null){
			if (minheight > 0) {
				synchronized (this.parameters) {
					this.parameters.put(parameter_minheight, String.valueOf(minheight));
				}
			}
			else {
				Log.e("MRAID", "minheight=" + minheight.toString() + " valid>0");
			}
		}
		else {
			this.parameters.remove(parameter_minheight);
		}

		return this;
	}

	public AdServerRequest setMaxHeight(Integer maxheight){
		if (maxheight!=null){
			if (maxheight >=0) {
				synchronized (this.parameters) {
					this.parameters.put(parameter_maxheight, String.valueOf(maxheight));
				}
			}
			else {
				Log.e("MRAID", "maxheight=" + maxheight.toString() + " valid < 0");
			}
		}
		else {
			this.parameters.remove(parameter_maxheight);
		}

		return this;
	}

	/**
	 * Takes a primitive boolean, so only "true" or "false" can be stored.
	 */
	public AdServerRequest setHeightoptional(boolean heightoptional){
		synchronized (this.parameters) {
			this.parameters.put(parameter_heightoptional, String.valueOf(heightoptional));
		}

		return this;
	}

	public AdServerRequest setAlign(String align){
		if (align!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_align, align);
			}
		}

		return this;
	}

	public AdServerRequest setBrowser(String browser){
		if (browser!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_browser, browser);
			}
		}

		return this;
	}

	public AdServerRequest setSDKVersion(String sdkversion){
		if (sdkversion!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_sdkversion, sdkversion);
			}
		}

		return this;
	}

	public void setCustomParameters(Hashtable<String, String> customParameters){
		this.customParameters = customParameters;
	}

	public AdServerRequest setCountry(String country){
		if (country!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_country, country);
			}
		}

		return this;
	}


	public AdServerRequest setRegion(String region){
		if (region!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_region, region);
			}
		}

		return this;
	}


	public AdServerRequest setCity(String city){
		if (city!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_city, city);
			}
		}

		return this;
	}


	public AdServerRequest setArea(String area){
		if (area!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_area, area);
			}
		}

		return this;
	}


	public AdServerRequest setZip(String zip){
		if (zip!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_zip, zip);
			}
		}

		return this;
	}


	public AdServerRequest setCarrier(String carrier){
		if (carrier!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_carrier, carrier);
			}
		}

		return this;
	}


	public AdServerRequest setIncome(String income){
		if (income!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_income, income);
			}
		}

		return this;
	}

	/**
	 * Delegates to setOpenudid so both spellings write the same key.
	 */
	public AdServerRequest setOpenUDID(String openUDID){
		return setOpenudid(openUDID);
	}


	public AdServerRequest setAAID(String aaid){
		if (aaid!=null){
			synchronized (this.parameters) {
				this.parameters.put(parameter_AAID, aaid);
			}
		}

		return this;
	}
	
	/**
	 * Stores the flag as the text "true" or "false"; getLimitAdTracking returns it unparsed.
	 */
	public AdServerRequest setLimitAdTracking(boolean limitAdTrackingEnabled){
		synchronized (this.parameters) {
			this.parameters.put(parameter_limit_ad_tracking, String.valueOf(limitAdTrackingEnabled));		
		}
		return this;
	}
	
	public Hashtable<String, String> getCustomParameters() {
		return customParameters;
	}

	public String getSecret(){
		synchronized (this.parameters) {
			return this.parameters.get(parameter_secret);
		}
	}

	public String getZone(){
		synchronized (this.parameters) {
			return this.parameters.get(parameter_zone);
		}
	}


	public String getAdtype(){
		synchronized (this.parameters) {
			return this.parameters.get(parameter_adtype);
		}
	}



	/**
	 * A stored orientation always wins; otherwise the current configuration decides, and any value
	 * other than portrait or landscape, including undefined, is reported as "square".
	 */
	public String getOrientation(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_orientation)!=null){
				return this.parameters.get(parameter_orientation);
			}
			else{
				Configuration config = ((Activity)appContext).getResources().getConfiguration();

				int screenOrientation = config.orientation;
				if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {//1
					//portrait
					return "portrait";
				} else if(screenOrientation == Configuration.ORIENTATION_LANDSCAPE){//2
					//landscape
					return "landscape";
				} else {
					//square
					return "square";
				}

			}

		}
	}

	/**
	 * A stored width is parsed with Integer.parseInt, so a non-numeric string passed to
	 * setScreenWidth, which does no validation, throws NumberFormatException here instead of
	 * falling back to the display.
	 */
	public Integer getScreenwidth(){
		synchronized (this.parameters) {
			String myScreenwidth = this.parameters.get(parameter_screenwidth);
			if (myScreenwidth!=null){
				// The 0 default applies only to a null string, which this branch has already
				// excluded, so parse errors are not absorbed.
				return getIntParameter(myScreenwidth, 0);
			}
			else{
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
				

				// Physical pixels of the default display, unlike getMaxWidth, which converts to
				// density-independent units.
				return metrics.widthPixels;
			}

		}
	}

	public Integer getScreenheight(){
		synchronized (this.parameters) {
			String myScreenheight = this.parameters.get(parameter_screenheight);
			if (myScreenheight!=null){
				return getIntParameter(myScreenheight, 0);
			}
			else{
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

				return metrics.heightPixels;
			}

		}
	}

	/**
	 * Unset scale falls back to metrics.density, for example 2.0 on a display at twice the
	 * baseline density; a stored value goes through Float.parseFloat with the same no-fallback
	 * behaviour as the integer getters.
	 */
	public Float getScale(){
		synchronized (this.parameters) {
			String myScale = this.parameters.get(parameter_scale);
			if (myScale!=null){
				return  getFloatParameter(myScale, 0.0f);
			}
			else{
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

				return metrics.density;
			}

		}
	}

	public String getLatitude(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_latitude)!=null){
				return  this.parameters.get(parameter_latitude);
			}
			else{
				return null;
			}
		}
	}

	public String getLongitude(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_longitude)!=null){
				return  this.parameters.get(parameter_longitude);
			}
			else{
				return null;
			}
		}
	}

	public String getRad(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_rad)!=null){
				return  this.parameters.get(parameter_rad);
			}
			else{
				return null;
			}
		}
	}


	/**
	 * The returned String has to be checked for null value
	 */
	public String getUseragent(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_useragent)!=null){
				return  this.parameters.get(parameter_useragent);
			}
			else{
				// The http.agent system property may itself be unset, in which case null is
				// returned.
				return System.getProperty("http.agent");
			}
		}
	}

	public String getDevicemodel(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_devicemodel)!=null){
				return  this.parameters.get(parameter_devicemodel);
			}
			else{
				return Build.MODEL;
			}
		}
	}


	public String getConnection(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_connection)!=null){
				return  this.parameters.get(parameter_connection);
			}
			else{
                    // This placeholder text is returned as the connection value whenever no
                    // connection type has been set.
                    return "connection type not supported yet";
				}
			}

	}

	public String getOpenUDID(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_openudid)!=null){
				return  this.parameters.get(parameter_openudid);
			}
			else{
				// Falls back to the ANDROID_ID from Settings.Secure, which needs only the content
				// resolver, not an Activity.
				return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
	}

	public String getIdx(){
		synchronized (this.parameters) {
			return this.parameters.get(parameter_idx);
		}
	}

	public String getIdx2(){
		synchronized (this.parameters) {
			return this.parameters.get(parameter_idx2);
		}
	}

	public String getGender(){
		synchronized (this.parameters) {
			return this.parameters.get(parameter_gender);
		}
	}

	public String getAge(){
		synchronized (this.parameters) {
			return this.parameters.get(parameter_age);
		}
	}

	public Integer getMinWidth(){
		synchronized (this.parameters) {
			String minwidth = this.parameters.get(parameter_minwidth);
			if (minwidth!=null){
				// setMinWidth stores only values above zero, so a stored minimum is at least 1,
				// the same as the default.
				return getIntParameter(minwidth, 0);
			}
			else{
				//1 pixel is the minimum default value
				return 1;
			}

		}
	}

	/**
	 * Without a stored value the maximum is the display width in density-independent units: 1080
	 * pixels at density 3.0 gives 360, and 1080 at 2.625 gives 411.43, truncated to 411 by the int
	 * cast.
	 */
	public Integer getMaxWidth(){
		synchronized (this.parameters) {
			String maxwidth = this.parameters.get(parameter_maxwidth);
			if (maxwidth!=null){
				return getIntParameter(maxwidth, 0);
			}
			else{
				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
				return (int) (metrics.widthPixels / metrics.density);
			}

		}
	}

	/**
	 * Unset means true; any stored text other than "true", ignoring case, yields false, including
	 * the "null" text that setWidthOptional(null) writes.
	 */
	@Deprecated
	public Boolean getWidthOptional(){
		synchronized (this.parameters) {
			String widthoptional = this.parameters.get(parameter_widthoptional);
			if (widthoptional!=null){
				return Boolean.valueOf(this.parameters.get(parameter_widthoptional));
			}
			else{
				return true;
			}

		}
	}

	public Integer getMinHeight(){
		synchronized (this.parameters) {
			String minheight = this.parameters.get(parameter_minheight);
			if (minheight!=null){
				return getIntParameter(minheight, 0);
			}
			else{
				//1 pixel is the minimum default value
				return 1;
			}

		}
	}

	public Integer getMaxHeight(){
		synchronized (this.parameters) {
			String maxheight = this.parameters.get(parameter_maxheight);
			if (maxheight!=null){
				return getIntParameter(maxheight, 0);
			}
			else{

				DisplayMetrics metrics = new DisplayMetrics();
				((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
				// Same conversion as getMaxWidth on the height: 1920 pixels at density 3.0 gives
				// 640.
				return (int)(metrics.heightPixels / metrics.density);
			}

		}
	}

	@Deprecated
	public Boolean getHeighthOptional(){
		synchronized (this.parameters) {
			String heightoptional = this.parameters.get(parameter_heightoptional);
			if (heightoptional!=null){
				return Boolean.valueOf(this.parameters.get(parameter_heightoptional));
			}
			else{
				return true;
			}

		}
	}

	public String getAlign(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_align)!=null){
				return  this.parameters.get(parameter_align);
			}
			else{
				return "center";
			}
		}
	}

	/**
	 * No method in this class writes the close key, so "false" is returned unless something else
	 * puts "close" into the protected map.
	 */
	public String getClose() {
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_close) != null) {
				return this.parameters.get(parameter_close);
			} else {
				return "false";
			}
		}
	}

	/**
	 * Defaults to "app" when no browser has been set.
	 */
	public String getBrowser() {
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_browser) != null) {
				return this.parameters.get(parameter_browser);
			} else {
				return "app";
			}
		}
	}

	public String getSDKVersion() {
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_sdkversion) != null) {
				return this.parameters.get(parameter_sdkversion);
			} else {
				return "SDK version unknown";
			}
		}
	}

	/**
	 * return the advertising server url
	 */
	public String getUrl() {
		// Locks on the String returned by getAdServerURL and then calls it again for the result; a
		// null URL makes the synchronized statement throw NullPointerException.
		synchronized (this.getAdServerURL()) {
			return this.getAdServerURL();
		}		
	}
	
	/**
	 * Returns the default only for null; Integer.parseInt throws NumberFormatException on text
	 * such as "12.5" or an empty string, so callers get no fallback for bad input.
	 */
	private Integer getIntParameter(String stringValue, Integer defValue) {
		return (stringValue != null)? Integer.parseInt(stringValue) : defValue;
	}

	/**
	 * Float.parseFloat accepts text such as "2.5" or "NaN" and throws NumberFormatException on
	 * anything unparsable.
	 */
	private Float getFloatParameter(String stringValue, Float defValue) {
		return (stringValue != null)? Float.parseFloat(stringValue) : defValue;
	}


	public String getCountry(){
		synchronized (this.parameters) {
			// Both branches yield the plain map lookup, so a missing country simply returns null
			// with no device fallback.
			return (this.parameters.get(parameter_country) != null) ? this.parameters.get(parameter_country) : null;
		}
	}

	public String getRegion(){
		synchronized (this.parameters) {
			return (this.parameters.get(parameter_region) != null) ? this.parameters.get(parameter_region) : null;
		}
	}

	public String getCity(){
		synchronized (this.parameters) {
			return (this.parameters.get(parameter_city) != null) ? this.parameters.get(parameter_city) : null;
		}
	}

	public String getArea(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_area)!=null){
				return  this.parameters.get(parameter_area);
			}
			else{
				return null;
			}
		}
	}

	public String getZip(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_zip)!=null){
				return  this.parameters.get(parameter_zip);
			}
			else{
				return null;
			}
		}
	}

	public String getCarrier(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_carrier)!=null){
				return  this.parameters.get(parameter_carrier);
			}
			else{
				return null;
			}
		}
	}

	public String getIncome(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_income)!=null){
				return  this.parameters.get(parameter_income);
			}
			else{
				return null;
			}
		}
	}
	
	public String getAAID(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_AAID)!=null){
				return  this.parameters.get(parameter_AAID);
			}
			else{
				return null;
			}
		}
	}
	
	/**
	 * Unlike getWidthOptional there is no default: null until setLimitAdTracking has been called,
	 * then "true" or "false".
	 */
	public String getLimitAdTracking(){
		synchronized (this.parameters) {
			if (this.parameters.get(parameter_limit_ad_tracking)!=null){
				return  this.parameters.get(parameter_limit_ad_tracking);
			}
			else{
				return null;
			}
		}
	}

}
