package com.lanvirio.jsbridge.util;

/**
 * Callbacks for video playback: prepared, completed successfully, or failed.
 */
public interface OrmmaPlayerListener {
	// video listener
	
	/* onPrepared - called after a media player 
	 * is prepared and you can set any visual 
	 * attributes (size) ect..
	 * @public
	 */
	public void  onPrepared();
	
	/* onComplete - called after video playback
	 * completes successfully.
	 * @public
	 */
	
	public void onComplete();
	
	/* onError - called if there is any issues
	 * with video playback 
	 */
	public void onError();
}
