package com.lanvirio.adview.listeners;

/**
 * Interface definition for a callback to be invoked
 * when the ad starts and finishes resizing
 */
public interface OnResizeListener {


    /**
     * Method is called when user starts interact with resize
     */
    void onResizeStart();

    /**
     * Method is called when user finished interact with resize mode
     */
    void onResizeFinished();

    /**
     * Method is called when ad is unresizing
     */
    void onResizeUnResize();
}
