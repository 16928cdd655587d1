package com.lanvirio.adview.network;

/**
 * The extension to control the advertising server URL
 *
 */
public interface AdServerRequestInterface {
	
	/**
	 * set AdServerURL
	 */
	public void setAdServerURL(String url);
	     	
	 /**
	  * @return The AdServerURL String
	  */
	public String getAdServerURL();
	
}
