/*
 * Callback pair signalling when a full-screen message starts and finishes.
 */
package com.lanvirio.jsbridge.listeners;

public interface OnMessageFullScreenListener {

    void onMessageFullScreenStart();

    void onMessageFullScreenFinished();
}
