/*
 * A thread that waits a number of seconds and then posts a task to the given handler that hides
 * the close button. With a null handler it does nothing.
 */
package com.lanvirio.adview;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

public class CloseVisibilityTimer extends Thread {

	private Handler handler = null;
	private Integer autoCloseInterstitialTime;
	private final Button closeButton;

	public CloseVisibilityTimer(Handler handler, Integer autoCloseInterstitialTime, Button closeButton) {
		this.handler = handler;
		this.autoCloseInterstitialTime = autoCloseInterstitialTime;
		this.closeButton = closeButton;
	}

	@Override
	public void run() {
		if(handler != null ) {
			try {
				// An interrupted or failed sleep is ignored and the hide still follows; a value of
				// 10 sleeps 10000 ms.
				Thread.sleep(autoCloseInterstitialTime * 1000);
			} catch (Exception e) {
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					closeButton.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
