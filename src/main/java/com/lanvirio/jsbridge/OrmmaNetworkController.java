/*
 * Keeps at most one connectivity receiver on the context: startNetworkListener registers it and
 * stopAllNetworkListeners removes it, and each broadcast in between becomes a networkChange event
 * carrying the online flag and a connection label.
 */
package com.lanvirio.jsbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;

import com.lanvirio.adview.log.Log;
import com.lanvirio.interfaces.AdViewCoreInterface;

/**
 * The ORMMANetworkControllerBridge object of the page: while the creative listens for
 * networkChange, each connectivity change reaches it as that event.
 */
public class OrmmaNetworkController extends OrmmaController {

	private BroadcastReceiver mNetworkReceiver;

	public OrmmaNetworkController(AdViewCoreInterface adView, Context context) {
		super(adView, context);
	}

	@JavascriptInterface
	public void startNetworkListener() {
		// Repeated starts do nothing while one is registered.
		if (mNetworkReceiver != null) {
			return;
		}
		mNetworkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// e.g. "online=true;connection=wifi", or "online=false;connection=offline" with no
				// connected network.
				mOrmmaView.ormmaEvent("networkChange", "online=" + isOnline() + ";connection=" + getNetwork());
			}
		};
		mContext.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@JavascriptInterface
	public void stopAllNetworkListeners() {
		if (mNetworkReceiver == null) {
			return;
		}
		try {
			// Unregistering a receiver the context doesn't know throws IllegalArgumentException,
			// which is only logged; the field is cleared either way so a later start registers
			// anew.
			mContext.unregisterReceiver(mNetworkReceiver);
		} catch (IllegalArgumentException e) {
			Log.e("MRAID", "Network listener was not registered");
		}
		mNetworkReceiver = null;
	}

	private NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	private boolean isOnline() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	private String getNetwork() {
		NetworkInfo info = activeNetwork();
		if (info == null || !info.isConnected()) {
			return "offline";
		}
		// Any connected type other than Wi-Fi, ethernet included, is reported as cell.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cell";
	}
}
