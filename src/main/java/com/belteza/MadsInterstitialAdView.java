package com.belteza;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvirio.adview.AdView;

/**
 * Interstitial AdView to include in an app layout.
 * 
 */
public class MadsInterstitialAdView extends AdView {

	/**
	 * Instantiates a new interstitial ad view.
	 * 
	 * @param context
	 *            the context of the app
	 * @param attrs
	 *            the attrs to setup the ad view
	 */
	public MadsInterstitialAdView(Context context, AttributeSet attrs) {
		// Unlike the inline and overlay views, in-activity expansion is not enabled, leaving the
		// AdView default.
		super(context, attrs, "interstitial");
	}
}
