/*
 * Stacks an ad view and a close-button layout in one relative layout and places the button by a
 * position keyword. On each changed layout the button layout is sized like the ad and its gravity
 * is reapplied. A further layout pass is then queued through a handler created on the constructing
 * thread.
 */
package com.lanvirio.adview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanvirio.adview.log.Log;

public class AdContainer extends RelativeLayout {
	/**
	 * Bound to the looper of the thread that builds the container, so the queued layout request
	 * runs on that thread.
	 */
	private final Handler mHandler;

	private RelativeLayout closeButton;
	private AdView adView;
	@SuppressLint("RtlHardcoded")
    private int closeButtonPosition = Gravity.TOP|Gravity.RIGHT;

	public AdContainer(Context context, AdView adView, RelativeLayout closeButton, String position) {
		super(context);
		this.adView = adView;
		addView(adView);
		this.closeButton = closeButton;
		addView(closeButton);
		// Runs before mHandler is assigned, which works because positioning posts nothing.
		setMRaidCloseButtonPosition(position);
		mHandler = new Handler();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			ViewGroup.LayoutParams closeButtonParams = closeButton.getLayoutParams();
			// Copying the ad's layout width and height makes the button layout cover the same
			// area, so its gravity places the button within the ad's bounds.
			closeButtonParams.width = adView.getLayoutParams().width;
			closeButtonParams.height = adView.getLayoutParams().height;
			closeButton.setLayoutParams(closeButtonParams);
			closeButton.setGravity(closeButtonPosition);
			Log.d("MRAID", "Ad Container changed redoing layout");
			// Posted, so the extra layout pass runs after this one finishes instead of from inside
			// it.
			mHandler.post(layoutRequestTask);
		}
		super.onLayout(changed, l, t, r, b);
	}

	@SuppressLint("RtlHardcoded")
	public void setMRaidCloseButtonPosition(String position) {
		Log.d("MRAID", "Positioning close button to: " + position);
		if (position.equalsIgnoreCase("top-right")) {
			closeButtonPosition = Gravity.TOP|Gravity.RIGHT;
		} else if (position.equalsIgnoreCase("top-left")) {
			closeButtonPosition = Gravity.TOP|Gravity.LEFT;
		} else if (position.equalsIgnoreCase("bottom-left")) {
			closeButtonPosition = Gravity.BOTTOM|Gravity.LEFT;
		} else if (position.equalsIgnoreCase("bottom-right")) {
			closeButtonPosition = Gravity.BOTTOM|Gravity.RIGHT;
		} else if (position.equalsIgnoreCase("center")) {
			closeButtonPosition = Gravity.CENTER;
		} else if (position.equalsIgnoreCase("bottom-center")) {
			closeButtonPosition = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		} else if (position.equalsIgnoreCase("top-center")) {
			closeButtonPosition = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		}
		
		closeButton.setGravity(closeButtonPosition);
	}

	/**
	 * Set as an instance field initializer, before the constructor body runs, so it exists by the
	 * first onLayout.
	 */
	private Runnable layoutRequestTask = new Runnable() {
		public void run() {
			requestLayout();
		}
	};
}
