package com.lanvirio.adview.listeners;

/**
 * Interface definition for a callback to be invoked
 * when the user starts interact with full screen mode and finished
 */
public interface OnFullScreenListener {

	/**
	 * Method is called when user starts interact with full screen mode
	 */
	void onFullScreenStart();

	/**
	 * Method is called when user finished interact with full screen mode
	 */
	void onFullScreenFinished();
}
