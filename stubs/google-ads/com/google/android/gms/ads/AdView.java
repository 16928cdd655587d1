// Stand-in for Google Mobile Ads (an ad service, not served by the registries here): only what the
// SDK's AdMob connector calls. Compiled for the build and the tests, left out of the library's jar.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner view. The stand-in asks no ad service: loadAd shows a plain placeholder naming the ad
 * unit, at the banner's size.
 */
public final class AdView extends FrameLayout {
	private String adUnitId;
	private AdSize adSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void loadAd(AdRequest request) {
		if (adUnitId == null || adSize == null) {
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		}
		removeAllViews();
		TextView placeholder = new TextView(getContext());
		placeholder.setText("Ad unit " + adUnitId);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.rgb(0xff, 0xe0, 0x82));
		float density = getResources().getDisplayMetrics().density;
		addView(placeholder, new LayoutParams((int) (adSize.getWidth() * density), adSize.getHeightInPixels(getContext())));
	}

	public void destroy() {
		removeAllViews();
	}
}
