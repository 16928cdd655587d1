/*
 * Registers this listener with the LocationManager for one provider and turns platform callbacks
 * into two hooks, success and fail, which are empty here, so any behaviour comes from a subclass
 * override. start registers with the stored interval, distance and optional looper, and stop
 * removes the registration. A zero interval and distance ends the registration after the first
 * fix.
 */
package com.lanvirio.jsbridge.listeners;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

/**
 * The Class LocListener.
 */
public class LocListener implements LocationListener  {
	
	private LocationManager mLocMan;
	private String mProvider;
	private long mInterval;
	private float mDistance;
	private Looper listenerLooper;
	
	/**
	 * Each location fix reaches success; a disabled provider or an out-of-service status reaches
	 * fail.
	 */
	public void fail(String err) { }
	public void success(Location loc) { }
	/**
	 * Without a looper, start uses the overload that delivers callbacks on the calling thread's
	 * looper.
	 */
	public LocListener(Context ctx, int interval, float distance, String prov) {
		mLocMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);	
		mProvider = prov;
		mInterval = interval;
		mDistance = distance;
		listenerLooper = null;
	}
	public LocListener(Context ctx, int interval, float distance,String prov, Looper looper) {
		mLocMan = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);	
		mProvider = prov;
		mInterval = interval;
		mDistance = distance;
		listenerLooper = looper;
	}
	
	/**
	 * Stops receiving location updates
	 */
	public void stop() {
		mLocMan.removeUpdates(this);
	}

	/**
	 * Starts receiving location updates
	 */
	public void start() {
		if  (listenerLooper !=null) {
			mLocMan.requestLocationUpdates(mProvider, mInterval, mDistance, this, listenerLooper);
		}
		else {
			mLocMan.requestLocationUpdates(mProvider, mInterval, mDistance, this);
		}
	}
	
	/**
	 * Executes success callback on listener
	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
	 */
	public void onLocationChanged(Location loc) {
		// without interval and distance this is a one-shot request, so stop updates now
		if (mInterval <= 0 && mDistance <= 0) {
			// Removal runs before success, so a hook that throws cannot leave a one-shot request
			// registered.
			mLocMan.removeUpdates(this);
		}
		success(loc);
	}
	
	/**
	 * Executes fail callback on listener
	 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	public void onProviderDisabled(String provider) {
		fail("Location provider is disabled");
	}
	
	public void onProviderEnabled(String provider) { }
	
	/**
	 * Executes fail callback on listener
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Only OUT_OF_SERVICE counts as failure; other status values are ignored.
		if (status ==  LocationProvider.OUT_OF_SERVICE) {
			fail("Location provider is out of service");
		}	
	}
}
