package com.lanvirio.adview.mediation;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.lanvirio.adview.AdViewCore;
import com.lanvirio.adview.log.Log;
import com.lanvirio.adview.network.ContentManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Abstract class for all the mediation network connectors
 *
 */
public abstract class AbsMediationConnector {
	private static final String LOG_TAG = AbsMediationConnector.class.getSimpleName();
	private String clickTrackUrl;
	private String impressionUrl;
	
	public String getClickTrackUrl() {
		return clickTrackUrl;
	}

	public String getImpressionUrl() {
		return impressionUrl;
	}

	/**
	 * clear the ad from the view
	 * @param contentContainer The view being cleared
	 */
	public void clearAdView(ViewGroup contentContainer){
		// Nothing is removed or destroyed when getView returns null. The view is taken out of the
		// container before destroyView runs.
		View v = getView();
		if(v != null){
			contentContainer.removeView(v);
			destroyView();
			contentContainer.forceLayout();
		}
	}
	
	/**
	 * Load the ad view
	 * @param coreView The MRAID view used for rendering
	 * @param parameters The settings for the MRAID view
	 */
	public void loadAd(AdViewCore coreView, ContentManager.ContentParameters parameters){
		// With no track block both URLs are reset to null, so trackers from an earlier ad are not
		// reused and sendImpression returns false.
		if(parameters.jsonUtil.getTrack() == null){
			Log.e(LOG_TAG, "parameters.jsonUtil.getTrack() == null");
			clickTrackUrl = null;
			impressionUrl = null;
		} else {
			clickTrackUrl = parameters.jsonUtil.getTrack().getClick();
			impressionUrl = parameters.jsonUtil.getTrack().getImpression();
		}

		getAdView(coreView, parameters);

		// The impression request starts once getAdView returns, before the download listener is
		// told.
		sendImpression(impressionUrl);

		if(coreView.getOnAdDownload() != null)
			coreView.getOnAdDownload().end(coreView);
	}
	
	/**
	 * Called by mediation network connector to get the ad view
	 * and load the ads
	 * @param coreView The MRAID view used for rendering
	 * @param parameters The settings for the MRAID view
	 */
	public abstract void getAdView(AdViewCore coreView, ContentManager.ContentParameters parameters);
	
	/**
	 * destroy the network view
	 */
	public abstract void destroyView();


	/**
	 * get the parent view of the network view
	 * @return The parent view
	 */
	public abstract View getView();

	/**
	 * sends an impression tracker
	 * @param impressionTrackerURL The url of the impression tracker
	 * @return false if the url is empty, true if the request was started
	 */
	public boolean sendImpression(final String impressionTrackerURL) {
		if(TextUtils.isEmpty(impressionTrackerURL)) return false;

		// The request runs on its own thread, off the caller's thread. The response and any
		// IOException are ignored, so true means only that the request was started.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					URL url = new URL(impressionTrackerURL);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.connect();
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){

					}
					conn.disconnect();
				} catch (IOException e) {
				}
			}
		});
		thread.start();
		return true;
	}
}
