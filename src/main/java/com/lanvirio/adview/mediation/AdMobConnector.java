package com.lanvirio.adview.mediation;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanvirio.adview.AdViewCore;
import com.lanvirio.adview.log.Log;
import com.lanvirio.adview.network.AdServerResponse;
import com.lanvirio.adview.network.ContentManager;

/**
 * Shows a third-party answer of the "admob" network: a Google ads banner for the answer's
 * publisher id, inside the ad view.
 */
public class AdMobConnector extends AbsMediationConnector {
	private static final String LOG_TAG = AdMobConnector.class.getSimpleName();
	private AdView adMobView;

	@Override
	public void getAdView(AdViewCore coreView, ContentManager.ContentParameters parameters) {
		AdServerResponse.AdConfig config = parameters.jsonUtil.getConfig();
		AdSize size = getAdSize(config.getBannersize());
		Log.d(LOG_TAG, "AdMob banner " + config.getBannersize() + " for " + config.getPublisherid());

		adMobView = new AdView(coreView.getAdContext());
		adMobView.setAdUnitId(config.getPublisherid());
		adMobView.setAdSize(size);
		coreView.addView(adMobView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// the ad view starts with no height and hidden until an ad is shown
		ViewGroup.LayoutParams lp = coreView.getLayoutParams();
		lp.height = size.getHeightInPixels(coreView.getAdContext());
		coreView.setLayoutParams(lp);
		coreView.setAdVisibility(View.VISIBLE);

		adMobView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * The size that the answer's bannersize names, BANNER when it names none.
	 */
	private static AdSize getAdSize(String bannersize) {
		if ("LARGE_BANNER".equalsIgnoreCase(bannersize)) {
			return AdSize.LARGE_BANNER;
		} else if ("MEDIUM_RECTANGLE".equalsIgnoreCase(bannersize)) {
			return AdSize.MEDIUM_RECTANGLE;
		} else if ("FULL_BANNER".equalsIgnoreCase(bannersize)) {
			return AdSize.FULL_BANNER;
		} else if ("LEADERBOARD".equalsIgnoreCase(bannersize)) {
			return AdSize.LEADERBOARD;
		}
		return AdSize.BANNER;
	}

	@Override
	public void destroyView() {
		if (adMobView != null) {
			adMobView.destroy();
			adMobView = null;
		}
	}

	@Override
	public View getView() {
		return adMobView;
	}
}
