// Stand-in for Google Mobile Ads (an ad service, not served by the registries here): only what the
// SDK's AdMob connector calls. Compiled for the build and the tests, left out of the library's jar.
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize LARGE_BANNER = new AdSize(320, 100);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getHeightInPixels(Context context) {
		return (int) (height * context.getResources().getDisplayMetrics().density);
	}
}
