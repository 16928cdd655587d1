/*
 * Sends one ad request per load on a fresh thread and applies the answer back on the main looper.
 * startLoadContent fills a missing location and device id from the shared detected values, then
 * posts the JSON built by the jsonUtil set through setJSONUtilityInterface. Back on the UI thread
 * it compares its load number with the counter, so a later load or stopLoadContent makes an
 * earlier answer be dropped. showAnswer routes the parsed answer to the noad callback, a mediation
 * connector or the view's setResult.
 */
package com.lanvirio.adview.network;

import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.lanvirio.adview.AdViewCore;
import com.lanvirio.adview.AutoDetectParameters;
import com.lanvirio.adview.JSONUtilityInterface;
import com.lanvirio.adview.log.Log;
import com.lanvirio.adview.mediation.AbsMediationConnector;
import com.lanvirio.adview.mediation.AdMobConnector;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs an ad view's requests: posts the JSON request to the ad server off the UI thread, then
 * hands the answer to the view on the UI thread.
 */
public class ContentManager {

	private static final String LOG_TAG = "ContentManager";

	/**
	 * What a request is built from.
	 */
	public static class ContentParameters {
		public AdServerRequest adserverRequest;
		public JSONUtilityInterface jsonUtil;
	}

	private final AdViewCore view;
	/**
	 * Bound to the main looper, so answers reach the view on the UI thread whichever thread made
	 * this manager.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Counts the loads; an answer whose number is no longer the latest is dropped. */
	private final AtomicInteger loadNumber = new AtomicInteger();
	private JSONUtilityInterface jsonUtil;
	/** The connector whose network view the ad view shows, if any. */
	private AbsMediationConnector mediationConnector;
	private String deviceId;
	private boolean useSystemDeviceId = false;

	public ContentManager(AdViewCore view) {
		this.view = view;
	}

	public void setJSONUtilityInterface(JSONUtilityInterface util) {
		jsonUtil = util;
	}

	/**
	 * The values detected so far, "" while none is.
	 */
	public String getAutoDetectParameters() {
		AutoDetectParameters detected = AutoDetectParameters.getInstance();
		// Only non-null values are written, each ending in a semicolon: with just version "9" and
		// ua "X" set this gives "version=9;ua=X;".
		StringBuilder sb = new StringBuilder();
		append(sb, "version", detected.getVersion());
		append(sb, "ua", detected.getUa());
		append(sb, "lat", detected.getLatitude());
		append(sb, "long", detected.getLongitude());
		append(sb, "rad", detected.getRad());
		return sb.toString();
	}

	private static void append(StringBuilder sb, String name, String value) {
		if (value != null) {
			sb.append(name).append('=').append(value).append(';');
		}
	}

	public void startLoadContent(final AdViewCore adView, final AdServerRequest request) {
		// Taken on the calling thread before the worker starts, so a stopLoadContent right after
		// this call already outdates it.
		final int load = loadNumber.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				AutoDetectParameters detected = AutoDetectParameters.getInstance();
				// The detected location, rad included, is copied only when both coordinates are
				// missing; a request with just one keeps it as is.
				if (request.getLatitude() == null && request.getLongitude() == null) {
					request.setLatitude(detected.getLatitude());
					request.setLongitude(detected.getLongitude());
					request.setRad(detected.getRad());
				}
				if (request.getAAID() == null) {
					request.setAAID(getDeviceId());
				}
				final ContentParameters params = new ContentParameters();
				params.adserverRequest = request;
				params.jsonUtil = jsonUtil;
				String answer = null;
				String failure = null;
				// Only an IOException becomes an error result; post throws one for each status
				// other than 200, giving e.g. "Ad request failed: java.io.IOException: HTTP 500".
				try {
					answer = post(request.getUrl(), jsonUtil.getJSONParameters(params,
							request.getUseragent(), request.getConnection()), request.timeout);
				} catch (IOException e) {
					failure = "Ad request failed: " + e;
				}
				final String body = answer;
				final String error = failure;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Load 3 started, then load 4: when load 3's answer arrives the counter
						// reads 4, so it is dropped without touching the view.
						if (load != loadNumber.get()) {
							Log.d(LOG_TAG, "Dropping the answer of a stopped load");
							return;
						}
						clearMediatedView(adView);
						if (error != null) {
							adView.setResult(null, error, null);
						} else {
							showAnswer(adView, body, params);
						}
					}
				});
			}
		}).start();
	}

	private void showAnswer(AdViewCore adView, String body, ContentParameters params) {
		jsonUtil.parseJSONResponse(body);
		// A noad status only notifies the listener; setResult is not called.
		if ("noad".equalsIgnoreCase(jsonUtil.getStatus())) {
			if (adView.getOnAdDownload() != null) {
				adView.getOnAdDownload().noad(adView);
			}
		} else if (jsonUtil.isThirdParty()) {
			// Third-party answers are shown only for admob with AdMob enabled on the view; the
			// connector is kept so the next load or a stop can clear its view.
			if ("admob".equalsIgnoreCase(jsonUtil.getNetwork()) && adView.isAdMobEnabled()) {
				mediationConnector = new AdMobConnector();
				mediationConnector.loadAd(adView, params);
			} else {
				adView.setResult(null, "Third-party network " + jsonUtil.getNetwork() + " is not supported", null);
			}
		} else {
			// For overlay requests the config goes to the view before setResult.
			if (AdViewCore.TYPE_AD_VIEW_OVERLAY.equalsIgnoreCase(params.adserverRequest.getAdtype())) {
				adView.setAdOverlayConfigResult(jsonUtil.getConfig());
			}
			adView.setResult(jsonUtil.getAd(), null, jsonUtil.getConfig());
		}
	}

	private static String post(String url, String body, int timeout) throws IOException {
		Log.d(LOG_TAG, "POST " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The timeout is in milliseconds and bounds the connect and each read separately.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			try {
				return IOUtils.toString(in, StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Drops the answer of a load in flight and clears a network's view.
	 */
	public void stopLoadContent(AdViewCore adView) {
		// Bumping the counter outdates any answer still on its way.
		loadNumber.incrementAndGet();
		clearMediatedView(adView);
	}

	private void clearMediatedView(AdViewCore adView) {
		if (mediationConnector != null) {
			mediationConnector.clearAdView(adView);
			mediationConnector = null;
		}
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * The system's ANDROID_ID while the system device id is on, else the one the app set.
	 */
	public String getDeviceId() {
		// ANDROID_ID is read at each call; with the flag off this stays null until setDeviceId is
		// called.
		if (useSystemDeviceId) {
			return Settings.Secure.getString(view.getAdContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	public boolean getUseSystemDeviceId() {
		return useSystemDeviceId;
	}

	public void setUseSystemDeviceId(boolean useSystemDeviceId) {
		this.useSystemDeviceId = useSystemDeviceId;
	}
}
