package com.belteza;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvirio.adview.AdView;

/**
 * Overlay AdView to include in an app layout.
 * 
 */
public class MadsOverlayAdView extends AdView {

	/**
	 * Instantiates a new overlay ad view.
	 * 
	 * @param context
	 *            the context of the app
	 * @param attrs
	 *            the attrs to setup the ad view
	 */
	public MadsOverlayAdView(Context context, AttributeSet attrs) {
		super(context, attrs, "overlay");
		
		// Same setup as the inline view; only the type string passed to AdView differs.
		this.setEnableExpandInActivity(true);
	}
}
