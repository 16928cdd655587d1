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
	private final Button iv_close;
	private Integer showCloseButtonTime;

	public TimedShowCloseButton(Handler handler, Button iv_close, Integer showCloseButtonTime) {
		this.handler = handler;
		this.iv_close = iv_close;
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
					iv_close.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
