/*
 * Holds the parts of one ad server reply as package-private fields, with tracking and config typed
 * by nested classes of AdServerResponse. Code in this package can fill any field directly, while
 * outside code can set only the ad, status and type.
 */
package com.lanvirio.adview;

import com.lanvirio.adview.network.AdServerResponse;

/**
 * Ad server response fields.
 */
class MadsJSONResponseAdServer {
	String ad;
	String status;
	String type;
	String pixel;
	String network;
	AdServerResponse.Track track;
	AdServerResponse.AdConfig config;

	public AdServerResponse.Track getTrack() {
		return track;
	}
	public String getNetwork() {
		return network;
	}
	String getPixel() { return pixel; }
	public String getAd() {
		return ad;
	}
	public String getStatus() {
		return status;
	}
	public String getType() {
		return type;
	}
	public AdServerResponse.AdConfig getConfig() {
		return config;
	}
	public void setAd(String ad) {
		this.ad = ad;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setType(String type) {
		this.type = type;
	}
}
