/*
 * Declares what an ad view must offer to its JavaScript bridge: its view state, geometry and
 * listeners, and the handling of expand, resize, close, hide, media and map requests.
 * OrmmaDisplayController keeps an implementation and forwards script calls to it, reading back
 * sizes and state to build replies.
 */
package com.lanvirio.interfaces;

import android.content.Context;

import com.lanvirio.jsbridge.OrmmaController;
import com.lanvirio.jsbridge.OrmmaDisplayController;
import com.lanvirio.jsbridge.listeners.AdExpandListener;
import com.lanvirio.jsbridge.listeners.OnMessageFullScreenListener;
import com.lanvirio.jsbridge.listeners.ShouldOpenUrlListener;

public interface AdViewCoreInterface {

	/**
	 * The display controller compares against EXPANDED in close and setOrientationProperties to
	 * decide whether to finish the hosting activity or apply orientation rules.
	 */
	public enum ViewState{
	    DEFAULT,
	    RESIZED,
	    EXPANDED,
	    HIDDEN
	}

	public abstract ViewState getViewState();

	public abstract void ormmaEvent(String event, String value);

	public abstract void injectJavaScript(final String script);

	public abstract boolean getInternalBrowser();

	public abstract Context getAdContext();

	public abstract AdExpandListener getAdExpandListener();

	public abstract OnMessageFullScreenListener getOnMessageFullScreenListener();

	public abstract ShouldOpenUrlListener getShouldOpenUrlListener();

	/**
	 * The display controller passes a width and height that fall back to the view's own pixel size
	 * when the script supplied negative values.
	 */
	public abstract void expand(OrmmaController.Dimensions dimensions, String url, OrmmaController.Properties properties);

	public abstract boolean isExpandInActivity();

	public abstract void useCustomClose(boolean useCustomClose);

	public abstract void close();

	public abstract void hide();

	public abstract void showAdView();

	public abstract boolean isInterstitial();

	public abstract String getState();

	public abstract void playVideo(final String url, boolean audioMuted, boolean autoPlay,
			boolean controls, boolean loop, OrmmaController.Dimensions position, String startStyle, String stopStyle);

	public abstract void playAudio(final String url, boolean autoPlay, boolean controls,
			boolean loop, boolean position, String startStyle, String stopStyle);

	public abstract String getPlacementId();

	public abstract void openMap(final String url, boolean fullscreen);

	public abstract boolean post(Runnable runnable);

	public abstract int getHeight();

	public abstract int getWidth();

	public abstract void getLocationInWindow(int[] loc);

	public abstract void setContext(Context c);

	public abstract int getLeft();

	public abstract int getTop();

	/**
	 * Returns an int, not a boolean; the display controller counts the view as visible only when
	 * this equals View.VISIBLE.
	 */
	public abstract int isVisible();

	public abstract int getBottom();

	public abstract int getRight();

	public abstract OrmmaDisplayController getDisplayController();

	public abstract void resize(int width, int height);

	public abstract void resizeMRaid2(final int width, final int height, final int offsetX,
			final int offsetY, final boolean allowOffscreen, final String customClosePosition, boolean dontStack);

	public abstract void switchContext(final Context context);

	/**
	 * The display controller calls this right after finishing the activity that hosted an expanded
	 * ad.
	 */
	public abstract void restoreOriginalContext();
}
