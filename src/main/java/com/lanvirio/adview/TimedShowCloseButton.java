package com.lanvirio.adview;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

/**
 * Waits showCloseButtonTime seconds, then shows the button through the handler. With a null
 * handler it does nothing.
 */
public class TimedShowCloseButton extends Thread {

	private Handler handler = null;
	private final Button closeButton;
	private Integer showCloseButtonTime;

	public TimedShowCloseButton(Handler handler, Button closeButton, Integer showCloseButtonTime) {
		this.handler = handler;
		this.closeButton = closeButton;
		this.showCloseButtonTime = showCloseButtonTime;
	}

	@Override
	public void run() {
		if(handler != null ) {
			try {
				Thread.sleep(showCloseButtonTime * 1000);
			} catch (Exception e) {
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					closeButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
