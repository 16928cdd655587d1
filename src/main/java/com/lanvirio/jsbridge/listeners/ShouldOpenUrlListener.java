package com.lanvirio.jsbridge.listeners;

/**
 * The listener interface that decides whether a url should be opened.
 * 
 */
public interface ShouldOpenUrlListener {
	/**
	 * Takes no url, so the decision cannot depend on which url.
	 */
	public boolean shouldOpenUrlListener();
}
