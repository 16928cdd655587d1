package com.lanvirio.adview.listeners;

/**
 * Interface definition for a callback to be invoked
 * when the user starts interact with video full screen and finished
 */
public interface OnVideoOpenFullScreenListener {

	/**
	 * Method is called when user starts interact with video full screen
	 */
	void onVideoOpenFullScreenStart();

	/**
	 * Method is called when user finished interact with video full screen
	 */
	void onVideoOpenFullScreenFinished();
}
