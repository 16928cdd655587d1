package com.lanvirio.jsbridge.listeners;

/**
 * The listener interface for receiving ad expand and close events.
 * 
 */
public interface AdExpandListener {
	/**
	 * Listener for an ad's expand and close events.
	 */
	public void onExpand();
	/**
	 * Counterpart of onExpand, for when the expanded ad closes.
	 */
	public void onClose();
}
