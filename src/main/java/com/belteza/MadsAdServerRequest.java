package com.belteza;

import android.content.Context;

import com.lanvirio.adview.network.AdServerRequest;
import com.lanvirio.adview.network.AdServerRequestInterface;

/**
 * Ad server request class, to request advertisements for an available adview
 * 
 * 
 */
@Deprecated
public class MadsAdServerRequest extends AdServerRequest implements
		AdServerRequestInterface {

	/** The ad server url. */
	private String adServerUrl = "http://eu2.adserver.example/req/";
	
	/**
	 * Instantiates a new ad server request.
	 *
	 * @param appContext the application context
	 */
	public MadsAdServerRequest(Context appContext) {
		super(appContext);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirio.adview.network.AdServerRequestInterface#getAdServerURL()
	 */
	public String getAdServerURL() {
		// Returns the field's initial endpoint until setAdServerURL replaces it.
		return adServerUrl;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanvirio.adview.network.AdServerRequestInterface#setAdServerURL(java
	 * .lang.String)
	 */
	public void setAdServerURL(String adserverURL) {
		// No validation happens here, so a null or malformed value is stored as given.
		adServerUrl = adserverURL;
	}
}
