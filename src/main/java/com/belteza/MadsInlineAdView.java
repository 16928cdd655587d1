package com.belteza;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvirio.adview.AdView;

/**
 * Inline AdView to include in an app layout.
 * 
 */
public class MadsInlineAdView extends AdView {

	/**
	 * Instantiates a new inline ad view.
	 * 
	 * @param context
	 *            the context of the app
	 * @param attrs
	 *            the attrs to setup the ad view
	 */
	public MadsInlineAdView(Context context, AttributeSet attrs) {
		super(context, attrs, "inline");
		
		// Enables expanding in an activity, as the overlay view does; the interstitial view leaves
		// this unset.
		this.setEnableExpandInActivity(true);
	}
}
